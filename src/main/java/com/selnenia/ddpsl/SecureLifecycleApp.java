/*
 * Acts as the process-wide Application that ties container activities, optional containee objects
 * and app-state events together. At startup it loads containee objects named in activity
 * meta-data, registers itself for activity lifecycle and SLAppState callbacks, and sets up network
 * and SDK receivers. Started and stopped activities drive a static visible-activity count and a
 * running-activity set, which decide whether the lock screen is reopened, whether the clipboard is
 * cleared and which activities to finish. App events start or shut down the containees
 * reflectively, reset the inactivity alarm, wipe local data or end the process. The
 * last-interaction time lives in system properties shared by onUserInteraction, passcodeValidated
 * and startPasscodeTimer.
 */
package com.selnenia.ddpsl;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Fragment;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.selnenia.ddgmobilesdk.DdgMobilePolicy;
import com.selnenia.ddgmobilesdk.SdkSession;
import com.selnenia.ddpsl.app.DGUpgradeBaseHandler;
import com.selnenia.ddpsl.app.Dg25UpgradeHandler;
import com.selnenia.ddpsl.app.NetworkStateReceiver;
import com.selnenia.ddpsl.app.PasscodeTimerAlarmReciever;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.app.SLConstants;
import com.selnenia.ddpsl.ddp.DdgSdkBroadcastReceiver;
import com.selnenia.ddpsl.debug.SLLog;
import com.selnenia.ddpsl.defaulthandler.DdpslAbstractLoginService;
import com.selnenia.ddpsl.files.SLFileMgr;
import com.selnenia.ddpsl.fragments.PinCodeFragment;
import com.selnenia.ddpsl.security.SLSecurityMgrInternal;
import com.selnenia.ddpsl.settings.SLSettingsMgr;
import com.selnenia.ddpsl.settings.SLSettingsMgrInternal;
import com.selnenia.ddpsl.settings.SLUserSettings;
import com.selnenia.ddpsl.settings.service.CheckInService;
import com.selnenia.ddpsl.utility.Utils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.io.FileUtils;

/**
 * SecureLifecycleApp class, derived from android.app.Application class, defines the
 * base application class for DDP SL. It tracks the activity lifecycle, starts and stops
 * the registered containee classes and reacts to app state changes.
 */
public class SecureLifecycleApp extends MultiDexApplication implements Application.ActivityLifecycleCallbacks, SLAppState.OnAppStateChangeListener {

    public  static boolean isAppForceClosed = true ;
	/**
	 * Meta-data key naming the containee class of an activity
	 */
	private static final String ACTIVITY_META_DATA = "com.selnenia.ddpsl.CONTAINEE";
	
	/**
	 * The action to let activities register as container subclasses
	 */
	private static final String INTENT_ACTION = "com.selnenia.ddpsl.action.CONTAINER";
	
	/**
	 * Key in the default shared preferences that holds the versionCode seen at the last launch;
	 * checkAndSaveInstallInfo compares against it to detect an upgrade.
	 */
	public static final String APP_VERSION_SHARED_PREF = "version";

	/**
	 * Broadcast action sent by finishAllActivitiesAndServices so that receivers elsewhere can stop
	 * their services when the app locks or exits.
	 */
	public static final String EXIT_SERVICE_BROADCAST = "exit_service_broadcast";

	/**
	 * The method to call on the application onCreate method.
	 */
	private static final String CREATE_METHOD = "onCreate";
    /**
     * Name of the optional method looked up reflectively on each containee when keys become
     * unavailable, the counterpart of CREATE_METHOD.
     */
    private static final String STOP_METHOD = "shutdown";

	/**
	 * Delay before System.exit in finishProcess, letting the current main-thread work finish
	 * first.
	 */
	private static final long KILL_PROCESS_DELAY_MILLIS = 500;
	
	/**
	 * Inactivity limit in milliseconds; the default is 15 * 60 * 1000 = 900000 ms, and it is
	 * overwritten whenever the user settings give a positive timeout in minutes.
	 */
	public static  long PASSCODE_TIMEOUT_INTERVAL = 15*60*1000; 

	private static  final int MilliSecInAMin= 60*1000;
	/**
	 * System property holding the wall-clock time of the last user interaction, used as a
	 * process-wide store read by onUserInteraction and startPasscodeTimer.
	 */
	public static final String SYSTEM_TIME_OF_LAST_USER_INTERACTION = "timeOfLastUserInteraction";
	/**
	 * System property holding the last computed idle time in milliseconds, written on each
	 * interaction and each timer restart.
	 */
	public static final String SYSTEM_USER_IDLE_TIME = "userIdleTime" ;
	private static final String TAG = "SecureLifecycleApp";
    /**
     * Count of started but not stopped activities; zero means no activity is visible, which drives
     * clipboard clearing and the splash restart in lockTheApp.
     */
    private static int numberOfActiveActivities;
    private static Context mContext;
	/**
	 * Set in onCreate from getAppContext, so it stays the application object even if setAppContext
	 * later replaces mContext.
	 */
	private static Context sContext;
    private static SecureLifecycleApp  mInstance;
    public static PendingIntent pendingIntent;
    /**
     * Activities between onActivityStarted and onActivityDestroyed, used to finish every open
     * screen on lock, exit or wipe; wrapped as a synchronized set.
     */
    Set<Activity> runningAct = null;
    
	/**
     * App State object
     */
    private static SLAppState mAppState;
    
    /**
     * Security Manager object
     */
    private static SLSecurityMgrInternal mSecurityMgr;
    
    //Holds references for the apps that the container has.
    private ArrayList<Object> mContainees;
	/**
	 * True once the containees have run their onCreate; cleared by stopApplicationServices and
	 * finishAllActivitiesAndServices so the next keys-available event starts them again.
	 */
	private static boolean servicesStarted;
    /**
     * Set true in onCreate and consumed by the first init call, so the locale update in init runs
     * at most once per process.
     */
    private static boolean isContainerConstInitialized;
    /**
     * Version codes filled by checkAndSaveInstallInfo; on a fresh install both hold the current
     * versionCode.
     */
    private int mNewVersion;
    private int mOldVersion;


	
	@Override
    public void onCreate() {
        // The superclass onCreate runs first so the multidex setup is done before any further
        // class loading below.
        super.onCreate();
        isContainerConstInitialized = true;
        mContext = this;
        mInstance = this;
        // getAppContext returns the mContext just assigned, so sContext is this application
        // object.
        sContext=  getAppContext() ;
        runningAct = Collections.synchronizedSet(new HashSet<Activity>());
        // Registered before any activity starts so runningAct and the visible count see every
        // activity from the first one on.
        registerActivityLifecycleCallbacks(this);
        mAppState = SLAppState.getInstance(mContext);
        mSecurityMgr = SLSecurityMgrInternal.getInstance(mContext);
        // Registering here routes later events such as keys available, wipe and exit to onAppEvent
        // in this class.
        mAppState.registerAppStateChangeListener(this);
        // Containees are loaded now, before any keys-available event can ask
        // startApplicationServices to run them.
        mContainees = getApps();
        // Seeds the last-interaction time with the launch time, so the first idle computation
        // measures from process start instead of falling back to the current time.
        System.setProperty(SYSTEM_TIME_OF_LAST_USER_INTERACTION, Long.toString(System.currentTimeMillis()));
        // Native database libraries are loaded before any encrypted database is opened by the
        // managers used later.
        SQLiteDatabase.loadLibs(mContext);
        DdpslAbstractLoginService.init();
        registerNetworkReceiver();
        registerSDKBroadcastReceiver();

        // apply update if needed
        DGUpgradeBaseHandler.evaluateUpdate();

        // evaluateUpdate runs first, and the SDK is initialised only when Dg25UpgradeHandler
        // reports no upgrade is needed.
        if (!Dg25UpgradeHandler.isUpgradeNeeded()) {
            // Initialize the SDK only when no upgrade is pending
            SdkSession.initializeSdk(sContext);
        }
    }

	/**
	 * Listens for connectivity changes through NetworkStateReceiver for the whole process
	 * lifetime; the receiver is never unregistered here.
	 */
	private void registerNetworkReceiver() {
        BroadcastReceiver networkReceiver;
        networkReceiver= new NetworkStateReceiver();
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        registerReceiver(networkReceiver, intentFilter);
	}
    private void registerSDKBroadcastReceiver() {
        DdgSdkBroadcastReceiver sdkBroadcastReceiver = new DdgSdkBroadcastReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.selnenia.ddgmobilesdk.action.DDG_POLICY_CHANGE");
        intentFilter.addAction("com.selnenia.ddgmobilesdk.action.USER_BLACKLISTED");
        intentFilter.addAction("com.selnenia.ddgmobilesdk.action.TENANT_SUSPENDED");
        intentFilter.addAction("com.selnenia.ddgmobilesdk.action.USER_UNBLACKLISTED");
        intentFilter.addAction("com.selnenia.ddgmobilesdk.action.USER_OFFLINE");
        intentFilter.addAction("com.selnenia.ddgmobilesdk.action.TENANT_UNSUSPENDED");
        // Passing the package name as the broadcast permission means only senders holding a
        // permission of that name reach DdgSdkBroadcastReceiver; a null handler delivers on the
        // main thread.
        registerReceiver(sdkBroadcastReceiver, intentFilter, getPackageName(), null);
    }
	
	/**
	 * Runs its body only on the first call after onCreate and only in builds where both
	 * SLConstants.IS_QA and SLConstants.SLDebug are false, reapplying the current locale to the
	 * app resources.
	 */
	public static void init() {
         if (isContainerConstInitialized) {
            isContainerConstInitialized = false;
            if(!SLConstants.IS_QA && !SLConstants.SLDebug) {
                // force a locale only for release apps
                final Locale locale = getAppContext().getResources().getConfiguration().locale;
                Configuration config = new Configuration();
                config.locale = locale;
                getAppContext().getResources().updateConfiguration(config,getAppContext().getResources().getDisplayMetrics());
            }
        }
	}

    /**
     * Decides whether the PIN screen must be shown. For an initialised app it returns true when
     * the device-locked flag is set, keys are unavailable, or either PIN-change flag is set. For
     * an uninitialised app it returns true when settings exist, or when authentication happened
     * but keys are not yet available. For example, an initialised app with keys available and no
     * lock or PIN flags gets false.
     */
    public static boolean presentPinCode(Context context){
        // Replaces the shared static state reference with the instance for the given context.
        mAppState = SLAppState.getInstance(context);
        if(SLSecurityMgrInternal.getInstance(context).hasInitializedApp()){
            if(mAppState.checkAppStatus(SLAppState.SLAppStatus.APP_STATE_DEVICE_LOCKED)){
                return true;
            } else if(!mAppState.checkAppStatus(SLAppState.SLAppStatus.APP_STATE_KEYS_AVAILABLE)){
                return true;
            } else if(mAppState.checkAppStatus(SLAppState.SLAppStatus.APP_STATE_PIN_NEEDS_CHANGE)){
                return true;
            } else if(mAppState.checkAppStatus(SLAppState.SLAppStatus.APP_STATE_PIN_NEEDS_CHANGE_FROM_USER)){
                return true;
            }
        } else {
            if(mAppState.checkAppStatus(SLAppState.SLAppStatus.APP_STATE_DDP_HAS_SETTINGS)){
                return true;
            } else if (mAppState.checkAppStatus(SLAppState.SLAppStatus.APP_STATE_DDP_HAS_AUTHENTICATED)) {
                if(!mAppState.checkAppStatus(SLAppState.SLAppStatus.APP_STATE_KEYS_AVAILABLE)) {
                    return true;
                }
            }
        }
        return false;
    }
    public static void incrementActivityCount() {
        numberOfActiveActivities++;
    }

    /**
     * Floors the count at zero so an extra stop callback cannot make it negative.
     */
    public static void decrementActivityCount() {
        if(numberOfActiveActivities > 0) {
            numberOfActiveActivities--;
        }
    }

    /**
     * Only a PinCodeFragment counts as a validated passcode: it records now as the last
     * interaction and re-arms the inactivity alarm with a full timeout.
     */
    public static void passcodeValidated(Fragment f) {
        if (f instanceof PinCodeFragment) {
            System.setProperty(SYSTEM_TIME_OF_LAST_USER_INTERACTION,Long.toString(System.currentTimeMillis()));
            startPasscodeTimer();
        }
    }
    public static Context getContext() {
        return sContext;
    }
    /**
     * Builds the containee list by querying activities that handle INTENT_ACTION and reading the
     * class name stored under ACTIVITY_META_DATA in each one's meta-data. Each named class is
     * created with its public no-argument constructor; a missing class or failed construction is
     * logged and skipped, so the list may be empty but is never null. Entries without meta-data or
     * without the key are ignored.
     */
    private ArrayList<Object> getApps(){
    	final ArrayList<Object> apps = new ArrayList<Object>();
    	
    	final Class<?>[] params = new Class[1];
        params[0] = Application.class;
    	final Intent i = new Intent(INTENT_ACTION);
    	final PackageManager pm = this.getPackageManager();
        final List<ResolveInfo> list = pm.queryIntentActivities(i, PackageManager.GET_META_DATA);
        
        if(!list.isEmpty()) {
	        for (ResolveInfo info : list) {
	        	if(info.activityInfo != null && info.activityInfo.metaData != null) {
		        	try {
		        		final String klass = info.activityInfo.metaData.getString(ACTIVITY_META_DATA);
		        		if(klass == null) { continue; }
		                final Object c = Class.forName(klass).newInstance();
		                if(c != null) {
		                	apps.add(c);
		                }
		        	} catch (ClassNotFoundException e) {
		        		Log.e(TAG, "Class not found", e);
		        	} catch (InstantiationException e) {
		        		Log.e(TAG, "Failed to instantiate application class", e);
		        	} catch (IllegalAccessException e) {
		        		Log.e(TAG, "Illegal Access", e);
		        	}
	        	}
	        }
        }
        return apps;
    }

    /**
     * Both version arguments go unused; an upgrade clears all logs and starts the check-in service
     * when DdpslAbstractLoginService supplies an intent for it.
     */
    private void handleUpgrade(int oldVersion, int currentVersion) {
        SLLog.clearAllLog();

        Intent checkinServiceIntent = DdpslAbstractLoginService.getIntentForCheckin(mContext);
        if (checkinServiceIntent != null) {
            mContext.startService(checkinServiceIntent);
        }
    }
    
    /**
     * Compares install and update times from PackageInfo: equal times mean a fresh install, which
     * stores the current versionCode. A later update time means an upgrade, and the stored code (0
     * when absent) is compared with the current one. For example, stored 24 and current 25
     * triggers handleUpgrade and then stores 25, so the next launch sees no change.
     */
    private void checkAndSaveInstallInfo() {
        PackageInfo packageInfo = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        }
        catch (Exception ex) {
            SLLog.genericLog(TAG, "checkAndSaveInstallInfo : couldn't get package info!" + ex.getMessage());
        }
        if (packageInfo == null) {
            SLLog.genericLog(TAG, "checkAndSaveInstallInfo : package info null!");
            return;
        }

        mNewVersion = packageInfo.versionCode;
        if (packageInfo.firstInstallTime == packageInfo.lastUpdateTime) {
            // fresh install
            SharedPreferences.Editor e = prefs.edit();
            e.putInt(APP_VERSION_SHARED_PREF, packageInfo.versionCode);
            e.commit();
            mOldVersion = mNewVersion;
        }
        else if (packageInfo.lastUpdateTime > packageInfo.firstInstallTime) {
            // upgrade
            mOldVersion = prefs.getInt(APP_VERSION_SHARED_PREF, 0);
            if (packageInfo.versionCode != mOldVersion) {
                // we have a version change, upgrade of DDP happened
                handleUpgrade(mOldVersion, packageInfo.versionCode);
                SharedPreferences.Editor e = prefs.edit();
                e.putInt(APP_VERSION_SHARED_PREF, packageInfo.versionCode);
                e.commit();
            }
        }
    }

    public int getOldVersion(){
        return mOldVersion;
    }

    public int getVersion(){
        return mNewVersion;
    }

    /**
     * Runs the containees' start-up at most once between stops. Each containee is asked first for
     * a declared onCreate(Application), then for a no-argument onCreate. servicesStarted is set
     * only when the list is non-empty, so with no containees checkAndSaveInstallInfo runs again on
     * every call.
     */
    private void startApplicationServices() {

    	if(servicesStarted) {
    		return;
    	} else {
            checkAndSaveInstallInfo();
    	}
    	
    	if(!mContainees.isEmpty()) {
    		final Class<?>[] params = new Class[1];
            params[0] = Application.class;
	        for (Object c : mContainees) {
	        	try {
	        		Method m = null;
	        		boolean containsAppParam = true;
	        		try {
	        			// getDeclaredMethod finds only methods declared on the containee's own
	        			// class, not inherited ones; any failure here switches to the no-argument
	        			// form.
	        			m = c.getClass().getDeclaredMethod(CREATE_METHOD, params);
	        		} catch (Exception e) {
	        			// If this lookup also fails, the finally block sees a null method and
	        			// invokes nothing, and the NoSuchMethodException reaches the outer catch,
	        			// which logs it at info level.
	        			m = c.getClass().getDeclaredMethod(CREATE_METHOD);
	        			containsAppParam = false;
	        		} finally {
	        			if(m != null) {
	        				if(containsAppParam) {
	        					// Exceptions thrown inside the containee's onCreate arrive as
	        					// InvocationTargetException and are logged; the loop then moves on
	        					// to the next containee.
	        					m.invoke(c, this);
	        				} else {
	        					m.invoke(c);
	        				}
	        			}
	        		}
	        	} catch (InvocationTargetException e) {
	        		Log.e(TAG, "Failed to call onCreate", e);
	        	} catch (NoSuchMethodException e) {
	        		Log.i(TAG, c.getClass().getCanonicalName() + " doesn't override onCreate method.");
	        	} catch (IllegalAccessException e) {
	        		Log.e(TAG, "Can't access onCreate method", e);
				} catch (IllegalArgumentException e)
	        	{
	        		Log.e(TAG, "Wrong arguments", e);
				}
	        }
	        servicesStarted = true;
    	}
    }
    
    /**
     * Mirror of startApplicationServices for the shutdown method, with the same
     * Application-parameter-first lookup and per-containee error logging. Unlike the start path it
     * has no already-stopped guard, so each call invokes shutdown again; servicesStarted is
     * cleared only when the list is non-empty.
     */
    private void stopApplicationServices() {
    	if(!mContainees.isEmpty()) {
    		final Class<?>[] params = new Class[1];
            params[0] = Application.class;
	        for (Object c : mContainees) {
	        	try {
	        		Method m = null;
	        		boolean containsAppParam = true;
	        		try {
	        			m = c.getClass().getDeclaredMethod(STOP_METHOD, params);
	        		} catch (Exception e) {
	        			m = c.getClass().getDeclaredMethod(STOP_METHOD);
	        			containsAppParam = false;
	        		} finally {
	        			if(m != null) {
	        				if(containsAppParam) {
	        					m.invoke(c, this);
	        				} else {
	        					m.invoke(c);
	        				}
	        			}
	        		}
	        	} catch (InvocationTargetException e) {
	        		Log.e(TAG, "Failed to call shutdown", e);
	        	} catch (NoSuchMethodException e) {
	        		Log.i(TAG, c.getClass().getCanonicalName() + " doesn't override shutdown method.");
	        	} catch (IllegalAccessException e) {
	        		Log.e(TAG, "Can't access shutdown method", e);
				} catch (IllegalArgumentException e)
	        	{
	        		Log.e(TAG, "Wrong arguments", e);
				}
	        }
	        servicesStarted = false;
    	}
    }
    
    /**
     * Gives each containee, in list order, a chance to supply a system service through its own
     * declared getSystemService(String); the first non-null result wins. Any lookup or call
     * failure is logged and the next containee is tried. Before mContainees is set in onCreate,
     * and when no containee answers, the framework service is returned. Calls made by this class
     * itself, such as for the clipboard or notifications, also pass through here.
     */
    @Override
    public Object getSystemService(String name) {
    	final Class<?>[] params = new Class[1];
        params[0] = String.class;
        
        if(mContainees != null) {
	        for (Object c : mContainees) {
	        	try {
					Method m = c.getClass().getDeclaredMethod("getSystemService", params);
					Object service = m.invoke(c, name);
					if(service != null) {
						return service;
					}
				}
	        	catch (NoSuchMethodException e) {
					Log.v(TAG,"Error:" + e);
				}
				catch (InvocationTargetException e) {
					Log.v(TAG,"InvocationTargetException = " + e.getTargetException());
				}
				catch (Exception e) {
					Log.e(TAG, "Error:" + e);
				}
	        }
        }
        return super.getSystemService(name);
    }

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		Log.d(TAG, "Activity Created - " + activity.getLocalClassName());
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		Log.d(TAG, "Activity Destroyed - " + activity.getLocalClassName());
        // Removed on destroy rather than stop, so stopped activities in the back stack still get
        // finished on lock, exit or wipe.
        runningAct.remove(activity);
        // When Utils.isChromebook reports true, destroying the last tracked activity sends the
        // exit event, which finishes everything and ends the process.
        if (Utils.isChromebook(getAppContext())) {
            // On a Chromebook, closing all activities of the app exits the whole app.
            if (runningAct != null && runningAct.isEmpty()) {
                SLAppState.getInstance().sendAppEvent(SLAppState.SLAppEvent.APP_EVENT_EXIT_DDPSL);
            }
        }
    }

	@Override
	public void onActivityPaused(Activity activity) {
		Log.d(TAG, "Activity Paused - " + activity.getLocalClassName());
	}

	@Override
	public void onActivityResumed(Activity activity) {
		// Each resume counts as user interaction, so returning to any screen after the inactivity
		// limit triggers the device-lock event before the timer is re-armed.
		onUserInteraction();
		Log.d(TAG, "Activity Resumed - " + activity.getLocalClassName());
	}

    /**
     * Delay in milliseconds between the app going to the background and the clipboard check.
     */
    private static final int ClipBoardCheckDelay = 3000;

	@Override
	public void onActivityStarted(Activity activity) {

        Log.d(TAG, "Activity Started - " + activity.getLocalClassName());
        // Pairs with the decrement in onActivityStopped; when switching screens the new activity
        // starts before the old one stops, so the count stays above zero.
        runningAct.add(activity);
        incrementActivityCount();
	}

    private ClipboardManager clipboardManager = null;
	@Override
	public void onActivityStopped(Activity activity) {
		Log.d(TAG, "Activity Stopped - " + activity.getLocalClassName());
        decrementActivityCount();

        // A count of zero after the decrement means no activity of the app is visible, i.e. the
        // app moved to the background.
        if (numberOfActiveActivities <= 0) {
            // App to background
            if(!DdgMobilePolicy.getCopyPasteEnabled()){
                if(clipboardManager == null) {
                    clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                }
                checkForClearClibBoard.sendEmptyMessageDelayed(1, ClipBoardCheckDelay);
            }
        }

	}

    /**
     * Handler that clears the clipboard if no activity is visible
     */
    private Handler checkForClearClibBoard = new Handler() {
        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(Message msg) {
            if (numberOfActiveActivities == 0) {
                clipboardManager.setPrimaryClip(ClipData.newPlainText("", ""));
            }
        }
    };

    /**
     * Computes idle time as now minus the stored last-interaction time, stores both values and
     * locks when the limit is passed. The +10 ms slack matches startPasscodeTimer. With the 900000
     * ms limit and 600000 ms idle, 900000 - 600000 + 10 = 300010 > 0, so no lock. With 900020 ms
     * idle the result is -10, so APP_EVENT_DEVICE_LOCK is sent. Either way the timer is re-armed,
     * and since the time was just updated it gets a full interval.
     */
    public static void onUserInteraction() {

		long currTime = System.currentTimeMillis();
		// When the property is missing, the default is the current time, giving an idle time of
		// zero.
		long timeOfLastUserInteraction = Long.valueOf(System.getProperty(SYSTEM_TIME_OF_LAST_USER_INTERACTION, Long.toString(currTime)));
		long userIdleTime = currTime-timeOfLastUserInteraction;
		System.setProperty(SYSTEM_USER_IDLE_TIME, Long.toString(userIdleTime));
		System.setProperty(SYSTEM_TIME_OF_LAST_USER_INTERACTION, Long.toString(currTime));

		if (PASSCODE_TIMEOUT_INTERVAL - userIdleTime + 10 <= 0) {
			mAppState.sendAppEvent(SLAppState.SLAppEvent.APP_EVENT_DEVICE_LOCK);
		}
		
		startPasscodeTimer();
	}
    
    public static Context getAppContext() {
        return mContext;
    }
    
    /**
     * Set the application context.
     * 
     * @param context
     *            application context
     */
    public static void setAppContext(Context context) {
        mContext = context;
    }

    public static SecureLifecycleApp getInstance() {
        return mInstance;
    }

    @Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	/**
	 * Visible means at least one activity is between its start and stop callbacks.
	 */
	private boolean checkAppVisibility() {
		boolean visible = numberOfActiveActivities > 0;
		return visible;
	}
	/**
	 * Visibility is read before the activities are finished, so the splash is restarted only if
	 * the app was on screen when the lock came. Finishing also marks the device locked and clears
	 * servicesStarted. All notifications are then cancelled.
	 */
	private void lockTheApp() {
		boolean visible = checkAppVisibility();

		finishAllActivitiesAndServices();

		if(visible) {
			restartSplash();
		}
		 /**
         * Just cancel all the message notifications
         */
        final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
	}
	
	@Override
	public void onUserLocked(Message msg) {
		lockTheApp();

	}
	
	@Override
	public void onUserUnlocked(Message msg) {
		// Unlocking only reopens the lock-screen entry activity when the app is on screen; a
		// background app is left alone until its next start.
		boolean visible = checkAppVisibility();
		if(visible) {
			restartSplash();
		}
	}
	
	@Override
	public void onDeviceLocked(Message msg) {
	}
	
	@Override
	public void onDeviceUnlocked(Message msg) {
	}
	
	@Override
	public void onAdminLocked(Message msg) {
		lockTheApp();
	}
	
	@Override
	public void onAdminUnlocked(Message msg) {
		// Marks the device-locked status before reopening the lock-screen entry, so the user must
		// pass the lock screen again after an admin unlock.
		SLAppState.getInstance().setAppStatus(SLAppState.SLAppStatus.APP_STATE_DEVICE_LOCKED);
		boolean visible = checkAppVisibility();
		if(visible) {
			restartSplash();
		}
	}
	
	@Override
	public void onMemoryLow(Message msg) {
	}
	
	/**
	 * Each event is tested by its own if block, and an event enum matches at most one of them.
	 * Timeouts come in minutes and are multiplied by 60000, so 5 gives 300000 ms; a value of zero
	 * or less keeps the previous interval. timeOut starts at
	 * SLConstants.DEFAULT_INACTIVITY_TIMEOUT and is replaced by the user setting only when
	 * settings exist.
	 */
	@Override
	public void onAppEvent(SLAppState.SLAppEvent event, Message msg) {

		int timeOut = SLConstants.DEFAULT_INACTIVITY_TIMEOUT;

		if(event == SLAppState.SLAppEvent.APP_EVENT_KEYS_AVAILABLE) {
			// Starts the containees once keys are available; the guard inside keeps a repeated
			// event from running them twice.
			startApplicationServices();

			if (mAppState.checkAppStatus(SLAppState.SLAppStatus.APP_STATE_DDP_HAS_SETTINGS)) {
				timeOut = SLUserSettings.getInstance().getUserInactivityTimeout();
                CheckInService.scheduleCheckInAlarm(mContext);
			}

			if(timeOut>0){
			   PASSCODE_TIMEOUT_INTERVAL = timeOut * MilliSecInAMin;
			}
			startPasscodeTimer();
		}

		if(event==SLAppState.SLAppEvent.APP_EVENT_KEYS_UNAVAILABLE){
			// Containees get their shutdown call whenever keys become unavailable.
			stopApplicationServices();
		}

        // A policy change updates the interval and, when settings exist, reschedules check-in and
        // drops cached policies; it does not re-arm the alarm, so the new interval applies from
        // the next interaction or timer start.
        if (event == SLAppState.SLAppEvent.APP_EVENT_POLICY_CHANGE) {

            if (mAppState.checkAppStatus(SLAppState.SLAppStatus.APP_STATE_DDP_HAS_SETTINGS)) {
                timeOut = SLUserSettings.getInstance().getUserInactivityTimeout();

                // schedule policy check-in based on the interval specified by the settings
                CheckInService.scheduleCheckInAlarm(mContext);
                SLSettingsMgr.getInstance().resetPoliciesInMemory();
            }

            if (timeOut > 0) {
                PASSCODE_TIMEOUT_INTERVAL = timeOut * MilliSecInAMin;
            }

        }

		if (event == SLAppState.SLAppEvent.APP_EVENT_WIPE_CONTAINER) {
			ddpslWipeContainer();
		}

		// Activities are finished and the exit broadcast sent first; the process then ends 500 ms
		// later through finishProcess.
		if (event == SLAppState.SLAppEvent.APP_EVENT_EXIT_DDPSL) {
			finishAllActivitiesAndServices();
            finishProcess();
		}

        if (event == SLAppState.SLAppEvent.APP_EVENT_USER_INACTIVITY_TIMEOUT_CHANGE) {

            int userImpInactivityTimeout = SLUserSettings.getInstance().getUserInactivityTimeout();

            // A non-positive setting leaves both the interval and the running alarm unchanged.
            if(userImpInactivityTimeout>0){
                PASSCODE_TIMEOUT_INTERVAL = userImpInactivityTimeout * MilliSecInAMin;
                startPasscodeTimer();
            }
        }

		// The check runs only for an unlock event when settings have already been persisted.
		if ((event == SLAppState.SLAppEvent.APP_EVENT_DEVICE_UNLOCK) &&
				(mAppState.checkAppStatus(SLAppState.SLAppStatus.APP_STATE_DDP_HAS_SETTINGS_PERSISTED))) {
			SLAppState.getInstance().detectJailbreak();
		}
	}
	
	/**
	 * Opens the activity handling "<package>.action.APP_LOCK". FLAG_ACTIVITY_NEW_TASK is needed
	 * because the start comes from the application context, not an activity; CLEAR_TOP removes
	 * screens above an existing instance.
	 */
	private void restartSplash() {
		final String action = getPackageName() + ".action.APP_LOCK";
		Intent i = new Intent(action);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

    /**
     * Re-arms the single inactivity alarm. Any earlier PendingIntent is cancelled, the idle time
     * is recomputed from the stored last interaction, and the interval is refreshed from the user
     * setting when it is positive. If the remaining time is already zero or less, the lock event
     * is sent at once and no alarm is set. Requires onCreate to have run, since mContext and
     * mAppState are used.
     */
    public static void startPasscodeTimer(){
        AlarmManager aManager=(AlarmManager) mContext.getSystemService(ALARM_SERVICE);

        if(pendingIntent!=null)
        {
           aManager.cancel(pendingIntent);
            pendingIntent =null;
        }



        long currTime = System.currentTimeMillis();
		long timeOfLastUserInteraction = Long.valueOf(System.getProperty(SYSTEM_TIME_OF_LAST_USER_INTERACTION, Long.toString(currTime)));
		long userIdleTime = currTime-timeOfLastUserInteraction;
		System.setProperty(SYSTEM_USER_IDLE_TIME, Long.toString(userIdleTime));

        int timeOut = SLUserSettings.getInstance().getUserInactivityTimeout();

        if(timeOut>0){
            PASSCODE_TIMEOUT_INTERVAL = timeOut * MilliSecInAMin;
        }

		// Remaining time until lock plus 10 ms; for example a 5-minute setting gives 300000 ms,
		// and 120000 ms idle gives 300000 - 120000 + 10 = 180010 ms.
		long delayforPasscodeReq = PASSCODE_TIMEOUT_INTERVAL - userIdleTime + 10;

		if(delayforPasscodeReq<=0){
            mAppState.sendAppEvent(SLAppState.SLAppEvent.APP_EVENT_DEVICE_LOCK);
		}else {

            Intent intentToFire = new Intent(mContext,PasscodeTimerAlarmReciever.class);
            // Request code 1 with FLAG_UPDATE_CURRENT keeps one PendingIntent identity for
            // PasscodeTimerAlarmReciever, so each call replaces the previous alarm instead of
            // adding another.
            pendingIntent = PendingIntent.getBroadcast(mContext, 1, intentToFire, PendingIntent.FLAG_UPDATE_CURRENT);
            // RTC_WAKEUP fires at the wall-clock time even if the device is asleep.
            aManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayforPasscodeReq, pendingIntent);
        }
	}
   
    private void stopServices() {

        // stop application services
    	stopApplicationServices();
    }


    
    /**
     * Lists the files under the app's shared_prefs folder, clears each through its
     * SharedPreferences editor with a synchronous commit, waits one second, and then deletes the
     * files themselves. Names are passed to getSharedPreferences without the .xml suffix, matching
     * how the framework names those files.
     */
    private void clearSharedPreferences(Context ctx)
    {

        File sharedPreferenceFileDirectory = new File(ctx.getFilesDir().getParent() + "/shared_prefs/");
        String[] sharedPreferenceFilesList = sharedPreferenceFileDirectory.list();

        for(int i = 0; i < sharedPreferenceFilesList.length; i++)
        {
            String nameMinusXml = sharedPreferenceFilesList[i].replace(".xml", "");
            ctx.getSharedPreferences(nameMinusXml, MODE_PRIVATE).edit().clear().commit();
        }
        try {
            // sleep for 1 sec to give pending preference writes time to finish
            Thread.sleep(1 * 1000);
        } catch (InterruptedException e) {
        }

        for(int i = 0; i < sharedPreferenceFilesList.length; i++) {
            File f = new File(sharedPreferenceFileDirectory, sharedPreferenceFilesList[i]);
            f.delete();
        }
    }

    /**
     * The wipe, the containee shutdown and the process kill run 100 ms later on a Timer background
     * thread, after ddpslWipeContainer has asked the activities to finish. Killing the own process
     * ends all threads, including this timer.
     */
    private void startWipeTimer() {
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                wipeContainer();
                stopServices();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, 100);
    }

    /**
     * Cancels notifications, finishes every tracked activity, then starts the delayed wipe. The
     * set is first copied into a list so that finishing activities cannot change the collection
     * being iterated. A ConcurrentModificationException during the copy is logged, and the wipe
     * timer starts in any case.
     */
    private void ddpslWipeContainer() {

        /**
         * Just cancel all the message notifications
         */
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();

        Iterator<Activity> i = runningAct.iterator();
        ArrayList<Activity> activities = new ArrayList<Activity>();

        try {
            while(i.hasNext()){
                Activity act = i.next();
                activities.add(act);
            }

            for (Activity activity : activities) {
                activity.finish();
            }
        } catch (ConcurrentModificationException e) {
            Log.v(TAG, "Still getting ConcurrentModificationException");
        }
        startWipeTimer();
    }
    
    /**
     * Finishes activities from a copy of runningAct, sends EXIT_SERVICE_BROADCAST, and sets the
     * device-locked status. Clearing servicesStarted means the next keys-available event runs the
     * containees' onCreate again.
     */
    private void finishAllActivitiesAndServices() {

        if (runningAct != null) {
            // we need a copy of the concurrent list to avoid ConcurrentModificationException
            ArrayList<Activity> copy = new ArrayList<Activity>(runningAct);
            for (Activity activity : copy) {
                activity.finish();
            }
        }
        sendBroadcast(new Intent(EXIT_SERVICE_BROADCAST));
        servicesStarted = false;
        mAppState.setAppStatus(SLAppState.SLAppStatus.APP_STATE_DEVICE_LOCKED);

    }

    /**
     * The exit is posted to the main looper with KILL_PROCESS_DELAY_MILLIS, so it runs after the
     * caller's current main-thread work has returned.
     */
    private void  finishProcess(){

        Handler mainHandler = new
                Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
               Log.d(TAG,"Killing process");
                System.exit(0);
            }
        };
        mainHandler.postDelayed(myRunnable,KILL_PROCESS_DELAY_MILLIS);
    }

    /**
     * Clears every provisioning and lock status flag, then marks the app uninitialised, before
     * removing stored data. Preferences, the named databases, keys, temporary media, the cache
     * directory and the file manager's root path are deleted, and both settings managers are
     * reset. deleteQuietly ignores missing paths and errors, so a partly present container still
     * gets wiped.
     */
    private void wipeContainer() {
        // reset all the provisioning-related settings
        mAppState.resetAppStatus(SLAppState.SLAppStatus.APP_STATE_DDP_HAS_SETTINGS);
        mAppState.resetAppStatus(SLAppState.SLAppStatus.APP_STATE_ADMIN_LOCKED);
        mAppState.resetAppStatus(SLAppState.SLAppStatus.APP_STATE_APP_INITIALIZED);
        mAppState.resetAppStatus(SLAppState.SLAppStatus.APP_STATE_POLICY_PENDING);
        mAppState.resetAppStatus(SLAppState.SLAppStatus.APP_STATE_DDP_HAS_AUTHENTICATED);
        mAppState.resetAppStatus(SLAppState.SLAppStatus.APP_STATE_DDP_HAS_SETTINGS_PERSISTED);
        mAppState.resetAppStatus(SLAppState.SLAppStatus.APP_STATE_DEVICE_LOCKED);
        mAppState.resetAppStatus(SLAppState.SLAppStatus.APP_STATE_KEYS_AVAILABLE);
        mAppState.resetAppStatus(SLAppState.SLAppStatus.APP_STATE_DDP_CHECKED_IN);
        mAppState.resetAppStatus(SLAppState.SLAppStatus.APP_STATE_JAILBROKEN);
        mAppState.resetAppStatus(SLAppState.SLAppStatus.APP_STATE_PIN_NEEDS_CHANGE);
        mAppState.resetAppStatus(SLAppState.SLAppStatus.APP_STATE_PIN_NEEDS_CHANGE_FROM_USER);
        mAppState.resetAppStatus(SLAppState.SLAppStatus.APP_STATE_MANDATORY_PIN_CHANGE);
        mAppState.resetAppStatus(SLAppState.SLAppStatus.APP_STATE_USER_LOCKED_PAUSE);
        // Uninitialised is the only status set rather than reset, so after the restart
        // presentPinCode and the lock logic treat the app as never provisioned.
        mAppState.setAppStatus(SLAppState.SLAppStatus.APP_STATE_UNINITIALIZED);
        mAppState.resetAppStatus(SLAppState.SLAppStatus.APP_STATE_ADMIN_WIPED);
        clearSharedPreferences(mContext);

        // delete database
        deleteDatabase("SlSettings.db");
        deleteDatabase("SLDragDrop.db");
        deleteDatabase("SLBookmarks.db");
        deleteDatabase("SLBrowserDownloads.db");
        deleteDatabase("SLBrowserHistory.db");

        // delete keys
        SLSecurityMgrInternal.getInstance().resetKeys();

        // delete temporary media files
        SLFileMgr.getInstance().cleanTempMediaFiles();

        // delete SL cache directory
        FileUtils.deleteQuietly(getCacheDir());

        //Remove SDCard related files and policy
        FileUtils.deleteQuietly(new File(SLFileMgr.getInstance().getRootPath()));

        SLSettingsMgr.reset();
        SLSettingsMgrInternal.reset();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs on every configuration change in the same builds as init, replacing the locale with
        // English while keeping the other settings copied from the current configuration.
        if(!SLConstants.IS_QA && !SLConstants.SLDebug) {
            // force a locale only for release apps
            Configuration config = new Configuration(getResources().getConfiguration());
            config.locale = Locale.ENGLISH;
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onStatusChanged(SLAppState.SLAppStatus status, Message msg) {
    }
}
