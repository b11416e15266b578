/*
 * Keeps the app's lifecycle flags (locked, keys available, authenticated and so on) as integers in
 * the "SLConfigData" shared preferences, with each flag keyed by its enum constant name, and fans
 * out every change to listeners. One shared instance holds two registries: listener objects and
 * Android Handlers. setAppStatus and resetAppStatus write a flag and then notify both registries.
 * sendAppEvent broadcasts an event intent, maps some events onto flag writes, and then calls the
 * listeners and posts to the handlers. Static helpers also report network connectivity and check
 * whether the device is rooted.
 */
package com.selnenia.ddpsl.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.selnenia.ddgmobilesdk.DdgMobilePolicy;
import com.selnenia.ddgmobilesdk.SDKSecurityHelper;
import com.selnenia.ddpsl.SecureLifecycleApp;
import com.selnenia.ddpsl.defaulthandler.DefaultPolicySettings;
import com.selnenia.ddpsl.security.SLSecurityMgrInternal;
import com.selnenia.ddpsl.settings.activity.SLPolicyViolation;
import com.selnenia.ddpsl.utility.PrefUtils;

import java.util.ArrayList;
import java.util.Map;

public class SLAppState {

    private static String TAG = SLAppState.class.getSimpleName();

    /**
     * Each constant's name is its preference key, and its ordinal is sent as Message.what to
     * handlers, so renaming a constant orphans stored values and reordering changes the codes
     * handlers receive.
     */
    public enum SLAppStatus {
        APP_STATE_UNINITIALIZED, // app initialized state
        APP_STATE_APP_INITIALIZED, // app started successfully (version check is valid and user has
        // logged in)
        APP_STATE_ADMIN_LOCKED, // not allowed to run
        APP_STATUS_USER_LOCKED, // not allowed to run
        APP_STATE_DEVICE_LOCKED, // running, but encrypted
        APP_STATE_KEYS_AVAILABLE, // device has been unlocked all keys are available
        APP_STATE_DDP_HAS_AUTHENTICATED, // DDP server has returned successful authentication
        // response
        APP_STATE_DDP_HAS_SETTINGS, // DDP server has returned the settings
        APP_STATE_DDP_HAS_SETTINGS_PERSISTED, // DDP server's settings have been persisted to the AES
        // container
        APP_STATE_DDP_CHECKED_IN, // whether app has checked in with DDP server
        APP_STATE_POLICY_PENDING, // there is a pending policy change
        APP_STATE_JAILBROKEN, // device is rooted
        APP_STATE_ADMIN_WIPED,
        APP_STATE_PIN_NEEDS_CHANGE,
        APP_STATE_MANDATORY_PIN_CHANGE,
        APP_STATE_USER_LOCKED_PAUSE,
        APP_STATE_PIN_NEEDS_CHANGE_FROM_USER
    }

    /**
     * Ordinals are sent as Message.what, and the constant itself travels as a Serializable intent
     * extra, so reordering or renaming affects receivers.
     */
    public enum SLAppEvent {
        APP_EVENT_DEVICE_LOCK, // when the device screen lock
        APP_EVENT_DEVICE_UNLOCK, // when the device screen unlocks
        APP_EVENT_ADMIN_LOCK, // when there is an admin lock
        APP_EVENT_USER_LOCK, // when there is a user lock
        APP_EVENT_USER_UNLOCK, // when there is user unlock
        APP_EVENT_ADMIN_UNLOCK, // when the admin unlocks.
        APP_EVENT_KEYS_AVAILABLE, // when there are keys available. app startup,
        // successful authentication
        APP_EVENT_KEYS_UNAVAILABLE, // keys are blown away for some reason (e.g. app reset)
        APP_EVENT_INCORRECT_PIN, // when the user enters an incorrect pin intermittently
        APP_EVENT_MEMORY_LOW, // when system memory is running low
        APP_EVENT_JAILBROKEN, // when we detect the device is running an illegal OS
        APP_EVENT_DDP_AUTHENTICATE, // when we are authenticating with ddp
        APP_EVENT_WIPE_CONTAINER, // terminates the SLApplication
        APP_EVENT_EXIT_DDPSL, // exit app and close certificate/ user container
        APP_EVENT_CHANGE_PIN, // change pin
        APP_EVENT_SHUTDOWN,
        APP_EVENT_POLICY_CHANGE, // Policy has changed
        APP_EVENT_USER_CHANGE_PIN_CANCEL, // user change PIN cancels
        APP_EVENT_USER_INACTIVITY_TIMEOUT_CHANGE, // User Inactivity timeout policy changed
        APP_EVENT_CHANGE_PIN_FROM_USER
    }

    public static final String ACTION_APP_STATE = "ddpsl.intent.action.APP_STATE";  // broadcast action
    public static final String ACTION_APP_STATE_PERMISSION = "ddpsl.intent.action.APP_STATE.PERMISSION";
    /**
     * Status and event ordinals overlap, so handlers must read arg1 to tell them apart: what 0
     * with arg1 0 is APP_STATE_UNINITIALIZED, while what 0 with arg1 1 is APP_EVENT_DEVICE_LOCK.
     */
    public static final int MSG_TYPE_APP_STATUS = 0;
    public static final int MSG_TYPE_APP_EVENT = 1;
    public static final String EXTRA_EVENT = "event";
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Static and shared by every caller; the constructor overwrites it, and reset() clears it so
     * the next getContext() falls back to the application context.
     */
    static Context mContext;

    private static SLAppState _instance = null;

    /**
     * Guarded by synchronizing on the list itself; notification works on an array copy, so a
     * callback can register or unregister without disturbing the loop in progress.
     */
    final ArrayList<OnAppStateChangeListener> mCallbacks = new ArrayList<OnAppStateChangeListener>();

    final ArrayList<Handler> mAppStateHandlers = new ArrayList<Handler>();

    public static Context getContext() {
        // Lazily refills the context after reset() or when none was supplied.
        if (null == mContext) {
            mContext = SecureLifecycleApp.getAppContext();
        }

        return mContext;
    }

    protected SLAppState(Context context) {
        // A null context falls back to the application-wide context.
        if (context != null) {
            mContext = context;
        } else {
            mContext = SecureLifecycleApp.getAppContext();
        }
    }

    /**
     * Only the first call builds the instance; a context passed to later calls is ignored.
     */
    public static SLAppState getInstance(Context context) {
        if (_instance == null) {
            _instance = new SLAppState(context);
        }
        return _instance;
    }

    public static SLAppState getInstance() {
        return getInstance(null);
    }

    public static void reset()
    {
        // Dropping the instance also drops its registered listeners and handlers, and the stored
        // preference flags stay as they are.
        if (_instance != null) {
            _instance = null;
            mContext = null;
        }
    }

    /**
     * Checks if the phone is connected to any network.
     *
     * @return true if the device is online, false otherwise
     */
    public static boolean isOnline() {
        if (getContext() != null) {
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                // The active network is checked first; if it is absent or down, every known
                // network is scanned, and any one that is connected or connecting counts as
                // online.
                NetworkInfo activeNet = cm.getActiveNetworkInfo();
                if (null != activeNet && activeNet.isConnectedOrConnecting()) {
                    return true;
                }
                NetworkInfo[] networkInfo = cm.getAllNetworkInfo();
                for (int i = 0; i < networkInfo.length; i++) {
                    NetworkInfo net = networkInfo[i];
                    if (null != net && net.isConnectedOrConnecting()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Checks if the phone is connected to data network.
     *
     * @return true if the data network is connected, false otherwise
     */
    public static boolean isOnData() {
        if (getContext() != null) {
            ConnectivityManager connec = (ConnectivityManager) getContext().getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            if (connec != null) {
                // Only the mobile network type is examined, and "connecting" does not count,
                // unlike isOnline.
                NetworkInfo dataNetInfo = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (null != dataNetInfo) {
                    return dataNetInfo.isConnected();
                }
            }
        }

        return false;
    }

    /**
     * Checks if the phone is connected to Wi-Fi
     *
     * @return true if Wi-Fi is connected, false otherwise
     */
    public static boolean isOnWifi() {
        if (getContext() != null) {
            ConnectivityManager connec = (ConnectivityManager) getContext().getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            if (connec != null) {
                NetworkInfo networkInfo = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (null != networkInfo) {
                    return networkInfo.isConnected();
                }
            }
        }

        return false;
    }

    public void setAppStatus(SLAppStatus state) {
        setAppStatus(state, null, 1);
    }

    public synchronized void setAppStatus(SLAppStatus state, Message message) {
        setAppStatus(state, message, 1);
    }

    /**
     * commit() writes synchronously before listeners run, so a listener that calls checkAppStatus
     * already sees the new value; stateValue defaults to 1 in the shorter overloads.
     */
    public synchronized void setAppStatus(SLAppStatus state, Message message, int stateValue) {
        Editor editor = PrefUtils.getSharedPreferences(getContext(), "SLConfigData").edit();
        editor.putInt(state.toString(), stateValue).commit();
        notifyListeners(state, message);
    }

    /**
     * Listeners get the status and message, whereas handlers get only the ordinal, with arg1 =
     * MSG_TYPE_APP_STATUS; the message is not forwarded to them.
     */
    private void notifyListeners(SLAppStatus state, Message message) {
        OnAppStateChangeListener[] callbacks;
        synchronized (mCallbacks) {
            callbacks = new OnAppStateChangeListener[mCallbacks.size()];
            mCallbacks.toArray(callbacks);
        }

        for (OnAppStateChangeListener cb : callbacks) {
            cb.onStatusChanged(state, message);
        }

        Handler[] handlers;
        synchronized (mAppStateHandlers) {
            handlers = new Handler[mAppStateHandlers.size()];
            mAppStateHandlers.toArray(handlers);
        }

        for (Handler handler : handlers) {
            // A new Message is built for each handler because a Message can be queued to only one
            // handler at a time.
            Message m = new Message();
            m.what = state.ordinal();
            m.arg1 = MSG_TYPE_APP_STATUS;
            handler.sendMessage(m);
        }
    }

    public boolean checkAppStatus(SLAppStatus state) {
        // Keys-available is answered from the SDK master key, not from preferences, so its stored
        // flag is ignored here.
        if (state == SLAppStatus.APP_STATE_KEYS_AVAILABLE) {
            if (SDKSecurityHelper.getMasterKeyString() == null) {
                return false;
            }

            return true;
        }

        // A missing key reads as -1 and a reset flag reads as 0, and both give false; any positive
        // value gives true.
        return !(PrefUtils.getSharedPreferences(getContext(), "SLConfigData")
                .getInt(state.toString(), -1) <= 0);
    }

    /**
     * Returns the raw value: -1 means never set, 0 means reset, and 1 is the usual set value.
     */
    public int getAppStatus(SLAppStatus state) {
        return PrefUtils.getSharedPreferences(getContext(), "SLConfigData").getInt(state.toString(), -1);
    }

    public ArrayList<SLAppStatus> getAppStatus() {
        ArrayList<SLAppStatus> states = new ArrayList<SLAppStatus>();
        Map<String, ?> list = PrefUtils.getSharedPreferences(getContext(), "SLConfigData")
                .getAll();

        for (Map.Entry<String, ?> entry : list.entrySet()) {
            try {
                // Only values whose text is "1" are listed, so a flag stored with another positive
                // stateValue is skipped even though checkAppStatus treats it as set.
                if (entry.getValue().toString().equalsIgnoreCase("1")) {
                    states.add(SLAppStatus.valueOf(entry.getKey()));
                }
            } catch (Exception e) {
                Log.e(TAG, "Except SLAppState key = " + entry.getKey());
            }

        }

        return states;
    }

    public synchronized void resetAppStatus(SLAppStatus state) {
        if (state == SLAppStatus.APP_STATE_DEVICE_LOCKED) {
            Log.d(TAG, "Resetting Device Locked");
        }

        Editor editor = PrefUtils.getSharedPreferences(getContext(), "SLConfigData").edit();
        // Writes 0 instead of removing the key, so getAppStatus(state) then returns 0 rather than
        // -1.
        editor.putInt(state.toString(), 0).commit();
        notifyListeners(state, null);
    }

    public void sendAppEvent(SLAppEvent event) {
        sendAppEvent(event, null);
    }

    public void sendAppEvent(SLAppEvent event, Message message) {
        Intent intent = new Intent(ACTION_APP_STATE);
        intent.putExtra(EXTRA_EVENT, event);
        intent.putExtra(EXTRA_MESSAGE, message);
        // Only receivers holding ACTION_APP_STATE_PERMISSION get the broadcast; a null message is
        // allowed as the extra.
        getContext().sendBroadcast(intent, SLAppState.ACTION_APP_STATE_PERMISSION);

        // The listener snapshot is taken before the flag writes below, and those writes notify
        // listeners through onStatusChanged, so listeners see the status change before the
        // matching onAppEvent.
        OnAppStateChangeListener[] callbacks;
        synchronized (mCallbacks) {
            callbacks = new OnAppStateChangeListener[mCallbacks.size()];
            mCallbacks.toArray(callbacks);
        }

        // track prefs
        switch (event) {
            case APP_EVENT_ADMIN_LOCK:
                setAppStatus(SLAppStatus.APP_STATE_ADMIN_LOCKED);
                break;
            case APP_EVENT_ADMIN_UNLOCK:
                resetAppStatus(SLAppStatus.APP_STATE_ADMIN_LOCKED);
                break;
            case APP_EVENT_USER_LOCK:
                setAppStatus(SLAppStatus.APP_STATUS_USER_LOCKED);
                break;
            case APP_EVENT_USER_UNLOCK:
                resetAppStatus(SLAppStatus.APP_STATUS_USER_LOCKED);
                break;
            case APP_EVENT_DEVICE_LOCK:
                setAppStatus(SLAppStatus.APP_STATE_DEVICE_LOCKED);
                break;
            case APP_EVENT_DEVICE_UNLOCK:
                resetAppStatus(SLAppStatus.APP_STATE_DEVICE_LOCKED);
                // A device unlock also clears the application's force-closed flag.
                SecureLifecycleApp.isAppForceClosed = false;
                break;
            case APP_EVENT_KEYS_AVAILABLE:
                // Default policies are written before keys-available is flagged, so status
                // listeners run after the defaults exist.
                DefaultPolicySettings.getInstance().writeDefaultPolicies();
                setAppStatus(SLAppStatus.APP_STATE_KEYS_AVAILABLE);
                break;
            case APP_EVENT_KEYS_UNAVAILABLE:
                resetAppStatus(SLAppStatus.APP_STATE_KEYS_AVAILABLE);
                break;
            case APP_EVENT_DDP_AUTHENTICATE:
                setAppStatus(SLAppStatus.APP_STATE_DDP_HAS_AUTHENTICATED);
                break;
            case APP_EVENT_CHANGE_PIN:
                setAppStatus(SLAppStatus.APP_STATE_PIN_NEEDS_CHANGE);
                break;
            case APP_EVENT_CHANGE_PIN_FROM_USER:
                setAppStatus(SLAppStatus.APP_STATE_PIN_NEEDS_CHANGE_FROM_USER);
                break;
            default:
                break;
        }

        // Lock and unlock events get their specific callback and then onAppEvent as well; every
        // other event reaches listeners only through onAppEvent.
        for (OnAppStateChangeListener cb : callbacks) {
            switch (event) {
                case APP_EVENT_ADMIN_LOCK:
                    cb.onAdminLocked(message);
                    break;
                case APP_EVENT_ADMIN_UNLOCK:
                    cb.onAdminUnlocked(message);
                    break;
                case APP_EVENT_DEVICE_LOCK:
                    cb.onDeviceLocked(message);
                    break;
                case APP_EVENT_DEVICE_UNLOCK:
                    cb.onDeviceUnlocked(message);
                    break;
                case APP_EVENT_USER_LOCK:
                    cb.onUserLocked(message);
                    break;
                case APP_EVENT_USER_UNLOCK:
                    cb.onUserUnlocked(message);
                    break;
                default:
                    break;
            }

            cb.onAppEvent(event, message);
        }

        Handler[] handlers;
        synchronized (mAppStateHandlers) {
            handlers = new Handler[mAppStateHandlers.size()];
            mAppStateHandlers.toArray(handlers);
        }

        for (Handler handler : handlers) {
            Message m = new Message();
            m.what = event.ordinal();
            m.arg1 = MSG_TYPE_APP_EVENT;
            handler.sendMessage(m);
        }
    }

    /**
     * Bound to the main looper, so delayed events are delivered through sendAppEvent on the main
     * thread, whatever thread scheduled them.
     */
    Handler sendAppEventHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            SLAppEvent event = (SLAppEvent) msg.obj;
            sendAppEvent(event);
        }
    };

    /**
     * The event rides in msg.obj and is dispatched without a message after timeDelay milliseconds.
     */
    public void sendAppEventDelayed(SLAppEvent appEvent, long timeDelay) {
        Message m = Message.obtain();
        m.obj = appEvent;
        sendAppEventHandler.sendMessageDelayed(m, timeDelay);
    }

    public boolean isAppInitialized() {
        // Reads the static context field directly, so after reset() this receives null until
        // getContext() or a new instance repopulates it.
        SLSecurityMgrInternal secMgr = SLSecurityMgrInternal.getInstance(SLAppState.mContext);
        return secMgr.hasInitializedApp();
    }

    public boolean isSyncAccountSetup() {
        return false;
    }

    /**
     * Adding the same listener twice has no effect, so each listener is called once per
     * notification.
     */
    public void registerAppStateChangeListener(OnAppStateChangeListener cb) {
        synchronized (mCallbacks) {
            if (!mCallbacks.contains(cb)) {
                mCallbacks.add(cb);
            }
        }
    }

    /**
     * Removing a listener that is not registered is a no-op.
     */
    public void unregisterAppStateChangeListener(OnAppStateChangeListener cb) {
        synchronized (mCallbacks) {
            mCallbacks.remove(cb);
        }
    }

    public void registerAppStateChangeHandler(Handler handler) {
        synchronized (mAppStateHandlers) {
            if (!mAppStateHandlers.contains(handler)) {
                mAppStateHandlers.add(handler);
            }
        }
    }

    public void unregisterAppStateChangeHandler(Handler handler) {
        synchronized (mAppStateHandlers) {
            mAppStateHandlers.remove(handler);
        }
    }

    /**
     * sendAppEvent in this class never calls onMemoryLow; APP_EVENT_MEMORY_LOW reaches listeners
     * only through onAppEvent.
     */
    public interface OnAppStateChangeListener {
        public void onStatusChanged(SLAppStatus status, Message message);

        public void onAppEvent(SLAppEvent eventName, Message message);

        // secondary events
        public void onMemoryLow(Message message);

        public void onAdminLocked(Message message);

        public void onDeviceLocked(Message message);

        public void onAdminUnlocked(Message message);

        public void onDeviceUnlocked(Message message);

        public void onUserLocked(Message message);

        public void onUserUnlocked(Message message);
    }

    /**
     * Lists only flags stored as exactly 1, reading them through the shared instance instead of
     * this, and prints each constant's own name, one per line.
     */
    public String dumpStates() {
        ArrayList<SLAppStatus> states = getInstance().getAppStatus();
        String state;
        StringBuilder sb = new StringBuilder();

        Log.i(TAG, "-----------------------");
        for (SLAppStatus stateEnum : states) {
            state = "";
            if (stateEnum.equals(SLAppStatus.APP_STATE_UNINITIALIZED)) {
                state = "APP_STATE_UNINITIALIZED";
            } else if (stateEnum.equals(SLAppStatus.APP_STATE_APP_INITIALIZED)) {
                state = "APP_STATE_APP_INITIALIZED";
            } else if (stateEnum.equals(SLAppStatus.APP_STATE_ADMIN_LOCKED)) {
                state = "APP_STATE_ADMIN_LOCKED";
            } else if (stateEnum.equals(SLAppStatus.APP_STATUS_USER_LOCKED)) {
                state = "APP_STATUS_USER_LOCKED";
            } else if (stateEnum.equals(SLAppStatus.APP_STATE_DEVICE_LOCKED)) {
                state = "APP_STATE_DEVICE_LOCKED";
            } else if (stateEnum.equals(SLAppStatus.APP_STATE_KEYS_AVAILABLE)) {
                state = "APP_STATE_KEYS_AVAILABLE";
            } else if (stateEnum.equals(SLAppStatus.APP_STATE_DDP_HAS_AUTHENTICATED)) {
                state = "APP_STATE_DDP_HAS_AUTHENTICATED";
            } else if (stateEnum.equals(SLAppStatus.APP_STATE_DDP_HAS_SETTINGS)) {
                state = "APP_STATE_DDP_HAS_SETTINGS";
            } else if (stateEnum.equals(SLAppStatus.APP_STATE_DDP_HAS_SETTINGS_PERSISTED)) {
                state = "APP_STATE_DDP_HAS_SETTINGS_PERSISTED";
            } else if (stateEnum.equals(SLAppStatus.APP_STATE_DDP_CHECKED_IN)) {
                state = "APP_STATE_DDP_CHECKED_IN";
            } else if (stateEnum.equals(SLAppStatus.APP_STATE_POLICY_PENDING)) {
                state = "APP_STATE_POLICY_PENDING";
            } else if (stateEnum.equals(SLAppStatus.APP_STATE_JAILBROKEN)) {
                state = "APP_STATE_JAILBROKEN";
            } else if (stateEnum.equals(SLAppStatus.APP_STATE_ADMIN_WIPED)) {
                state = "APP_STATE_ADMIN_WIPED";
            } else if (stateEnum.equals(SLAppStatus.APP_STATE_PIN_NEEDS_CHANGE)) {
                state = "APP_STATE_PIN_NEEDS_CHANGE";
            } else if (stateEnum.equals(SLAppStatus.APP_STATE_MANDATORY_PIN_CHANGE)) {
                state = "APP_STATE_MANDATORY_PIN_CHANGE";
            } else if (stateEnum.equals(SLAppStatus.APP_STATE_PIN_NEEDS_CHANGE_FROM_USER)) {
                state = "APP_STATE_PIN_NEEDS_CHANGE_FROM_USER";
            } else if (stateEnum.equals(SLAppStatus.APP_STATE_USER_LOCKED_PAUSE)) {
                state = "APP_STATE_USER_LOCKED_PAUSE";
            }
            sb.append(String.format("STATE: %s\n", state));
            Log.i(TAG, "STATE: " + state);
        }
        Log.i(TAG, "-----------------------");

        return sb.toString();
    }

    public boolean detectJailbreak() {
        // Acts only when policy forbids a non-genuine OS and the SDK reports the device as rooted;
        // in that case it opens SLPolicyViolation with launch_type 1 and returns true.
        if (!DdgMobilePolicy.getNonGenuineOsAllowed() && SDKSecurityHelper.isDeviceRooted()) {
            Intent intent = new Intent(mContext, SLPolicyViolation.class);
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("launch_type", 1);
            mContext.startActivity(intent);
            return true;
        }
        return false;
    }

}
