package com.selnenia.ddpsl.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

public class PrefUtils {

	private static final String TAG = PrefUtils.class.getSimpleName();

	/**
     * Method to get shared preferences from the com.selnenia.securelifecycle application.
     * 
     * @param context
     *            caller instance
     * @param prefFile
     *            com.selnenia.securelifecycle application preferences file to lookup
     * @return the preferences or null
     */
    public static SharedPreferences getSharedPreferences(final Context context, final String prefFile) {
        SharedPreferences prefs = null;
        final Context ctx = getPackageContext(context);
        if (ctx != null) {
            // MODE_MULTI_PROCESS is used so that reads reflect writes made by the other package's
            // process. prefs stays null only when ctx is null.
            prefs = ctx.getSharedPreferences(prefFile, Context.MODE_MULTI_PROCESS);
        }
        return prefs;
    }

    /**
     * Returns a context for com.selnenia.securelifecycle. The caller's context is returned unchanged
     * when it already belongs to that package, or when the package can't be found. Returns null
     * when context is null.
     */
    public static Context getPackageContext(final Context context) {
        Context ctx = context;
        if (context != null && !"com.selnenia.securelifecycle".equals(context.getPackageName())) {
            try {
                ctx = context.createPackageContext("com.selnenia.securelifecycle",
                        Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            } catch (final PackageManager.NameNotFoundException e) {
                Log.e(TAG, e.getMessage());
                Log.d(TAG, "Exception caught : ", e);
            }
        }
        return ctx;
    }

}
