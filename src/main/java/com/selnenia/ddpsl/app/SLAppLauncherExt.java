/*
 * Holds a statically stored application context used to launch the policy-violation screen, and
 * opens the account settings screen of another package by explicit component. It also checks
 * whether a package is installed.
 */
package com.selnenia.ddpsl.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.settings.activity.SLPolicyViolation;

public class SLAppLauncherExt {
	private static String TAG = "SLAppLauncherExt";
	private static SLAppLauncherExt _instance;
	static Context mContext;

	private SLAppLauncherExt(Context context) {
		mContext = context.getApplicationContext();
	}

	private SLAppLauncherExt() {
	}

	public static Context getContext() {
		return mContext;
	}

	public static SLAppLauncherExt getInstance() {
		// Returns null until getInstance(context) has run once.
		return _instance;
	}

	public static SLAppLauncherExt getInstance(Context context) {
		if (_instance == null) {
			_instance = new SLAppLauncherExt(context);
		}
		return _instance;
	}

	public void showWipeScreen(final int wipeType) {
		Intent violationIntent = new Intent(mContext, SLPolicyViolation.class);
		violationIntent.putExtra("launch_type", wipeType);
		// The activity is started from the application context, which requires
		// FLAG_ACTIVITY_NEW_TASK.
		violationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(violationIntent);
	}

	public void launchSettings(final Activity activity){
		Intent intent = new Intent();
		// An explicit component in another package; startActivity throws ActivityNotFoundException
		// if it is absent.
		intent.setComponent(new ComponentName("com.selnenia.securelifecycle",
				"com.selnenia.ddpsl.settings.activity.SLAccountSettings"));
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.righttoleft, R.anim.stable);
	}

	public static final String APP_MODE = "app_mode";


	/**
	 * check package is install
	 * @param context : application context
	 * @param pckgName : package name ex: com.selnenia.securelifecycle
	 * @return true if installed
	 */
	public static boolean isPackageInstalled(final String pckgName, final Context context){
		final PackageManager pkgM = context.getPackageManager();
		try {
			pkgM.getPackageInfo(pckgName, PackageManager.GET_ACTIVITIES);
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
}
