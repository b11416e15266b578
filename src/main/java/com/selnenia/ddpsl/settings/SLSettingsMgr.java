/*
 * Singleton that lists the activities answering the container intent action, remembers the last
 * launched one, and builds cloud configs from DdgMobilePolicy. The context is static and is
 * replaced on every getInstance call. getLastLaunchedApp reads the saved class name, checks it
 * against getActiveApps, falls back to the file explorer class, and then resolves it to an
 * explicit intent through getLaunchIntent. Preferences are opened under SL_SHARED_PREFS_NAME with
 * MODE_MULTI_PROCESS.
 */
package com.selnenia.ddpsl.settings;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.selnenia.ddgmobilesdk.DdgMobilePolicy;
import com.selnenia.ddpsl.app.SLAppInfo;
import com.selnenia.ddpsl.app.SLAppState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SLSettingsMgr {
    public static final String SL_SHARED_PREFS_NAME = "SLConfigData";
    private static SLSettingsMgr _instance;
    /**
     * Static and shared with the singleton; overwritten by each getInstance call and cleared by
     * reset.
     */
    static Context mContext = null;
    private static final String TAG = "SLSettingsMgr";
    private static final String INTENT_ACTION = "com.selnenia.ddpsl.action.CONTAINER";
    private static final String ACTIVITY_META_DATA = "com.selnenia.ddpsl.CONTAINEE";
    private static final String PREFS_LAST_APP = "last_app";

    public static final String POLICY_CHANGE_PIN_VALUE = "pin_code_changed_value";

     /*
      * Private constructor so that we ensure we always use the singleton.
      */
    private SLSettingsMgr(Context context) {
        mContext = context;
    }

    private SLSettingsMgr() {
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * Returns instance of SLSettingsMgr
     *
     * @return SLSettingsMgr
     */
    public static SLSettingsMgr getInstance(Context context) {
        // A null context falls back to the one held by SLAppState.
        if (context == null) {
            context = SLAppState.getContext();
        }

        // After the first call, the instance is kept and only the static context is replaced.
        if (_instance == null) {
            _instance = new SLSettingsMgr(context);
        } else {
            mContext = context;
        }
        return _instance;
    }

    /**
     * Passes null, so the SLAppState context replaces any context set earlier.
     */
    public static SLSettingsMgr getInstance() {
        Context context = null;
        return getInstance(context);
    }

    /**
     * The next getInstance call builds a fresh instance with its own context.
     */
    public static void reset() {
        _instance = null;
        mContext = null;
    }

    /**
     * Get Launch Intent of an Activity
     *
     * @param activityName Activity for which the intent is being required
     * @return Launch Intent of the Activity, or null if no activity
     * answering the container action has that name.
     */
    public static Intent getLaunchIntent(String activityName, Activity activity) {
        if (activityName == null || activityName.length() < 1) {
            return null;
        }

        final Intent intent = new Intent(INTENT_ACTION);
        // Only activities answering INTENT_ACTION are searched, and names are compared ignoring
        // case. The first match wins, and the returned intent targets that component directly with
        // no action set.
        final List<ResolveInfo> apps = activity.getPackageManager().
                queryIntentActivities(intent, PackageManager.GET_META_DATA);
        for (ResolveInfo app : apps) {
            final String name = app.activityInfo.name;
            if (name.equalsIgnoreCase(activityName)) {
                final Intent containerIntent = new Intent();
                containerIntent.setComponent(new ComponentName(app.activityInfo.packageName, name));
                return containerIntent;
            }
        }
        return null;
    }

    /**
     * Gets the name of last launched App.
     *
     * @param activity Activity from which this is called.
     * @return Name of the Active App or null if no App is active.
     */
    public static String getLastLaunchedAppName(Activity activity) {
        if (activity == null) {
            return null;
        }

        SLSharedPreferences sharedPrefs = new SLSharedPreferences(activity,
                SL_SHARED_PREFS_NAME, Context.MODE_MULTI_PROCESS);
        String lastLaunchedApp = sharedPrefs.getString(PREFS_LAST_APP, null);

        // The cloud section maps straight to the file explorer.
        if (lastLaunchedApp != null && lastLaunchedApp.equals("section_cloud")) {
            return "com.selnenia.ddpsl.fileexplore.FileExploreMain";
        }

        // getInstance() here also resets the static context to SLAppState's.
        List<SLAppInfo> apps = SLSettingsMgr.getInstance().getActiveApps();
        boolean isActive = false;
        if (apps != null && apps.size() > 0) {
            for (SLAppInfo appInfo : apps) {
                // A null saved name never matches, so it is treated as not active.
                if (appInfo.getActivityClassName().equalsIgnoreCase(lastLaunchedApp)) {
                    isActive = true;
                }
            }
        }
        // Replacement only happens when at least one app is listed. For example, if "x.Old" is
        // saved but not listed, the file explorer class is returned and saved; with no listed
        // apps, the saved value, possibly null, is returned as is.
        if (!isActive && apps != null && apps.size() > 0) {
            lastLaunchedApp = "com.selnenia.ddpsl.fileexplore.FileExploreMain";
            SLSettingsMgr.getInstance().saveLastLaunchedApp("com.selnenia.ddpsl.fileexplore.FileExploreMain", activity);

        } //else no need to change the state
        return lastLaunchedApp;
    }

    /**
     * Gets Launch Intent of last launched app.
     *
     * @param activity Activity from which this is called.
     * @return Launch Intent of the Active App or null if no App is active.
     */
    public static Intent getLastLaunchedApp(Activity activity) {
        String name = getLastLaunchedAppName(activity);
        // A missing or empty name gives null without querying the package manager.
        if (name == null || name.length() < 1) {
            return null;
        }
        return getLaunchIntent(name, activity);
    }

    /**
     * Falls back to the static context and does nothing when the name is empty or no context is
     * available.
     */
    public void saveLastLaunchedApp(String appName, Context context) {
        if (appName == null || appName.length() < 1) {
            return;
        }

        if (context == null) {
            context = mContext;
        }

        if (context == null) {
            return;
        }

        SLSharedPreferences sharedPrefs = new SLSharedPreferences(context,
                SL_SHARED_PREFS_NAME, Context.MODE_MULTI_PROCESS);
        SLSharedPreferences.SLEditor editor = sharedPrefs.edit();
        editor.putString(PREFS_LAST_APP, appName).commit();
    }

    /**
     * resets the stored last launched App
     */
    public void resetLastLaunchedApp() {
        // Uses the static context directly, so getInstance must have set it.
        SLSharedPreferences sharedPrefs = new SLSharedPreferences(mContext,
                SL_SHARED_PREFS_NAME, Context.MODE_MULTI_PROCESS);
        SLSharedPreferences.SLEditor editor = sharedPrefs.edit();
        editor.remove(PREFS_LAST_APP).commit();
    }

    /**
     * Retrieves the apps whose activities answer the container action.
     *
     * @return list of SLAppInfo; empty if no activity answers the action.
     */
    public ArrayList<SLAppInfo> getActiveApps() {
        ArrayList<SLAppInfo> activeApps = new ArrayList<SLAppInfo>();
        Map<String, SLAppInfo> recommendedApps = getRecommendedApps();

        final Intent intent = new Intent(INTENT_ACTION);
        final List<ResolveInfo> apps = mContext.getPackageManager().
                queryIntentActivities(intent, PackageManager.GET_META_DATA);
        if (!apps.isEmpty()) {
            for (final ResolveInfo app : apps) {
                // Entries without activityInfo cannot supply a package or class, so they are
                // skipped.
                if (app.activityInfo == null) {
                    continue;
                }
                //Check if the activity has target activity
                String activityClass = app.activityInfo.name;
                // For an activity alias, the stored class name is the target activity, while the
                // id still uses the alias name.
                if (app.activityInfo.targetActivity != null) {
                    activityClass = app.activityInfo.targetActivity;
                }
                SLAppInfo item = new SLAppInfo();
                // Package and activity names are joined with no separator; this id is what the
                // blacklist check and the recommended-app removal use.
                final String id = app.activityInfo.packageName
                        + app.activityInfo.name;
                item.setId(id);
                item.setPackageName(app.activityInfo.packageName);
                item.setActivityClassName(activityClass);
                if (mContext != null && mContext.getPackageManager() != null) {
                    item.setActivityName(app.activityInfo.loadLabel(mContext.getPackageManager()).toString());
                    item.setIcon(app.loadIcon(mContext.getPackageManager()));
                }
                item.setIconResourceId(app.getIconResource());
                // The shown getBlacklistedApps returns an empty list, so every item is marked
                // enabled.
                boolean enabled = !getBlacklistedApps().contains(id);
                item.setEnabled(enabled);
                // The containee metadata is optional; without it, the application class name stays
                // unset.
                if (app.activityInfo.metaData != null) {
                    final String activityName = app.activityInfo.metaData.
                            getString(ACTIVITY_META_DATA);
                    item.setApplicationClassName(activityName);
                }

                activeApps.add(item);
                recommendedApps.remove(id);
            }
        }

        return activeApps;
    }

    public void resetPoliciesInMemory() {
        return;
    }

    public Map<String, SLAppInfo> getRecommendedApps() {
        Map<String, SLAppInfo> recommendedApps = new HashMap<String, SLAppInfo>();
        return recommendedApps;
    }

    /**
     * Returns a new empty list on each call.
     */
    public List<String> getBlacklistedApps() {
        List<String> blacklistedApps = new ArrayList<String>();
        return blacklistedApps;
    }

    public SLCloudConfig getBoxConfig() {
        return new SLCloudConfig(DdgMobilePolicy.getBoxPolicy());
    }

    public SLCloudConfig getDropboxPersonalConfig() {
        return new SLCloudConfig(DdgMobilePolicy.getDropboxPolicy());
    }

    public SLCloudConfig getDropboxBusinessConfig() {
        return new SLCloudConfig(DdgMobilePolicy.getDropboxPolicy());
    }

    public SLCloudConfig getOneDrivePersonalConfig() {
        return new SLCloudConfig(DdgMobilePolicy.getOneDrivePolicy());
    }

    public SLCloudConfig getOneDriveBusinessConfig() {
        return new SLCloudConfig(DdgMobilePolicy.getOneDriveBusinessPolicy());
    }

    public SLCloudConfig getGoogleDriveConfig() {
        return new SLCloudConfig(DdgMobilePolicy.getGoogleDrivePolicy());
    }

    private SLSharedPreferences mSharedPreferences;

    /**
     * Created once with whatever context is current at that time; later context changes do not
     * affect the cached instance.
     */
    public SLSharedPreferences getSharedPreferences() {
        if (mSharedPreferences != null) {
            return mSharedPreferences;
        }
        mSharedPreferences = new SLSharedPreferences(mContext, SL_SHARED_PREFS_NAME,
                Context.MODE_MULTI_PROCESS);
        return mSharedPreferences;
    }
}
