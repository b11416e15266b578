package com.selnenia.ddgmobilesdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tom_roush.pdfbox.util.PDFBoxResourceLoader;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * Main/parent class to work with the Data Guardian SDK.
 * <p>
 * <p>This application is the entry point, one-time initialization, and is used to
 * create the Session based on Data Guardian configuration.
 * initializeSdk(Context) should be called on each startup to ensure that Data Guardian
 * is intialized based on the previous sesion.
 * <p>
 */
public class SdkSession {

    private static final String TAG = SdkSession.class.getSimpleName();


    private static Context sAppContext;
    private static SdkSession sSelfInstance;
    private static SharedPreferences sPrefs;

    private static String sNgdsWorkDir;
    private static boolean sCompileModeDebug;

    private ServerConfiguration mConfig;
    private BasePolicyProvider mPolicyProvider;
    private BaseAuthProvider mAuthProvider;
    private BaseApiProvider mApiProvider;
    private BaseKeyProvider mKeyProvider;


    /**
     * Accesssor for the master context for the SDK.
     *
     * @return The parent context for the DG SDK.
     */
    public static Context getAppContext() {
        return sAppContext;
    }


    /**
     * Returns the SDK Session object.
     * Important: this could be expired or stale.  Use with caution!
     *
     * @return SdkSession that could be expired.
     */
    static SdkSession getSdkSession() {
        return sSelfInstance;
    }

    /**
     * Create a singleton instance of this Sdk Session object.
     *
     * @throws IOException if can't init the SDK.
     */
    private synchronized static void createSelfInstance(Context context) throws IOException {
        // Checked again under the class lock, because initializeSdk tests sSelfInstance without
        // holding it, so two threads can both arrive here.
        if (sSelfInstance == null)
            sSelfInstance = new SdkSession(context);
    }


    /**
     * Initialize Data Guardian.  This method can be used when you do not have a username that is
     * logging in.
     * <p>
     * If the signing certificate fingerprint is not valid, the session is logged out
     * and a failure response is returned.
     *
     * @param context Activity or Application Context
     * @return A <code>Response</code> object that indicates if initialization was successful
     */
    public static Response initializeSdk(Context context) {
        // Initialize Sdk only if it is not initialized yet.
        if (sSelfInstance == null) {
            try {
                createSelfInstance(context);

                // The certificate is checked only after the instance exists. On failure, logout()
                // wipes the security state, the work directory and the preferences, and sets
                // sSelfInstance back to null.
                if(!ValidSigningCert.validateCertificateSHA1Fingerprint(context)) {
                    SdkSession.logout();
                    return new Response(50044);
                }
                persistDebugCompileMode();
            } catch (IOException e) {
                // If the constructor throws, sSelfInstance stays null and the check below reports
                // 50041.
                e.printStackTrace();
            }
        }
        // A session created by an earlier call also counts as success.
        return sSelfInstance != null ? new Response(true, null) : new Response(50041);
    }


    /**
     * Initialize Data Guardian.  This method is takes a username that is already logged in
     * and fails if a different user is already logged in.
     *
     * @param context Activity or Application Context
     * @return A <code>Response</code> object that indicates if initialization was successful
     */
    public static Response initializeSdk(Context context, String userId) {
        // Must be set before getLoggedInUser(), since the first preference access opens the store
        // through getAppContext().
        sAppContext = context;

        // Rejects only when both the given and the stored user are non-empty and differ. An empty
        // userId skips the check.
        boolean differentUser = userId != null && ! TextUtils.isEmpty(userId) &&
                ! TextUtils.isEmpty(getLoggedInUser()) &&
                ! getLoggedInUser().equals(userId);
        if (differentUser)
            return new Response(50047);

        Response response = initializeSdk(context);
        if (response.isSuccess())
            saveInitialUser(userId);

        return response;
    }


    private SdkSession(Context context) throws IOException {
        AppLogger.infoLog(TAG, "Data Guardian Android Sdk. Version - ");

        // Store the App Context
        sAppContext = context;

        // Initialize Data Guardian working directory.
        sNgdsWorkDir = sAppContext.getFilesDir().getAbsolutePath() + "/ddgmobilesdk";

        // Initialize embedded resources.
        SecurityMgr.initMasterKey();
        // Stores the directory so getNgdsWorkDir() can recover it in a process where the
        // constructor has not run.
        persistNgdsDir(sNgdsWorkDir);
        persistDebugCompileMode();

        GMTServerTime.getInstance().init();
        AuditLog.initializeAuditLogs();

        // Initialize resources needed for Secure PDF rendering.
        PDFBoxResourceLoader.init(sAppContext);

    }
    
    BasePolicyProvider getPolicyProvider() {
        return mPolicyProvider;
    }

    BaseApiProvider getApiProvider() {
        return mApiProvider;
    }

    BaseAuthProvider getAuthProvider() {
        return mAuthProvider;
    }

    BaseKeyProvider getKeyProvider() {
        return mKeyProvider;
    }

    /**
     * Every call copies the provider's result into its expired flag. Any throwable, including a
     * missing session or auth provider, counts as not authenticated.
     */
    boolean isAuthenticated() {
        try {
            if (getAuthProvider().isAuthenticated()) {
                getAuthProvider().setExpired(false);
                return true;
            } else {
                getAuthProvider().setExpired(true);
                return false;
            }
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * @return true, if Valid Session is expired, otherwise false.
     */
    boolean isSessionExpired() {
        try {
            return getAuthProvider().isExpired();
        } catch (Throwable e) {
            // A failure here reads as not expired. isSessionValid still fails in that case,
            // through isAuthenticated().
            return false;
        }
    }

    /**
     * Validate the Session.
     * If the session is valid, then the user is considered logged in.
     *
     * @return true, if Valid Session
     */
    public static boolean isSessionValid() {
        try {
            // isAuthenticated() runs first and sets the expired flag that isSessionExpired() then
            // reads. A null session raises inside the try and gives false.
            return getSdkSession().isAuthenticated() && !getSdkSession().isSessionExpired();
        } catch (Throwable e) {
            return false;
        }
    }


    /**
     * @return true, if user is blaclisted
     */
    public static boolean isUserBlacklisted() {
        // Needs an initialized session with an API provider. The cast holds only because isSaas()
        // reported true.
        if (isSaasServer())
            return ((SaasApiProvider) getSdkSession().getApiProvider()).isUserBlacklisted();
        else
            return OnPremAuthSessionPersister.isUserBlacklisted();
    }

    /**
     * @return true, if tenand is suspended
     */
    public static boolean isTenantSuspended() {
        if (isSaasServer())
            return ((SaasApiProvider) getSdkSession().getApiProvider()).isTenantSuspended();
        else
            return false;
    }


    static boolean isSaasServer() {
        return getSdkSession().getApiProvider().isSaas();
    }

    /**
     * Returns the working directory, reading it from the preferences if not yet known.
     *
     * @return workDirectory used by current NGDS session
     */
    static String getNgdsWorkDir() {
        if (sNgdsWorkDir == null) {
            // Falls back to the stored value, or "" when none was saved.
            sNgdsWorkDir = getSharedPreference().getString("ngdsDir", "");
        }
        return sNgdsWorkDir;
    }

    /**
     * Performs logout of current NGDS instance.
     * <p>
     * When invoked, the following actions are performed
     * 1. Upload audit logs, logout from Key, Policy and API Providers
     * 2. Remove local security infrastructure
     * 3. Delete NGDS working directory
     * 4. Destroys current NGDS instance
     *
     * @return True if logout is sucessful, False otherwise
     */
    public static boolean logout() {
        // Holds the result of the last provider step. It is still false when there is no session
        // or a provider step threw, so the method then returns false even though the local
        // teardown ran.
        boolean keyProvLogout = false;
        try {
            SdkSession session = getSdkSession();
            if (session != null) {
                // upload audit events before service end...
                keyProvLogout = session.getApiProvider().uploadAuditLog();
                if(!keyProvLogout)
                    return false;
                keyProvLogout = session.getKeyProvider().logout();
                if(!keyProvLogout)
                    return false;
                session.getPolicyProvider().logout();
                session.getApiProvider().logout();
            }
        } catch (Throwable e) {
            // ignore
        }
        // Runs after the provider steps whether they succeeded, threw or were skipped.
        try {
            // remove the security
            SecurityMgr.removeSecurity();
            // The directory is deleted before the preferences are cleared, so getNgdsWorkDir() can
            // still fall back to the stored path.
            FileUtils.deleteQuietly(new File(getNgdsWorkDir()));
            SharedPreferences.Editor editor = getSharedPreference().edit();
            editor.clear().commit();
        } catch (Throwable e) {
            return false;
        } finally {
            // Clears the singleton even when the teardown throws, so the next initializeSdk builds
            // a new session.
            sSelfInstance = null;
        }

        return keyProvLogout;
    }

    /**
     * Register the Authentication Provider to be used for the SDK.
     *
     * @param authProvider An authentication provider that will be used for login and persisting settings.
     */
    public static void registerAuthProvider(BaseAuthProvider authProvider) {
        // Requires initializeSdk to have succeeded first. With no session this throws.
        getSdkSession().mAuthProvider = authProvider;
        AppLogger.debugLog(TAG, "Registered new Auth Provider.");
    }

    /**
     * Authenticates to DG using the tokens found in the Authorization Provider passed into registerAuthProvider(BaseAuthProvider)
     *
     * @return whether the authentication was ultimately successful, with a descriptive message.
     */
    public static Response authenticateUsingToken() {

        // if Session is not intialized, do not authenticate.
        if (getSdkSession() == null)
            return new Response(50041);

        return getSdkSession().authenticateUsingTokenInternal();
    }

    /**
     * Authenticates to DG using the token found in the Authorization Provider passed into registerAuthProvider(BaseAuthProvider)
     *
     * @return whether the authentication was ultimately successful, with a descriptive message.
     */
    private Response authenticateUsingTokenInternal() {

        AppLogger.debugLog(TAG, "Authenticating to ");
        // Returns before onAuthCompletion, so the provider is not notified in this case.
        if (mAuthProvider == null)
            return new Response(50042);

        Response response;
        try {
            ServerConfiguration config = getSdkSession().getAuthProvider().getServerConfig();

            if (config != null && config.isValid()) {
                // create the providers from the server configuration
                response = initializeProviders(config);

                if (response.isSuccess()) {
                    response = mApiProvider.authenticateUsingToken();
                }
            } else {
                response = new Response(50043);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            response = new Response();
            // Some throwables carry no message; toString() keeps at least the class name.
            response.setFailureWithMessage(50001, t.getMessage() == null ? t.toString() : t.getMessage());
        }
        // notify the Auth Provider of the result
        mAuthProvider.onAuthCompletion(response);
        return response;
    }


    /**
     * Authenticates to DG using the username and password passed into this method.
     *
     * @param username Username used to login.
     * @param password Password used to login.
     * @param domain   If applicable, any domain info needed for authentication, null if not.
     * @return whether the authentication was ultimately successful, with a descriptive message.
     */
    public static Response authenticateUsingCredentials(String username, String password, String domain) {

        AppLogger.debugLog(TAG, "Authenticating to " + username);

        // if Session is not intialized, do not authenticate.
        if (getSdkSession() == null)
            return new Response(50041);

        return getSdkSession().authenticateUsingCredentialsInternal(username, password, domain);
    }

    /**
     * Authenticates to DG using the username and password passed into this method.
     *
     * @param username Username used to login.
     * @param password Password used to login.
     * @param domain   If applicable, any domain info needed for authentication, null if not.
     * @return whether the authentication was ultimately successful, with a descriptive message.
     */
    private Response authenticateUsingCredentialsInternal(String username, String password, String domain) {

        AppLogger.debugLog(TAG, "Authenticating to " + username);
        if (mAuthProvider == null)
            return new Response(50042);
        Response response;
        try {
            ServerConfiguration config = getSdkSession().getAuthProvider().getServerConfig();

            if (config != null && config.isValid()) {
                // create the providers from the server configuration
                response = initializeProviders(config);
                // auth to API Provider
                if (response.isSuccess()) {
                    response = mApiProvider.authenticateUsingCredentials(username, password, domain);
                }
            } else {
                response = new Response(50043);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            response = new Response();
            response.setFailureWithMessage(50001, t.getMessage() == null ? t.toString() : t.getMessage());
        }
        // notify the Auth Provider of the result
        mAuthProvider.onAuthCompletion(response);
        return response;
    }


    /**
     * Each provider class needs a public no-argument constructor. Providers are built in the order
     * key, policy, API. A failure partway leaves the providers already assigned in place. A null
     * config also lands in the catch and returns 50043.
     */
    private static Response initializeProviders(ServerConfiguration config) {

        try {
            SdkSession session = getSdkSession();
            session.mConfig = config;
            session.mKeyProvider = (BaseKeyProvider) config.getBaseKeyProviderClass().getConstructor().newInstance();
            session.mPolicyProvider = (BasePolicyProvider) config.getBasePolicyProviderClass().getConstructor().newInstance();
            session.mApiProvider = (BaseApiProvider) config.getBaseApiProviderClass().getConstructor().newInstance();
        } catch (Throwable t) {
            t.printStackTrace();

            Response response = new Response();
            response.setFailureWithMessage(50043, t.getMessage() == null ? t.toString() : t.getMessage());
            return response;
        }
        return new Response(true, null);
    }


    private static void checkForResetApi() {
        // Submitted to the network executor so the reset request runs off the calling thread.
        AppExecutors.getInstance().networkIO().submit(new Runnable() {
            @Override
            public void run() {
                checkForResetApiDirect();
            }
        });
    }

    /**
     * Query the outstading tokens to get resets. If response data is
     * empty, still send a request, with empty array.
     */
    static void checkForResetApiDirect() {
        // Runs only for an authenticated, non-blacklisted user.
        if (getSdkSession().isAuthenticated() && !isUserBlacklisted()
        ) {
            Set<String> keys = ResetPermissionKeyStore.getInstance().getAllKeys();
            if (SdkUtils.isNetworkAvailable()) {
                // A null key set becomes empty, so the request is still sent.
                keys = keys == null ? new HashSet<String>() : keys;
                Response response = getSdkSession().getApiProvider().resetKeyPermission(keys);
                if (response != null && response.isSuccess()) {
                    // Only the keys the server returned are dropped, and only on a successful
                    // response.
                    ResetPermissionKeyStore.getInstance().removeKeys((Set) response.getResponseData());
                }
            }
            // The poll and escrow services are started even when there is no network.
            DdgPolicyPollService.ensurePoll();
            DdgEscrowKeysService.startService();
        }
    }

    /**
     * Validate the Session without UI dailog.
     * If Session is valid, then the user is considered logged in.
     *
     * @return whether the session is valid
     */
    public static Response validateSessionSilent(Context context, BaseAuthProvider baseAuthProvider) {
        // Set before getLoggedInUser() so the preference store can be opened.
        sAppContext = context;

        // Without a stored user nothing is rebuilt.
        if (TextUtils.isEmpty(getLoggedInUser()))
            return new Response(50041);

        // Steps 1 to 4 rebuild the session after process restart or logout, using the caller's
        // auth provider.
        if (getSdkSession() == null || getSdkSession().mAuthProvider == null) {
            if (baseAuthProvider == null)
                return new Response(50042);

            // Step 1: Re-Initialize SDK
            Response response = SdkSession.initializeSdk(context);
            if (!response.isSuccess()) {
                return response;
            }

            // Step 2: If valid User, then Register AuthProvider.
            SdkSession.getSdkSession().mAuthProvider = baseAuthProvider;

            // Step 3: Re-Initialize other Providers.
            response = initializeProviders(SdkSession.getSdkSession().getAuthProvider().getServerConfig());
            if (!response.isSuccess()) {
                return response;
            }

            // Step 4: Re-Create API Session
            getSdkSession().getApiProvider().recreateApiSession();
        }

        // Step 5: check session.
        if (isSessionValid()) {
            checkForResetApi();
            return new Response(true, "Session is Valid");
        } else {
            // Tries a silent refresh, then checks authentication again. This path does not start
            // checkForResetApi().
            getSdkSession().getAuthProvider().silentRefresh();
            return getSdkSession().isAuthenticated() ?
                    new Response(true, "Session is Valid") :
                    new Response(false, "Session is Expired, Unable to refresh");
        }
    }

    /**
     * Validate the Session.
     * If Session is valid, then the user is considered logged in.
     *
     * @return whether the session is valid
     */
    public static Response validateSession(Activity activity) {
        return validateSession(activity, -1, null);
    }

    /**
     * Validate the Session.
     * If Session is valid, then the user is considered logged in.
     *
     * @return whether the session is valid
     */
    public static Response validateSession(Activity activity, int requestCode, BaseAuthProvider baseAuthProvider) {
        // The static field keeps the application context, not the activity.
        sAppContext = activity.getApplication().getApplicationContext();

        // Accepted only after authenticateUsingUI has set the UI flag and a user name is stored.
        // Otherwise 50045.
        if (!isAuthenticationUsingUI() || TextUtils.isEmpty(getLoggedInUser()))
            return new Response(50045);

        if (getSdkSession() == null || getSdkSession().mAuthProvider == null) {
            if (baseAuthProvider == null)
                return new Response(50042);

            // Step 1: Re-Initialize SDK
            Response response = SdkSession.initializeSdk(SdkSession.getAppContext());
            if (!response.isSuccess()) {
                return response;
            }

            // Step 2: If valid User, then Register AuthProvider.
            SdkSession.getSdkSession().mAuthProvider = baseAuthProvider;

            // Step 3: Re-Initialize other Providers.
            response = initializeProviders(SdkSession.getSdkSession().getAuthProvider().getServerConfig());
            if (!response.isSuccess()) {
                return response;
            }

            // Step 4: Re-Create API Session
            getSdkSession().getApiProvider().recreateApiSession();
        }

        // Step 5: check session.
        if (isSessionValid()) {
            checkForResetApi();
            return new Response(true, "Session is Valid");
        } else {
            // The refresh UI is only launched here. 50046 is returned at once, and the outcome
            // comes back later through requestCode.
            getSdkSession().mAuthProvider.refresh(activity, requestCode);
            return new Response(50046);
        }
    }

    /**
     * Created on first use. sAppContext must already be set, because the constructor reads
     * getAppContext().
     */
    private static SharedPreferences getSharedPreference() {
        if (sPrefs == null)
            sPrefs = new SdkSharedPreferences("sdkpref_Session");
        return sPrefs;
    }

    /**
     * Store the debug mode used by library, overwriting
     * any existing mode.
     */
    public static void persistDebugCompileMode() {
        SharedPreferences.Editor editor = getSharedPreference().edit();
        editor.putBoolean("compileDebug", sCompileModeDebug).commit();
    }

    /**
     * Check if the library is compiled with debug flag
     */
    static boolean isDebugCompileMode() {
        try {
            return getSharedPreference().getBoolean("compileDebug", false);
        } catch (Throwable e) {
            // If the stored flag cannot be read, the in-memory value is used.
            return sCompileModeDebug;
        }
    }

    private static void persistNgdsDir(String workdir) {
        SharedPreferences.Editor editor = getSharedPreference().edit();
        editor.putString("ngdsDir", workdir).commit();
    }


    static void saveLoggedInUsername(String username) {
        // Clears the initial user before the logged-in user is stored.
        saveInitialUser("");

        SharedPreferences.Editor editor = getSharedPreference().edit();
        editor.putString("loggedInUser", username).commit();
    }


    private static void saveInitialUser(String userName) {
        SharedPreferences.Editor editor = getSharedPreference().edit();
        editor.putString("initial_User", userName).commit();
    }

    /**
     * Returns the user name passed in at initialization.
     * This is empty if none was saved.
     *
     * @return name of the initial user.
     */
    static String getInitialUser() {
        return getSharedPreference().getString("initial_User", "");
    }

    /**
     * Returns the user name logged in to Data Guardian.
     *
     * @return name of username used for login.
     */
    public static String getLoggedInUser() {
        try {
            // Any read failure gives "", which callers treat as no logged-in user.
            return getSharedPreference().getString("loggedInUser", "");
        } catch (Throwable e) {
            return "";
        }
    }

    public static boolean isExternalUser() {
        return getSdkSession().getApiProvider().isExternalUser();
    }

    public static boolean isCOTEnabled() {
        return getSdkSession().getApiProvider().isCOTEnabledServer();
    }

    private static void saveAuthenticationUsingUI(boolean boolUsingUI) {
        SharedPreferences.Editor editor = getSharedPreference().edit();
        editor.putBoolean("is_ui_authenication", boolUsingUI).commit();
    }

    private static boolean isAuthenticationUsingUI() {
        return getSharedPreference().getBoolean("is_ui_authenication", false);
    }

    /**
     * Launches a Login UI to authenticate the user.   Requires that you have a registered AuthProvider
     *
     * @param activity Activity to launch the authentication UI.
     */
    public static Response authenticateUsingUI(Activity activity) {
        SdkSession sdkSession = getSdkSession();
        if (sdkSession == null) {
            return new Response(50041);
        } else {
            if (sdkSession.getAuthProvider() == null)
                return new Response(50042);


            sdkSession.getAuthProvider().launchLoginUI(activity);
            AppLogger.debugLog(TAG, "Authenticating Using Sdk UI");
            // The flag is stored when the login UI is launched, not when login succeeds.
            saveAuthenticationUsingUI(true);
            return new Response(true, null);
        }
    }
}
