/*
 * Acts as the start-up screen that decides whether the user must enter a PIN, complete an SDK
 * upgrade login, sign in through the SDK, or go straight on to the last used app. onCreate records
 * any file URIs handed in by the starting intent, then picks among the upgrade data sweep, the PIN
 * screen, loginThroughSdk and openApp. The PIN fragment, activity results, the SDK completion
 * callback and the background blacklist check all end in launch(), showAlert() or finish().
 * launch() restarts SDK login while the app state is uninitialized; otherwise it starts the saved
 * last app, passing the URIs to the file explorer, and closes this screen. Lock states seen on
 * resume trigger a lock alert after a short delay.
 */
package com.selnenia.ddpsl.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

import com.selnenia.ddgmobilesdk.AWAuthHelper;
import com.selnenia.ddgmobilesdk.AWDefaultUiAuthProvider;
import com.selnenia.ddgmobilesdk.DdgMobilePolicy;
import com.selnenia.ddgmobilesdk.Response;
import com.selnenia.ddgmobilesdk.SDKSecurityHelper;
import com.selnenia.ddgmobilesdk.SdkCallback;
import com.selnenia.ddgmobilesdk.SdkSession;
import com.selnenia.ddpsl.AppCloseService;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.SecureLifecycleApp;
import com.selnenia.ddpsl.app.Dg25UpgradeHandler;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.app.SLConstants;
import com.selnenia.ddpsl.app.SecureLifecycleActivity;
import com.selnenia.ddpsl.controls.CMAlertDialogFragment;
import com.selnenia.ddpsl.ddp.DDPManager;
import com.selnenia.ddpsl.ddp.DdgAuthListener;
import com.selnenia.ddpsl.defaulthandler.DdpslAbstractLoginService;
import com.selnenia.ddpsl.fileexplore.FileExploreMain;
import com.selnenia.ddpsl.fragments.PinCodeFragment;
import com.selnenia.ddpsl.settings.SLSettingsMgr;
import com.selnenia.ddpsl.settings.activity.SLPolicyViolation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

public class SplashActivity extends SecureLifecycleActivity implements SdkCallback {

	private static String TAG = SplashActivity.class.getSimpleName();
	/**
	 * Request code attached to the READ_PHONE_STATE runtime permission request in
	 * checkPhoneStatePermission.
	 */
	private static final int REQUEST_READ_PHONE_STATE = 2345;
	/**
	 * Milliseconds onResume waits before lockoutDelayHandler re-checks the lock state.
	 */
	private final int INITIAL_DELAY_LENGTH = 500;
	/**
	 * The only Message.what value SplashHandler acts on; it ignores all other values.
	 */
	private static final int LOGIN_SUCCESS = 1;
	private SLAppState mAppState = null;
	private final SplashHandler mHandler = new SplashHandler(this);
	/**
	 * URIs of files sent in from outside, or null when none were sent; saved with instance state
	 * and forwarded to the file explorer by launch().
	 */
	private ArrayList<Uri> uriList;
	/**
	 * Runs on the main thread 500 ms after onResume queues message 1, and checks the lock again in
	 * case the state changed during the delay.
	 */
	Handler lockoutDelayHandler  = new Handler() {
	    public void handleMessage(Message msg) {
			if (mAppState.checkAppStatus(SLAppState.SLAppStatus. APP_STATE_ADMIN_LOCKED)
					||mAppState.checkAppStatus(SLAppState.SLAppStatus. APP_STATUS_USER_LOCKED)){

				// getIntentForCheckin may return null; in that case no service starts, but the
				// alert is still shown.
				Intent  intent = DdpslAbstractLoginService.getIntentForCheckin(mActivity);
                if (intent != null) {
                    startService(intent);
                }
				showAlert();

			}
	    }};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		mAppState = SLAppState.getInstance(getApplicationContext());
        // AppCloseService is started only while the app state is not yet initialized.
        if (!mAppState.isAppInitialized()) {
           startService(new Intent(this, AppCloseService.class));
        }
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		
		// Get the external intent
		if(getIntent() != null){
			// Each level is checked before it is read, so uriList stays null when the extra is
			// missing.
			if(getIntent().getExtras() != null){
				if(getIntent().getExtras().containsKey("externalReceivedFiles")){
					uriList = getIntent().getParcelableArrayListExtra("externalReceivedFiles");
				}
			}
		}
		setContentView(R.layout.container_landing);

		//For debug turn off secure window
		if(!SLConstants.SLDebug){
        	// FLAG_SECURE keeps the window out of screenshots and non-secure displays; debug
        	// builds leave it off.
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

		appConfigInit(this);
        checkForCrashes();
		// With no pending upgrade, openApp runs; an upgrade that needs no PIN goes straight to SDK
		// login, and an upgrade needing a PIN without a master key shows the PIN first so that
		// onFragmentFinish can then call loginThroughSdk.
		if (Dg25UpgradeHandler.isUpgradeNeeded()) {
			if (Dg25UpgradeHandler.isUpgradeBeforePinNeeded()) {
				// Both upgrade outcomes clear the before-PIN flag so the sweep does not run again,
				// and then both show the PIN screen.
				Dg25UpgradeHandler.sweepDataForUpgrade(this, true, new Dg25UpgradeHandler.OnUpgradeStatusListener() {
					@Override
					public void upgradeSuccessful() {
						Dg25UpgradeHandler.setUpgradeBeforePinNeeded(false);
						SecureLifecycleApp.presentPinCode(SplashActivity.this);
					}

					@Override
					public void upgradeFailed() {
						Dg25UpgradeHandler.setUpgradeBeforePinNeeded(false);
						SecureLifecycleApp.presentPinCode(SplashActivity.this);
					}
				});
			}
			else if (Dg25UpgradeHandler.isUpgradeAfterPinNeeded()
					&& SDKSecurityHelper.getMasterKeyString() == null) {
				SecureLifecycleApp.presentPinCode(SplashActivity.this);
			} else {
				loginThroughSdk();
			}
		} else {
			openApp();
		}
	}

	private void openApp() {
		// Only an initialized app that is neither admin-locked nor user-locked takes the PIN and
		// session path; every other state goes through launch().
		if (mAppState.isAppInitialized() &&
				(!mAppState.checkAppStatus(SLAppState.SLAppStatus.APP_STATE_ADMIN_LOCKED)) &&
				(!mAppState.checkAppStatus(SLAppState.SLAppStatus.APP_STATUS_USER_LOCKED))
                ) {
			if (AWAuthHelper.getInstance().isWSAuthorized() &&
					!AWAuthHelper.getInstance().isAWSDKInitialized()) {
				AWAuthHelper.getInstance().initAWSdk(null);
			}
			// The session is validated only when presentPinCode returns false; a failed validation
			// does nothing more here.
			if (!SecureLifecycleApp.presentPinCode(this)) {
				Response res = SdkSession.validateSession(this, -1, AWAuthHelper.getInstance().getAuthProvider());
				if (res.isSuccess()) {
					if (com.selnenia.ddgmobilesdk.SdkSession.isUserBlacklisted()) {
						// The blacklist status is checked again on a background thread before the
						// user can get in.
						new CheckBlacklistStatus().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						launch();
					}
				}
			}
		} else {
            launch();
			// Runtime permissions exist only from API 23, so the request is skipped on older
			// devices.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				checkPhoneStatePermission();
			}
        }
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// mOrientation is inherited state, updated before the superclass handles the change.
		if(newConfig.orientation != mOrientation)
			mOrientation = newConfig.orientation;
		
		super.onConfigurationChanged(newConfig);
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void checkPhoneStatePermission() {
		// The system dialog appears only when the permission has not already been granted.
		if (this.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
				!= PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
					REQUEST_READ_PHONE_STATE);
		}
	}

	/**
	 * Static so that any Context can run the same constants and app initialization.
	 */
	public static void appConfigInit(Context context) {
			SLConstants.init(context, "00000000000000000000000000000000", false, true, false);
			SecureLifecycleApp.init();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onStart() {
		super.onStart();

	}
	@Override
	protected void onResume() {
		super.onResume();
		
		if (mAppState.checkAppStatus(SLAppState.SLAppStatus. APP_STATE_ADMIN_LOCKED)
        		||mAppState.checkAppStatus(SLAppState.SLAppStatus. APP_STATUS_USER_LOCKED)){
			// The lock check is deferred to lockoutDelayHandler instead of showing the alert
			// directly in onResume.
			lockoutDelayHandler.sendEmptyMessageDelayed(1, INITIAL_DELAY_LENGTH);
		}
	}

	@Override
	public void setupActionBar() {
		hideActionBar();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// The key is written only for a non-null list, and onRestoreInstanceState reads it only
		// when present, so a null list stays null.
		if(uriList != null){
			savedInstanceState.putParcelableArrayList("externalReceivedFiles", uriList);
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if(savedInstanceState.containsKey("externalReceivedFiles")){
			uriList = savedInstanceState.getParcelableArrayList("externalReceivedFiles");
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void pinViewHide() {
		launch();
	}

	@Override
	public void onFragmentFinish(Fragment f) {
		super.onFragmentFinish(f);
		// A finished PIN screen leads to the upgrade login while an upgrade is pending; otherwise
		// it leads to silent session validation, which does nothing further on failure.
		if (f instanceof PinCodeFragment) {
			if (Dg25UpgradeHandler.isUpgradeNeeded()) {
				loginThroughSdk();
				return;
			}
			Response res = SdkSession.validateSessionSilent(this, AWAuthHelper.getInstance().getAuthProvider());
			if (res.isSuccess()) {
				if (com.selnenia.ddgmobilesdk.SdkSession.isUserBlacklisted()) {
					new CheckBlacklistStatus().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					launch();
				}
			}
		} else if (f instanceof CMAlertDialogFragment) {
				// Dismissing the alert closes this screen only for a blacklisted user; after an
				// admin-lock alert the screen stays open.
				if (com.selnenia.ddgmobilesdk.SdkSession.isUserBlacklisted()) {
					finish();
				}
		}
	}

	/**
	 * Reads the blacklist flag off the main thread, then shows the alert or launches from
	 * onPostExecute on the main thread.
	 */
	private class CheckBlacklistStatus extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// Called only for its effect; the returned instance is discarded.
			DDPManager.getInstance();
			return com.selnenia.ddgmobilesdk.SdkSession.isUserBlacklisted();
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				showAlert();
			} else {
				launch();
			}
		}
	}


	public void launch()
	{
		// Any state other than initialized sends the user back through SDK login without finishing
		// this screen.
		if ((mAppState.checkAppStatus(SLAppState.SLAppStatus.APP_STATE_UNINITIALIZED)
				|| (!mAppState.checkAppStatus(SLAppState.SLAppStatus.APP_STATE_APP_INITIALIZED)))){
			loginThroughSdk();
		} else{
			// When admin-locked, no app is started, but the screen still finishes below.
			if (!mAppState.checkAppStatus(SLAppState.SLAppStatus. APP_STATE_ADMIN_LOCKED)) {
				Intent intentToStart = SLSettingsMgr.getLastLaunchedApp(this);

				if(intentToStart != null){
					// Only an activity whose short class name contains FileExploreMain receives
					// the URIs.
					if (intentToStart.getComponent().getShortClassName().contains(FileExploreMain.class.getSimpleName())) {
						intentToStart.putParcelableArrayListExtra("externalReceivedFiles", uriList);
					}
					intentToStart.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intentToStart);
					overridePendingTransition(com.selnenia.ddpsl.dghelper.R.anim.righttoleft, com.selnenia.ddpsl.dghelper.R.anim.stable);
					// A process-wide system property that marks the app as launched.
					System.setProperty("isDdpslAppLaunched", "true");
				}
			}
			finish();
		}
	}
	/**
	 * Holds the activity through a WeakReference so queued messages do not keep a finished
	 * activity in memory.
	 */
	private class SplashHandler extends Handler {
		
		private final WeakReference<SplashActivity> mActivity;
		
		public SplashHandler(SplashActivity parentActivity) {
			mActivity = new WeakReference<SplashActivity>(parentActivity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			SplashActivity parentActivity = mActivity.get();
			
			if (msg.what == LOGIN_SUCCESS) {
				// Re-posts itself every 100 ms until the settings are persisted and the keys are
				// available; for example, with settings saved but no keys yet, it waits another
				// 100 ms.
				if ((!parentActivity.mAppState.checkAppStatus(SLAppState.SLAppStatus. APP_STATE_DDP_HAS_SETTINGS_PERSISTED))
						|| (!parentActivity.mAppState.checkAppStatus(SLAppState.SLAppStatus. APP_STATE_KEYS_AVAILABLE))) {
					//see if DDP is done with setup.. before we move ahead
					parentActivity.mHandler.sendEmptyMessageDelayed(LOGIN_SUCCESS, 100);
				} else {
					// An implicit intent resolved by the LIST_FILES action; saving FileExploreMain
					// as the last app makes later launch() calls open the file explorer.
					Intent lastAppToLaunch = new Intent();
					
					if (uriList != null && uriList.size() > 0) {
						lastAppToLaunch.putParcelableArrayListExtra("externalReceivedFiles", uriList);
					}
					
					lastAppToLaunch.setAction("com.selnenia.ddpsl.action.LIST_FILES");
					SLSettingsMgr.getInstance(parentActivity).saveLastLaunchedApp("com.selnenia.ddpsl.fileexplore.FileExploreMain", parentActivity);
					parentActivity.startActivity(lastAppToLaunch);
					parentActivity.finish();
				}
			}
		}
	}

	private void checkForCrashes() {
		// Supplies the crash manager with contact and device details and turns on automatic upload
		// of crash reports.
		CrashManagerListener listener = new CrashManagerListener() {

			@Override
			public String getContact(){
				SLSettingsMgr slsettingMgr = SLSettingsMgr.getInstance(getApplicationContext());
				String userName = slsettingMgr.getSharedPreferences().getStringClear("HockeyUserName", "Unknown");
				String userAgent = System.getProperty("http.agent");
				// With no stored name and no agent property, the result is "Username = Unknown";
				// with an agent, ",userAgent = " and the agent text follow.
				userAgent = "Username = "+userName + ((userAgent != null) ? ",userAgent = " + userAgent : "");
				return userAgent;
			}

			@Override
			public String getUserID() {
				return super.getUserID();
			}

			@Override
			public String getDescription(){
				return "Data Guardian";
			}

			@Override
			public boolean includeDeviceData(){
				return true;
			}

			@Override
			public boolean shouldAutoUploadCrashes() {
				return true;
			}
		};

		CrashManager.register(mActivity, SLConstants.HOCKEY_APP_ID,listener);
	}

	private String DialogTag = "AdminLock";
	/**
	 * The admin-lock text is the default; the wiped state replaces only the message and clears the
	 * wiped flag so it shows once, while a blacklisted user gets both the account-lock title and
	 * the account-lock message.
	 */
	public void showAlert(){
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		String msg = getString(R.string.admin_lock_message);
		int titleResId = R.string.admin_lock_title;
		if (mAppState.checkAppStatus(SLAppState.SLAppStatus. APP_STATE_ADMIN_WIPED)){
			msg = getString(R.string.admin_wipe_message);
			mAppState.resetAppStatus(SLAppState.SLAppStatus. APP_STATE_ADMIN_WIPED);
		}else if (com.selnenia.ddgmobilesdk.SdkSession.isUserBlacklisted()) {
			msg = getString(R.string.account_lock_message);
			titleResId = R.string.account_locked_title;
		}
		CMAlertDialogFragment dialog = CMAlertDialogFragment.newInstance(this, titleResId, msg, DialogTag,false);
		try
		{
			ft.add(0,dialog,CMAlertDialogFragment.class.getSimpleName());
			// Allowing state loss lets the dialog be added even after instance state is saved, as
			// can happen when this runs from the delayed handler or the async task.
			ft.commitAllowingStateLoss();
		}
		catch(Exception e)
		{
			Log.e(TAG, "showAlert Fragment transaction failed "+e.getMessage());
			Log.d(TAG, "Exception caught : ", e);
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For request 121, success leads to the blacklist check or launch; otherwise the alert is
		// shown when nobody is signed in, and the screen finishes when a user is signed in.
		if (requestCode == 121) {
			if (resultCode == RESULT_OK) {
				if (com.selnenia.ddgmobilesdk.SdkSession.isUserBlacklisted()) {
					new CheckBlacklistStatus().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					launch();
				}
			} else {
				if (TextUtils.isEmpty(SdkSession.getLoggedInUser())) {
					showAlert();
				} else {
					finish();
				}
			}
		} else if (requestCode == 65001 || requestCode == 65101
				|| requestCode == 65201) {
			// A Response carried in data_response is processed; with no data, only RESULT_OK
			// starts a new SDK login.
			if (data != null) {
				Response res = (Response) data.getSerializableExtra("data_response");
				processAuthResult(res);
			} else if (resultCode == RESULT_OK) {
				// The MDM agent took the user's password again: sign in with it.
				loginThroughSdk();
			}
		}
	}

	/**
	 * The result of a sign-in that ran without a login screen (the MDM agent's credentials).
	 */
	@Override
	public void onCompletion(Response res) {
		processAuthResult(res);
	}

	private void processAuthResult(Response res) {
		String errorTitle = null;
		if (res.isSuccess()) {
		    // Clearing the upgrade flag stops onFragmentFinish from sending later PIN completions
		    // back to loginThroughSdk.
		    if(Dg25UpgradeHandler.isUpgradeNeeded()){
                Dg25UpgradeHandler.setUpgradeNeeded(false);
				// Upgrade login done, continue with normal app launch
		        launch();
            }

			if(mAppState.checkAppStatus(SLAppState.SLAppStatus. APP_STATE_ADMIN_LOCKED)){
				mAppState.sendAppEvent(SLAppState.SLAppEvent.APP_EVENT_ADMIN_UNLOCK);
			}
			// A DDP authentication event is sent only when DDP has not yet authenticated and the
			// policy sets a PIN length above zero.
			if (!mAppState.checkAppStatus(SLAppState.SLAppStatus.APP_STATE_DDP_HAS_AUTHENTICATED)) {
				// Trigger DDP authentication if it has not happened yet
				if (DdgMobilePolicy.getPinLength() > 0) {
					mAppState.sendAppEvent(SLAppState.SLAppEvent.APP_EVENT_DDP_AUTHENTICATE);
				}
			}
		} else {
			// Error 50050 closes this screen, 50034 opens SLPolicyViolation with launch_type 1,
			// and any other error produces the generic server error alert below.
			if (res.getErrorCode() == 50050) {
				finish();
			} else if (res.getErrorCode() == 50034) {
				// Show the policy violation screen
				Intent intent = new Intent(getBaseContext(), SLPolicyViolation.class);
				intent.putExtra("launch_type", 1);
				startActivity(intent);
			} else {
				errorTitle = getString(R.string.unknown_server_error);
			}
		}
		// errorTitle is set only by the generic failure branch, so successful results and the two
		// known errors show no alert.
		if (errorTitle != null && errorTitle.length() > 0) {
			showAlert(null,
					com.selnenia.ddpsl.dghelper.R.string.cm_error,
					errorTitle,
					TAG + "error", false
			);

		}
	}

	private void loginThroughSdk() {
		if (DdgAuthListener.getInstance().isSdkInitialized()) {
			//Init was successful
			if (Dg25UpgradeHandler.isUpgradeNeeded()) {
				// Do login with restricted options for the upgrade
				AWDefaultUiAuthProvider authProvider = (AWDefaultUiAuthProvider) AWAuthHelper.getInstance().getAuthProvider();
				authProvider.setupRestrictedLoginUI(Dg25UpgradeHandler.getServerOrInstallId(),
						Dg25UpgradeHandler.isSaas());
				com.selnenia.ddgmobilesdk.SdkSession.registerAuthProvider(authProvider);
			} else {
				com.selnenia.ddgmobilesdk.SdkSession.registerAuthProvider(AWAuthHelper.getInstance().getAuthProvider());
			}
			SdkSession.authenticateUsingUI(this);
		} else {
			// Without an initialized SDK no sign-in can run, so the user sees a toast and this
			// screen closes.
			Toast.makeText(this, "Unable to initialize SDK", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
}
