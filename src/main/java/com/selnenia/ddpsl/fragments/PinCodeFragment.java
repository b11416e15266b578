/*
 * Shows a full-screen numeric PIN pad dialog that can create a new PIN (enter, then confirm),
 * check the current PIN to unlock the app, or check the current PIN before a user or remote PIN
 * change. Each digit tap updates mPinText through setPinText. That refreshes the indicator dots
 * and, once the length reaches mPinCodeLength, posts a delayed message that either switches to the
 * confirm step or calls processPin. A confirmed new PIN goes to a background task that generates
 * or resets keys, then marks the app initialized and unlocked. A correct existing PIN sends
 * keys-available and unlock events. Wrong PINs are counted in a static counter, and reaching the
 * policy threshold starts a wipe or a timed lock whose end time is saved across pause and resume.
 */
package com.selnenia.ddpsl.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenia.ddgmobilesdk.AWAuthHelper;
import com.selnenia.ddgmobilesdk.DdgMobilePolicy;
import com.selnenia.ddgmobilesdk.SdkSession;
import com.selnenia.ddgmobilesdk.SecurityMgr;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.SecureLifecycleApp;
import com.selnenia.ddpsl.app.Dg25UpgradeHandler;
import com.selnenia.ddpsl.app.FingerprintCallback;
import com.selnenia.ddpsl.app.FingerprintManager;
import com.selnenia.ddpsl.app.SLAppLauncherExt;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.app.SLAppState.SLAppEvent;
import com.selnenia.ddpsl.app.SLAppState.SLAppStatus;
import com.selnenia.ddpsl.app.SLConstants;
import com.selnenia.ddpsl.app.SecureLifecycleActivity;
import com.selnenia.ddpsl.controls.CMAlertDialogFragment;
import com.selnenia.ddpsl.debug.SLLog;
import com.selnenia.ddpsl.net.SLAuthenticator;
import com.selnenia.ddpsl.security.SLSecurityMgrInternal;
import com.selnenia.ddpsl.settings.SLSharedPreferences;
import com.selnenia.ddpsl.settings.activity.SLPolicyUpdate;
import com.selnenia.ddpsl.settings.activity.SLPolicyViolation;
import com.selnenia.ddpsl.utility.FontHelper;
import com.selnenia.ddpsl.utility.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Fragment that displays digital number pad.
 */
public class PinCodeFragment extends SecureLifecycleDialogFragment implements SLAppState.OnAppStateChangeListener {

    /**
     * The change types are bit flags combined in mPinChangeType and tested with
     * isPinChangeOptionTypeEnabled. For example, USER_CHANGE | CURRENT_PIN_FOR_CHANGE (0x05) means
     * a user-started change that first asks for the current PIN.
     */
    public static final char PIN_CHANGE_TYPE_UNINITIALIZED = 0x00;
    public static final char PIN_CHANGE_TYPE_USER_CHANGE = 0x01;
    public static final char PIN_CHANGE_TYPE_REMOTE_CHANGE = 0x02;
    public static final char PIN_CHANGE_TYPE_CURRENT_PIN_FOR_CHANGE = 0x04;

    private static final String PIN_CODE_DIALOG = PinCodeFragment.class.getSimpleName() + "Dialog";
    private static final String DIALOG_ALERT_TAG = PIN_CODE_DIALOG + "Alert";

    /**
     * Bundle keys that let a recreated fragment resume on the same entry or confirm step with the
     * same first-entered PIN to compare against.
     */
    private static final String SAVED_NEW_PIN_SCREEN = "isNewPinScreen";

    private static final String SAVED_LOCAL_PASSWORD = "localPassword";
    
    /**
     * Holds the absolute wall-clock time in milliseconds at which the wait lock ends.
     * saveWaitLockState writes it and checkForWaitLock reads it.
     */
    private static final String PREF_PAUSE_TIME = "pref_pause_time";
    
    /**
     * Boolean preference that must be true for showFingerPrintScan to start a biometric prompt; it
     * defaults to false when never saved.
     */
    private static final String PREF_FINGERPRINT_SETTING = "fingerprint_setting";

    private static final String TAG = "PinCodeFragment";

    /**
     * Created lazily by getSLSharedPref and, being static, shared by every instance of the
     * fragment.
     */
    private static SLSharedPreferences sSharedPref;

    private TextView mTitle;
    private TextView mMessage;
    private ArrayList<ImageView> mPinDigits;
    private TextView mCancelView;
    private TextView mDeleteView;
    /**
     * Created by enableWaitLock. Each tick updates mMillisUntilFinished, so onPause can turn the
     * remaining time into a saved end time.
     */
    private CountDownTimer mCountDownTimer;
    private long mMillisUntilFinished;

    public static PinCodeFragment newInstance() {
        return new PinCodeFragment();
    }

    /**
     * A flag counts as enabled only when all of its bits are set in mPinChangeType. Because x & 0
     * is always 0, testing UNINITIALIZED always returns true.
     */
    private boolean isPinChangeOptionTypeEnabled(char PinChangeOptionType) {
        return (mPinChangeType & PinChangeOptionType) == PinChangeOptionType;
    }

    /**
     * Digits typed so far. It starts empty and never becomes null, because setPinText ignores
     * null.
     */
    private String mPinText = "";
    /**
     * First entry of a new PIN, kept by switchToConfirmPin so processPin can compare the
     * confirmation against it.
     */
    private String mLocalPassword;
    /**
     * True while the first copy of a new PIN is being typed. It is false on the confirm step and
     * on every verify screen.
     */
    private boolean isNewPinScreen = true;
    /**
     * Replaced in CreateView by the saved or policy length; the indicator order and completion
     * checks depend on it.
     */
    private int mPinCodeLength = 4;
    /**
     * True when the screen collects a new PIN rather than checking an existing one.
     */
    private boolean isSetupPin = false;

    /**
     * Static, so a value set through setPinChangeType before the fragment builds its view is seen
     * by it. It stays set until a cancel or a successful user change resets it to UNINITIALIZED.
     */
    private static int mPinChangeType = PIN_CHANGE_TYPE_UNINITIALIZED;
    private BroadcastReceiver mAppStateReceiver;

    // wipe related
    private static int failedAttempts = 0;
    /**
     * Refreshed from policy on each failed attempt in checkForFailAttempts; this initial value is
     * only a placeholder until then.
     */
    private DdgMobilePolicy.LoginFailureAction failedAction = DdgMobilePolicy.LoginFailureAction.WIPE;
    /**
     * Five when the policy action is the five-minute time-out, otherwise one; used for the lock
     * length and for the warning text.
     */
    private int timeOutMinutes = 1;

    private boolean mFingerprintUserAccess = false;

    private Resources mRes;

    /**
     * Built on first use with the application context, so it works whether or not the fragment is
     * attached to an activity.
     */
    private static SLSharedPreferences getSLSharedPref() {
        if (sSharedPref == null) {
            sSharedPref = new SLSharedPreferences(SecureLifecycleApp.getAppContext(), "SLConfigData",
                    Context.MODE_PRIVATE);
        }
        return sSharedPref;
    }
    /**
     * Sets the dialog style and restores the saved pin entry state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only when none of the debug, QA and production-server flags is set, this looks up the
        // static appConfigInit(Context) method by reflection and calls it with the activity.
        // invoke(null, ...) needs the method to be static. Any lookup or call failure is logged
        // and creation carries on.
        if(!SLConstants.SLDebug && !SLConstants.IS_QA && !SLConstants.ProdServer) {
            try {
                Class<?> cl = Class.forName("com.selnenia.ddpsl.activities.SplashActivity");

                Method m = cl.getMethod("appConfigInit", Context.class);
                m.invoke(null, getActivity());

            } catch (NoSuchMethodException e) {
                Log.e(TAG, e.getMessage());
                Log.d(TAG, "Exception caught : ", e);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, e.getMessage());
                Log.d(TAG, "Exception caught : ", e);
            } catch (InvocationTargetException e) {
                Log.e(TAG, e.getMessage());
                Log.d(TAG, "Exception caught : ", e);
            } catch (IllegalAccessException e) {
                Log.e(TAG, e.getMessage());
                Log.d(TAG, "Exception caught : ", e);
            }
        }
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        // Restores the entry or confirm step and the first-entered PIN after the fragment is
        // recreated, for example after process death.
        if (savedInstanceState != null) {
            isNewPinScreen = savedInstanceState.getBoolean(SAVED_NEW_PIN_SCREEN);
            mLocalPassword = savedInstanceState.getString(SAVED_LOCAL_PASSWORD);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SAVED_NEW_PIN_SCREEN, isNewPinScreen);
        outState.putString(SAVED_LOCAL_PASSWORD, mLocalPassword);
    }

    /**
     * At least one app state has changed, we check the event to see if we need to process it
     *
     * @param event the application event
     * @param msg   the message code associated with the event
     */
    @Override
    public void onAppEvent(SLAppEvent event, Message msg) {
        // Only the device-unlock event matters here: it closes this fragment through the hosting
        // activity. This is reached both as a state listener and from the broadcast receiver
        // registered in onStart.
        if (event == SLAppEvent.APP_EVENT_DEVICE_UNLOCK) {
            mSecureLifecycleActivity.onFragmentFinish(this);
        }
    }

    /**
     * Remove the listener to stop the state flow
     */
    @Override
    public void onDestroyView() {
        // Pairs with the registration in CreateView, so a destroyed view no longer receives state
        // callbacks.
        mAppState.unregisterAppStateChangeListener(this);
        super.onDestroyView();
    }

    /**
     * Set by onConfigurationChanged so the next onCreateView builds a new view instead of reusing
     * newView.
     */
    boolean mIsOrientationChanged = false;
    private SLAppState mAppState = null;

    /**
     * Inflates the pad into newView, registers for state changes, decides setup versus verify
     * mode, picks the PIN length, collects the indicator views and wires the pad buttons. Every
     * call registers the fragment with mAppState again and replaces mPinDigits.
     */
    private View CreateView(LayoutInflater inflater, ViewGroup container) {

        View rootView = null;	
        // Inflated with no parent, so the same view can later be attached to whichever container
        // onCreateView or onConfigurationChanged supplies.
        newView = inflater.inflate(R.layout.container_pin_code, null);
            mActivity = getActivity();
            mContext = mActivity.getBaseContext();

            mAppState = SLAppState.getInstance(getActivity());
            mAppState.registerAppStateChangeListener(this);

            mRes = getResources();

            mPinsLayout = (LinearLayout) newView.findViewById(R.id.pins_layout);
            mCancelView = (TextView) newView.findViewById(R.id.button_cancel);
            mCancelView.setVisibility(View.INVISIBLE);
            mDeleteView = (TextView) newView.findViewById(R.id.button_delete);
            mDeleteView.setVisibility(View.INVISIBLE);
            mTitle = (TextView) newView.findViewById(R.id.title);
            isSetupPin = false;
            // While the current PIN is being asked for before a change, the screen always starts
            // in verify mode. Otherwise it is setup when the app is not initialized, a PIN change
            // is pending, or the user asked to change the PIN.
            if (!isPinChangeOptionTypeEnabled(PIN_CHANGE_TYPE_CURRENT_PIN_FOR_CHANGE)) {
                isSetupPin = !mAppState.checkAppStatus(SLAppState.SLAppStatus.APP_STATE_APP_INITIALIZED)
                        || mAppState.checkAppStatus(SLAppState.SLAppStatus.APP_STATE_PIN_NEEDS_CHANGE)
                        || mAppState.checkAppStatus(SLAppState.SLAppStatus.APP_STATE_PIN_NEEDS_CHANGE_FROM_USER)
                        || isPinChangeOptionTypeEnabled(PIN_CHANGE_TYPE_USER_CHANGE);
            }
            if (isSetupPin) {
                // Only a user-started change can be cancelled; first-time setup and remote changes
                // keep cancel hidden.
                if (isPinChangeOptionTypeEnabled(PIN_CHANGE_TYPE_USER_CHANGE)) {
                    // the user should be able to cancel the request
                    mCancelView.setVisibility(View.VISIBLE);
                } else if (!isPinChangeOptionTypeEnabled(PIN_CHANGE_TYPE_REMOTE_CHANGE)){
                    mFingerprintUserAccess = true;
                    mCancelView.setVisibility(View.INVISIBLE);
                } else {
                    // a remote change may not be canceled
                    mCancelView.setVisibility(View.INVISIBLE);
                }
                Log.w(TAG, "PinCode is Setup Type");
                mAppState.dumpStates();
            }

            mTitle.setTextColor(mRes.getColor(R.color.pin_title_text));
            mMessage = (TextView) newView.findViewById(R.id.message);
            // check saved shared preference
            mPinCodeLength = getSLSharedPref().getInt("pin_code_changed_value", DdgMobilePolicy.getPinLength());
            // A mandatory change forces the policy length and hides cancel, even for a
            // user-started change.
            if (isSetupPin && mAppState.checkAppStatus(SLAppState.SLAppStatus.APP_STATE_MANDATORY_PIN_CHANGE)) {
                mCancelView.setVisibility(View.INVISIBLE);
                mPinCodeLength = DdgMobilePolicy.getPinLength();
            }
            mPinDigits = new ArrayList<ImageView>();
            ArrayList<Integer> ids = new ArrayList<Integer>();
            // The order of this list decides which indicators show, since setPinDigitVisibility
            // shows the first n entries. With length 4 the list is digit1..digit4 then 5 and 6, so
            // digits 1–4 show. Otherwise digit5 comes first: length 6 shows all six, and length 5
            // shows 5, 1, 2, 3 and 4 and hides 6.
            if (mPinCodeLength == 4) {
                ids.add(R.id.passcode_digit1);
                ids.add(R.id.passcode_digit2);
                ids.add(R.id.passcode_digit3);
                ids.add(R.id.passcode_digit4);
                ids.add(R.id.passcode_digit5);
                ids.add(R.id.passcode_digit6);
            } else {
                ids.add(R.id.passcode_digit5);
                ids.add(R.id.passcode_digit1);
                ids.add(R.id.passcode_digit2);
                ids.add(R.id.passcode_digit3);
                ids.add(R.id.passcode_digit4);
                ids.add(R.id.passcode_digit6);
            }
            // Ids the layout lacks are skipped, so mPinDigits can hold fewer than six views.
            for (int id : ids) {
                ImageView v = (ImageView) newView.findViewById(id);
                if (v != null) {
                    mPinDigits.add(v);
                    v.setOnClickListener(digitClickListener);
                }
            }

            // Making the root clickable with the no-op listener consumes taps on empty areas of
            // the pad, so they do nothing.
            newView.setClickable(true);
            newView.setOnClickListener(digitClickListener);

            // Re-applies the current text so the indicators and delete button match after a
            // rebuild. If the text is already complete, this also posts the delayed processing
            // message.
            setPinText(getPinText());
            setPinDigitVisibility(mPinCodeLength);
            setUpPinCodeType();
            setupPinPad();

        // without a container the dialog content is set to a full screen layout
        if(container == null) {
            RelativeLayout rl = new RelativeLayout(getActivity());
            rl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            getDialog().setContentView(rl);
            getDialog().getWindow().setLayout(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Together with clearing FLAG_FULLSCREEN, this keeps the status bar visible even though
        // the dialog theme is fullscreen.
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
               rootView = newView;
        return  rootView;
    }




    /**
     * Initializes the different UI views, reusing the existing view unless the orientation changed
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Reuses the view built earlier unless an orientation change or a first call requires a
    	// new one.
    	View rootView = newView;

        if (mIsOrientationChanged || newView == null) {
        	mIsOrientationChanged = false;
            newView = null;
        	// Passing a null container makes CreateView also replace the dialog content with a
        	// full-screen layout.
        	newView = CreateView(inflater, null);
        	rootView = newView;
        }
        else
        {
            ViewParent parent1 = newView.getParent();
            ViewParent parent2 = container;
            // A reused view may still be attached to its old parent. Android refuses to add a view
            // that already has a parent, so it is detached first.
            if (parent1 != null && parent1 != parent2) {
                ((ViewGroup) parent1).removeView(newView);
            }
        }

        return rootView;
    }

    /**
     * Rebuilds the layout in case an orientation change occurs
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Set before rebuilding and never cleared here, so the next onCreateView also builds a
        // fresh view.
        mIsOrientationChanged = true;
    	super.onConfigurationChanged(newConfig);
        LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // The current root is emptied and refilled in place. Because CreateView receives this
        // non-null container, it skips replacing the dialog content.
        ViewGroup rl = (ViewGroup) this.getView();
        rl.removeAllViews();
    	View v = CreateView(inflater,rl);
        Log.i(TAG,"NewPincode"+v);
        rl.addView(v);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The pad supplies its own input, so any soft keyboard left open is hidden.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
    }

    /**
     * Sets pin change type
     *
     * @param changeType the change type
     */
    public static void setPinChangeType(char changeType) {
        // Static, so it affects every instance. It must be called before the view is built for
        // CreateView to pick the right mode.
        mPinChangeType = changeType;
    }

    /**
     * Starts listening for the <code>AppState</code> intents
     */
    @Override
    public void onStart() {
        super.onStart();
        // Forwards application-state broadcasts to onAppEvent. It is registered with a permission,
        // so only broadcasts from senders holding that permission are delivered.
        mAppStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SLAppEvent event = (SLAppEvent) intent.getSerializableExtra("event");
                Message msg = (Message) intent.getParcelableExtra("message");
                onAppEvent(event, msg);
            }
        };

        mContext.registerReceiver(mAppStateReceiver, new IntentFilter("ddpsl.intent.action.APP_STATE"),
                "ddpsl.intent.action.APP_STATE.PERMISSION", null);
        // Outside debug builds, FLAG_SECURE keeps the PIN pad out of screenshots and the
        // recent-apps preview.
        if (!SLConstants.SLDebug)
        {
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Stops listening for the <code>AppState</code> intents
     */
    @Override
    public void onStop() {
        super.onStop();

        // mContext is set in CreateView, which runs before onStart, so the receiver is
        // unregistered with the same context it was registered on.
        if (mAppStateReceiver != null)
            mContext.unregisterReceiver(mAppStateReceiver);
    }

    /**
     * Restores a pending wait lock and makes the back key shut the app down
     */
    @Override
    public void onResume() {
        super.onResume();
        // Restarts or ends a wait lock that was running when the fragment was paused.
        checkForWaitLock();
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acts on the key-up event, so one back press triggers once. For a
                // SecureLifecycleActivity host it sends shutdown and finishes the activity;
                // otherwise it returns false so default handling applies.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN) {
                    Activity activity = getActivity();
                    if (activity instanceof SecureLifecycleActivity) {
                        SLAppState.getInstance().sendAppEvent(SLAppEvent.APP_EVENT_SHUTDOWN);
                        activity.finish();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Saves the remaining wait lock time
     */
    @Override
    public void onPause() {
        super.onPause();
        saveWaitLockState();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * No need to display a title bar
     */
    @Override
    public void setupActionBar() {
    }

    /**
     * Switch the pin code pad to a confirm pin code pad with the new given pin code set
     */
    private void switchToConfirmPin() {
        // Shows the confirm prompt. mLocalPassword must be copied before the text is cleared, or
        // the first entry would be lost.
        mTitle.setText(mRes.getString(R.string.new_pin_title));
        mMessage.setText(mRes.getString(R.string.confirm_pin_message));

        mLocalPassword = getPinText();
        setPinText("");
        isNewPinScreen = false;
    }

    /**
     * Processes PIN after delay
     */
    Handler delayLastDigit = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (mPinText != null && mPinText.length() > 0) {
                if (isNewPinScreen) {
                    switchToConfirmPin();
                } else {
                    processPin();
                }
            }
        }
    };

    /**
     * Attached to the indicators and the root view; it deliberately does nothing so those taps
     * have no effect.
     */
    private View.OnClickListener digitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Listener for the PIN pad buttons and delete button
     */
    View.OnClickListener onClickNumericDigit = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        	
        	// While a wait lock runs, every tap is ignored, including cancel and delete.
        	if(isTimedOut) return;

            int code = 0;
            if (view.getId() == R.id.button_cancel) {
            	// Clearing the static change type first means the next PIN screen starts in plain
            	// unlock mode.
            	setPinChangeType(PIN_CHANGE_TYPE_UNINITIALIZED);
                mAppState.sendAppEvent(SLAppEvent.APP_EVENT_USER_CHANGE_PIN_CANCEL);
                mSecureLifecycleActivity.onFragmentFinish(mFragment, true);
                return;
            } else if (view.getId() == R.id.button_delete) {
                // Removes the last character; an empty entry stays empty and still refreshes the
                // indicators.
                String pin = getPinText();
                if (pin.length() > 0)
                    pin = pin.substring(0, pin.length() - 1);

                setPinText(pin);
                return;
            } else if (view.getId() == R.id.button_1) {
                // Each value is a character code that the char cast below turns into its digit, so
                // 49 appends '1' and 48 appends '0'. An unmatched view leaves code at 0, and
                // nothing is appended.
                code = 49;
            } else if (view.getId() == R.id.button_2) {
                code = 50;
            } else if (view.getId() == R.id.button_3) {
                code = 51;
            } else if (view.getId() == R.id.button_4) {
                code = 52;
            } else if (view.getId() == R.id.button_5) {
                code = 53;
            } else if (view.getId() == R.id.button_6) {
                code = 54;
            } else if (view.getId() == R.id.button_7) {
                code = 55;
            } else if (view.getId() == R.id.button_8) {
                code = 56;
            } else if (view.getId() == R.id.button_9) {
                code = 57;
            } else if (view.getId() == R.id.button_0) {
                code = 48;
            }

            if (code != 0) {
                String pin = getPinText();
                // Taps after the entry reaches mPinCodeLength are ignored.
                if (pin.length() < mPinCodeLength) {
                    pin += (char) code;
                    setPinText(pin);
                }
            }
        }
    };

    /**
     * Turns the remaining time into an absolute end time; for example, 45,000 ms left at time T
     * stores T + 45,000. The timer is cancelled so it cannot fire while paused.
     */
    private void saveWaitLockState() {
        if (mAppState.checkAppStatus(SLAppStatus.APP_STATE_USER_LOCKED_PAUSE) == true) {
            long pauseTime = System.currentTimeMillis() + mMillisUntilFinished;
            getSLSharedPref().edit().putLongClear(PREF_PAUSE_TIME, pauseTime).commit();
            mCountDownTimer.cancel();
        }
    }

    /**
     * The stored end time is compared with the current time. The default of -1 gives a negative
     * remainder, which ends the lock. With time left, a new timer runs for the rest. Otherwise the
     * lock ends through the existing timer's onFinish, which also restores the pad, or, with no
     * timer in this instance, by just clearing the status.
     */
    private void checkForWaitLock() {
        if (mAppState.checkAppStatus(SLAppStatus.APP_STATE_USER_LOCKED_PAUSE) == true) {
            long pauseTime = getSLSharedPref().getLongClear(PREF_PAUSE_TIME,  -1L);
            long leftTime = pauseTime - System.currentTimeMillis();
            if (leftTime > 0) {
                enableWaitLock(leftTime);
            } else {
                if (mCountDownTimer != null) {
                    mCountDownTimer.onFinish();
                } else {
                    mAppState.resetAppStatus(SLAppStatus.APP_STATE_USER_LOCKED_PAUSE);
                }
            }
        }
    }

    /**
     * Hides the indicators and pad and shows an error title, then counts down in one-second steps,
     * showing mm:ss in the message. isTimedOut blocks pad input until onFinish restores
     * everything.
     */
    private void enableWaitLock(long leftTime) {

        /**
         *  override security policy
         */
        setPinDigitVisibility(0);
        mPinsLayout.setVisibility(View.INVISIBLE);

        mTitle.setTextColor(mRes.getColor(R.color.pin_error_text));
        // Reads the policy directly because timeOutMinutes is only refreshed in
        // checkForFailAttempts, and would still be 1 in a fragment restored after resume.
        int pauseMinutes = DdgMobilePolicy.getFailedLoginAction() == DdgMobilePolicy.LoginFailureAction.TIME_OUT_FOR_5_MIN ? 5 : 1;
        mTitle.setText(mRes.getQuantityString(R.plurals.pin_timout_pause, pauseMinutes, pauseMinutes));
        mMessage.setTextColor(mRes.getColor(R.color.pin_error_text));

        mMillisUntilFinished = leftTime;
        mCountDownTimer = new CountDownTimer(mMillisUntilFinished, 1000) {
            public void onTick(long millisUntilFinished) {
                mMillisUntilFinished = millisUntilFinished;

                // Minutes, then the seconds left over after whole minutes; for example, 83,000 ms
                // gives 1 minute and 83 − 60 = 23 seconds, shown as "01:23".
                String hms = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(mMillisUntilFinished),
                        TimeUnit.MILLISECONDS.toSeconds(mMillisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mMillisUntilFinished)));
                mMessage.setText(hms);
            }

            // Restores the normal unlock prompt and indicators, clears the paused status and
            // re-enables input.
            public void onFinish() {
            	mPinsLayout.setVisibility(View.VISIBLE);

                mTitle.setTextColor(mRes.getColor(R.color.pin_title_text));
                mMessage.setTextColor(mRes.getColor(R.color.pin_message_text));
                mTitle.setText(mRes.getString(R.string.pin_title));
                mMessage.setText(mRes.getString(R.string.pin_message));
                setPinText("");
                setPinDigitVisibility(mPinCodeLength);

                mAppState.resetAppStatus(SLAppStatus.APP_STATE_USER_LOCKED_PAUSE);
                isTimedOut = false;
            }
        }.start();
        
        // Set after the timer starts, so pad taps are ignored until onFinish clears it.
        isTimedOut = true;
    }
    
    private boolean isTimedOut = false;

    /**
     * To be called after Pin is changed to reset the pin screen for display
     */
    public void resetPinCodeFragment() {
        // mAppState is set only in CreateView, so nothing is reset before the view has been built.
        if (mAppState == null) return;

        setPinText("");

        mTitle.setText(mRes.getString(R.string.new_pin_title));
        mMessage.setText(mRes.getString(R.string.new_pin_message));

        isSetupPin = false;
        // Mirrors the mode and length choice in CreateView. When the current PIN is being asked
        // for, isSetupPin stays false and the length is not reloaded.
        if (!isPinChangeOptionTypeEnabled(PIN_CHANGE_TYPE_CURRENT_PIN_FOR_CHANGE)) {
            isSetupPin = !mAppState.checkAppStatus(SLAppState.SLAppStatus.APP_STATE_APP_INITIALIZED)
                    || mAppState.checkAppStatus(SLAppState.SLAppStatus.APP_STATE_PIN_NEEDS_CHANGE)
                    || mAppState.checkAppStatus(SLAppState.SLAppStatus.APP_STATE_PIN_NEEDS_CHANGE_FROM_USER)
                    || isPinChangeOptionTypeEnabled(PIN_CHANGE_TYPE_USER_CHANGE);

            if (isSetupPin) {
                if (isPinChangeOptionTypeEnabled(PIN_CHANGE_TYPE_USER_CHANGE)) {
                    // the user should be able to cancel the request
                    mCancelView.setVisibility(View.VISIBLE);
                }
                mAppState.dumpStates();
                
                if (mAppState.checkAppStatus(SLAppState.SLAppStatus.APP_STATE_MANDATORY_PIN_CHANGE)) {
                    mPinCodeLength = DdgMobilePolicy.getPinLength();
                } else {
                	mPinCodeLength = getSLSharedPref().getInt("pin_code_changed_value", DdgMobilePolicy.getPinLength());
                }
            } else {
            	mPinCodeLength = getSLSharedPref().getInt("pin_code_changed_value", DdgMobilePolicy.getPinLength());
            }
        }

        // The length may have changed between 4 and something else, so the indicator order is
        // switched to match it.
        orderPinDigits();

        mTitle.setVisibility(View.VISIBLE);
        mMessage.setVisibility(View.VISIBLE);

        setPinDigitVisibility(mPinCodeLength);
        setPinDigits(getPinText().length());

        setUpPinCodeType();
    }

    /** The digits in the order of the PIN's length: a 4-digit PIN starts at digit 1, else at digit 5. */
    private void orderPinDigits() {
        if (mPinCodeLength == 4) {
            // Switches between the two orders built in CreateView by moving one view.
            // [5,1,2,3,4,6] becomes [1,2,3,4,5,6] by moving the head to index 4, and the reverse
            // moves index 4 to the head. It needs at least five indicators.
            if (mPinDigits.get(0).getId() != R.id.passcode_digit1) {
                ImageView view = mPinDigits.get(0);
                mPinDigits.remove(view);
                mPinDigits.add(4, view);
            }
        } else {
            if (mPinDigits.get(0).getId() != R.id.passcode_digit5) {
                ImageView view = mPinDigits.get(4);
                mPinDigits.remove(view);
                mPinDigits.add(0, view);
            }
        }
    }

    /**
     * Update pin digit indicators
     */
    private void setPinDigits(int filled) {

        // Enabled marks a filled position. The first filled indicators are enabled and the rest
        // disabled; for example, 2 enables entries 0 and 1. A count larger than the list is simply
        // capped.
        if (filled == 0) {
            for (ImageView view : mPinDigits) {
                view.setEnabled(false);
            }

            return;
        }

        int i = 0;
        for (; i < filled; i++) {
            if (i < mPinDigits.size()) {
                ImageView view = mPinDigits.get(i);
                if (view != null)
                    view.setEnabled(true);
            }
        }

        for (; i < mPinDigits.size(); i++) {
            ImageView view = mPinDigits.get(i);
            if (view != null)
                view.setEnabled(false);
        }
    }

    private void setPinDigitVisibility(int filled) {

        // Same pattern as setPinDigits but for visibility; 0 hides every indicator, as used during
        // the wait lock and after success.
        if (filled == 0) {

            for (ImageView view : mPinDigits) {
                view.setVisibility(View.INVISIBLE);
            }

            return;
        }

        int i = 0;
        for (; i < filled; i++) {
            if (i < mPinDigits.size()) {
                ImageView v = mPinDigits.get(i);
                if (v != null)
                    v.setVisibility(View.VISIBLE);

            }
        }
        for (; i < mPinDigits.size(); i++) {
            ImageView v = mPinDigits.get(i);
            if (v != null)
                v.setVisibility(View.INVISIBLE);

        }
    }

    private void processPin() {
        String pin = getPinText();

        // In setup mode this is the confirm step, and the entry is compared with the first copy
        // saved by switchToConfirmPin.
        if (isSetupPin) {
            if (mLocalPassword.equals(pin)) {
                mTitle.setVisibility(View.INVISIBLE);
                mCancelView.setVisibility(View.INVISIBLE);
                setPinDigitVisibility(0);
                mMessage.setVisibility(View.INVISIBLE);

                // start the initialization of the keys
                InitializeKeysTask task = new InitializeKeysTask();
                task.execute(mLocalPassword);
                mSecureLifecycleActivity.showProgress(R.string.pin_progress_title, mRes.getString(R.string.pin_progress_message));
            } else {

                // On a mismatch the flow returns to the first-entry step; mLocalPassword is
                // overwritten at the next switch to confirm.
                showToast(getString(R.string.pin_password_is_not_same));

                // reset for reentering the pin code
                setPinText("");

                mTitle.setText(mRes.getString(R.string.new_pin_title));
                mMessage.setText(mRes.getString(R.string.new_pin_message));

                isNewPinScreen = true;
            }

        } else if (isPinChangeOptionTypeEnabled(PIN_CHANGE_TYPE_USER_CHANGE) ||
                isPinChangeOptionTypeEnabled(PIN_CHANGE_TYPE_REMOTE_CHANGE)) {

            // The current PIN is checked before a change. On success the same screen switches into
            // setup mode without rebuilding the view, and the counter is reset.
            if (isLoginSuccessful()) {

                // current pin accepted, switch to entering the new pin
                failedAttempts = 0;
                isSetupPin = true;
                isNewPinScreen = true;
                // A mandatory change makes the new PIN take the policy length, so the indicators
                // are reordered and re-shown for it.
                if (mAppState.checkAppStatus(SLAppState.SLAppStatus.APP_STATE_MANDATORY_PIN_CHANGE)) {
                    // the new PIN takes the policy's length
                    mPinCodeLength = DdgMobilePolicy.getPinLength();
                    orderPinDigits();
                    setPinDigitVisibility(mPinCodeLength);
                }

                setUpPinCodeType();
            } else {
                // The failure is counted, which may start a wipe or lock, and the incorrect-PIN
                // event is posted through the handler.
                checkForFailAttempts();
                postIncorrectPin.sendEmptyMessage(1);
            }
            return;
        } else if (isLoginSuccessful()) {

            // Plain unlock. When a data upgrade must follow the PIN, the sweep runs first; both
            // outcomes clear the flag and send the unlock event.
            if (com.selnenia.ddpsl.app.Dg25UpgradeHandler.isUpgradeAfterPinNeeded()) {
                Dg25UpgradeHandler.sweepDataForUpgrade(getActivity(), false, new Dg25UpgradeHandler.OnUpgradeStatusListener() {
                    @Override
                    public void upgradeSuccessful() {
                        Dg25UpgradeHandler.setUpgradeAfterPinNeeded(false);
                        mAppState.sendAppEvent(SLAppState.SLAppEvent.APP_EVENT_DEVICE_UNLOCK);
                    }

                    @Override
                    public void upgradeFailed() {
                        Dg25UpgradeHandler.setUpgradeAfterPinNeeded(false);
                        mAppState.sendAppEvent(SLAppState.SLAppEvent.APP_EVENT_DEVICE_UNLOCK);
                    }
                });
            } else {
                takeToHomeAfterSuccess();
            }
        } else {
            checkForFailAttempts();
            postIncorrectPin.sendEmptyMessage(1);
        }
    }
    
    /**
     * Shared by PIN and fingerprint success. It resets the failure counter, hides the pad, clears
     * the locked status and announces that keys are available.
     */
    private void takeToHomeAfterSuccess(){
    	
    	failedAttempts = 0;
        if (SLConstants.SLDebug) {
            Log.d(TAG, "MOVING TO HOME SCREEN");
        }
        mTitle.setVisibility(View.INVISIBLE);
        setPinDigitVisibility(0);
        mMessage.setVisibility(View.INVISIBLE);
        mAppState.resetAppStatus(SLAppState.SLAppStatus.APP_STATE_DEVICE_LOCKED);
        SecureLifecycleApp.passcodeValidated(mFragment);
        mAppState.sendAppEvent(SLAppState.SLAppEvent.APP_EVENT_KEYS_AVAILABLE);

        // Session validation and the unlock event are skipped when the fragment is no longer
        // attached to an activity.
        if(getActivity()!=null) {
            SdkSession.validateSession(getActivity(), 288,
                    AWAuthHelper.getInstance().getAuthProvider());
            mAppState.sendAppEvent(SLAppState.SLAppEvent.APP_EVENT_DEVICE_UNLOCK);
        }
    }

    /**
     * Shows the finger print scan dialog when fingerprint is supported and enabled in the settings
     */
    public void showFingerPrintScan() {
        // Skipped on the first-entry step of a new PIN. Otherwise a prompt is shown only when the
        // device supports fingerprints and the saved preference is on.
        if(!((isNewPinScreen&&isSetupPin) )){ 
        	if(Utils.isFingerPrintSupported(getActivity())) {    	
	        	boolean fingerPrintPrefer = getSLSharedPref().getBoolean(PREF_FINGERPRINT_SETTING, false);


	            if(fingerPrintPrefer) {
	            	FingerprintManager.BiometricBuilder biometricbuilder =
	            			new FingerprintManager.BiometricBuilder(getActivity())
	                        .setTitle(getString(R.string.core_app_name))
	                        .setDescription(getString(R.string.fingerprint_messsage))
	                        .setNegativeButtonText(getString(R.string.pin_cancel_text))
	            			.build();
	            	biometricbuilder.authenticate(new callback());
	            }
        	}
        }
        // else just ignore
    }

    /**
     * This class implements Fingerprint callback methods  
     */
    public class callback implements FingerprintCallback {

        /**
         * A successful scan unlocks exactly as a correct PIN does. Cancel, unsupported and
         * unavailable outcomes return to the PIN view; errors, help and failed scans leave the
         * screen unchanged.
         */
        @Override
        public void onAuthenticationSuccessful() {
            takeToHomeAfterSuccess();
        }
        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString)  {
        }

        @Override
        public void onAuthenticationFailed() {
        }

        @Override
        public void onBiometricAuthenticationNotSupported() {
            mSecureLifecycleActivity.showPinView();
        }

        @Override
        public void onBiometricAuthenticationInternalError(String error) {
        }

        @Override
        public void onAuthenticationCancelled() {
            mSecureLifecycleActivity.showPinView();
        }

        @Override
        public void onSdkVersionNotSupported() {
            mSecureLifecycleActivity.showPinView();
        }

        @Override
        public void onBiometricAuthenticationNotAvailable() {
            mSecureLifecycleActivity.showPinView();
        }

        @Override
        public void onBiometricAuthenticationPermissionNotGranted() {
        }

    }

    /**
     * Clears the entry before checking, so the pad is empty whatever the result. Only an entry of
     * exactly mPinCodeLength is checked. While an upgrade is pending, the older security store
     * checks the PIN and a match is handed to the upgrade handler.
     */
    private boolean isLoginSuccessful() {

        boolean result = false;

        String savedPin = getPinText();

        // clean out the pin for the next possible checking
        setPinText("");

        if (savedPin != null && savedPin.length() == mPinCodeLength) {

            if (!Dg25UpgradeHandler.isUpgradeNeeded()) {
                result = SecurityMgr.validatePin(savedPin);
            } else {
                result = SLSecurityMgrInternal.getInstance().validatePin(savedPin);
                if (result) {
                    Dg25UpgradeHandler.setPin(savedPin);
                }
            }
        }
        return result;
    }

    private void checkForFailAttempts() {
        // Policy is read again on every failure. A threshold of zero or less means no limit, and
        // only the generic invalid-PIN alert is shown.
        int wipeThreshold = DdgMobilePolicy.getLoginFailure();
        failedAction = DdgMobilePolicy.getFailedLoginAction();
        timeOutMinutes = failedAction == DdgMobilePolicy.LoginFailureAction.TIME_OUT_FOR_5_MIN ? 5 : 1;

        failedAttempts++;
        if (SLConstants.SLDebug) {
            Log.d(TAG, "Current attempt::wipeThreshold::" + failedAttempts + "::" + wipeThreshold);
        }
        // For example, with a threshold of 5, the fifth wrong attempt runs the policy action,
        // while the third shows that 2 attempts remain.
        if (wipeThreshold > 0 && failedAttempts != 0 && failedAttempts >= wipeThreshold) {

            // A wipe resets the counter, shows progress and hands over to the wipe screen.
            if (failedAction == DdgMobilePolicy.LoginFailureAction.WIPE) {
                failedAttempts = 0;
                
                mSecureLifecycleActivity.showProgress(R.string.pin_app_wiping_title, getString(R.string.pin_app_wiping_message));
                SLAppLauncherExt.getInstance(mContext).showWipeScreen(SLPolicyViolation.POLICY_VIOLATION_TYPE_LOCK);
            }

            if (failedAction == DdgMobilePolicy.LoginFailureAction.LOCK) {
            	
            }
            else if ((failedAction == DdgMobilePolicy.LoginFailureAction.TIME_OUT_FOR_1_MIN) || 
            		(failedAction == DdgMobilePolicy.LoginFailureAction.TIME_OUT_FOR_5_MIN)) {
                // Time-out actions reset the counter and start the lock; for example, 5 minutes
                // gives 300,000 ms. The paused status lets onPause and onResume save and restore
                // it.
                failedAttempts = 0;
                enableWaitLock(timeOutMinutes * 60 * 1000);
                mAppState.setAppStatus(SLAppStatus.APP_STATE_USER_LOCKED_PAUSE);
            }
        } else {
            SLLog.genericLog(TAG, TAG + " Invalid Pin Attempt:: " + failedAttempts);
            if (SLConstants.SLDebug) {
                Log.d(TAG, "INVALID PASSWORD Attempt::" + failedAttempts);
            }
            if (wipeThreshold > 0) {
                int remainingAttempts = wipeThreshold - failedAttempts;
                // The time-out text is the default and is replaced for WIPE or LOCK. Each message
                // uses the remaining count, and the time-out text also uses the minutes.
                String alertMessage = mRes.getQuantityString(R.plurals.pin_invalid_threshold_timeout, remainingAttempts, remainingAttempts, timeOutMinutes);
                if(failedAction == DdgMobilePolicy.LoginFailureAction.WIPE){
                	alertMessage = mRes.getString(R.string.pin_invalid_threshold_wipe, remainingAttempts);
                }
               	if(failedAction == DdgMobilePolicy.LoginFailureAction.LOCK){
               		alertMessage = mRes.getString(R.string.pin_invalid_threshold_lock, remainingAttempts);
               	}
                mSecureLifecycleActivity.showAlert(mFragment, R.string.pin_invalid_pin_title, alertMessage, DIALOG_ALERT_TAG, false);
                setPinText("");
            } else {
                mSecureLifecycleActivity.showAlert(mFragment, R.string.pin_invalid_pin_title, mRes.getString(R.string.pin_code_invalid), DIALOG_ALERT_TAG, false);
                setPinText("");
            }
        }
    }

    /**
     * OK action to alert dialog box
     *
     * @param dialog the alert dialog fragment
     * @param tag    custom tag
     * @param data   custom data
     */
    @Override
    public void onOkDialog(CMAlertDialogFragment dialog, String tag, String data) {
        // Dismissing either alert button also clears the entry so the next PIN starts empty.
        dialog.dismiss();
        setPinText("");
    }

    /**
     * Cancel action to alert dialog box
     *
     * @param dialog the alert dialog fragment
     * @param tag    custom tag
     * @param data   custom data
     */
    @Override
    public void onCancelDialog(CMAlertDialogFragment dialog, String tag, String data) {
        dialog.dismiss();
        setPinText("");
    }

    /**
     * Container of the pad, hidden during the wait lock and shown again when it ends.
     */
    private LinearLayout mPinsLayout;

    /**
     * Initializes the list of buttons for PIN pad
     */
    private void setupPinPad() {
        // Every pad button shares onClickNumericDigit, which tells them apart by view id; buttons
        // missing from the layout are skipped.
        View button = newView.findViewById(R.id.button_cancel);
        if (button != null)
            button.setOnClickListener(onClickNumericDigit);

        button = newView.findViewById(R.id.button_delete);
        if (button != null)
            button.setOnClickListener(onClickNumericDigit);

        button = newView.findViewById(R.id.button_1);
        if (button != null)
            button.setOnClickListener(onClickNumericDigit);

        button = newView.findViewById(R.id.button_2);
        if (button != null)
            button.setOnClickListener(onClickNumericDigit);

        button = newView.findViewById(R.id.button_3);
        if (button != null)
            button.setOnClickListener(onClickNumericDigit);

        button = newView.findViewById(R.id.button_4);
        if (button != null)
            button.setOnClickListener(onClickNumericDigit);

        button = newView.findViewById(R.id.button_5);
        if (button != null)
            button.setOnClickListener(onClickNumericDigit);

        button = newView.findViewById(R.id.button_6);
        if (button != null)
            button.setOnClickListener(onClickNumericDigit);

        button = newView.findViewById(R.id.button_7);
        if (button != null)
            button.setOnClickListener(onClickNumericDigit);

        button = newView.findViewById(R.id.button_8);
        if (button != null)
            button.setOnClickListener(onClickNumericDigit);

        button = newView.findViewById(R.id.button_9);
        if (button != null)
            button.setOnClickListener(onClickNumericDigit);

        button = newView.findViewById(R.id.button_0);
        if (button != null)
            button.setOnClickListener(onClickNumericDigit);
    }

    /**
     * Sets up the pin code screen to the correct screen state 
     * (i.e. create new pin, change pin, or reset pin, ...)
     */
    private void setUpPinCodeType() {
        // Setup mode shows the new-PIN title with the entry or confirm message; the confirm step
        // also clears the entry.
        if (isSetupPin) {
            mTitle.setText(mRes.getString(R.string.new_pin_title));
            if (isNewPinScreen) {
                mMessage.setText(mRes.getString(R.string.new_pin_message));
            } else {
                mMessage.setText(mRes.getString(R.string.confirm_pin_message));
                setPinText("");
            }
        } else {

            mTitle.setText(mRes.getString(R.string.pin_title));
            mCancelView.setVisibility(View.INVISIBLE);
            // When the current PIN is asked for before a change, orientation is locked and the
            // title shows a change or reset depending on who started it.
            if (isPinChangeOptionTypeEnabled(PIN_CHANGE_TYPE_CURRENT_PIN_FOR_CHANGE)) {
                // lock current orientation when showing pin change dialog
                mSecureLifecycleActivity.lockCurrentOrientation();
                
                if (isPinChangeOptionTypeEnabled(PIN_CHANGE_TYPE_USER_CHANGE)) {
                    // a user initiated action should support a cancel
                    mCancelView.setVisibility(View.VISIBLE);
                    mTitle.setText(mRes.getString(R.string.change_pin_title));
                } else if (isPinChangeOptionTypeEnabled(PIN_CHANGE_TYPE_REMOTE_CHANGE)) {
                    mCancelView.setVisibility(View.INVISIBLE);
                    mTitle.setText(mRes.getString(R.string.reset_pin_title));
                }

                mMessage.setText(mRes.getString(R.string.input_current_pin_message));
            } else {
                mMessage.setText(mRes.getString(R.string.pin_message));
            }

            // Verify screens always leave the new-PIN step, so a complete entry goes to processPin
            // rather than to switchToConfirmPin.
            isNewPinScreen = false;
        }
    }

    /**
     * Initializes the keys after the pin has been set
     * After initializing keys, the app states and preferences are updated
     */
    private class InitializeKeysTask extends AsyncTask<String, Integer, Long> {

        /**
         * Obtained when the task is constructed on the UI thread and used from doInBackground.
         */
        private SLAuthenticator mAuthenticator = SLAuthenticator.getInstance(mActivity);

        @Override
        protected Long doInBackground(String... passwords) {

            // change to change pin if the status is APP_STATE_PIN_NEEDS_CHANGE
            boolean isResetPin = mAppState.checkAppStatus(SLAppState.SLAppStatus.APP_STATE_PIN_NEEDS_CHANGE) ||
                    mAppState.checkAppStatus(SLAppState.SLAppStatus.APP_STATE_PIN_NEEDS_CHANGE_FROM_USER) ||
                    isPinChangeOptionTypeEnabled(PIN_CHANGE_TYPE_USER_CHANGE);
            // First-time setup generates security from the PIN and destroys the authenticator;
            // pending or user-started changes reset the PIN instead. The returned value is always
            // 1.
            if (!isResetPin) {
                SecurityMgr.generateSecurity(passwords[0]);
                mAuthenticator.destroy();
            } else {
                SecurityMgr.resetPin(passwords[0]);
            }
            Long value = new Long(1);
            return value;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(Long result) {
            // Runs on the UI thread. It clears each pending-change flag with its own toast and
            // clears a user-started change type before marking the app initialized.
            mSecureLifecycleActivity.resetOrientationLock();
            if (mAppState.checkAppStatus(SLAppState.SLAppStatus.APP_STATE_PIN_NEEDS_CHANGE)) {
                Toast.makeText(mContext, R.string.pin_change_success, Toast.LENGTH_SHORT).show();
                mAppState.resetAppStatus(SLAppState.SLAppStatus.APP_STATE_PIN_NEEDS_CHANGE);
            }

            if (mAppState.checkAppStatus(SLAppState.SLAppStatus.APP_STATE_PIN_NEEDS_CHANGE_FROM_USER)) {
                Toast.makeText(mContext, R.string.pin_change_success, Toast.LENGTH_SHORT).show();
                mAppState.resetAppStatus(SLAppState.SLAppStatus.APP_STATE_PIN_NEEDS_CHANGE_FROM_USER);
            }

            if (isPinChangeOptionTypeEnabled(PIN_CHANGE_TYPE_USER_CHANGE)) {
                setPinChangeType(PIN_CHANGE_TYPE_UNINITIALIZED);
                Toast.makeText(mContext, R.string.pin_change_success, Toast.LENGTH_SHORT).show();
            }

            mAppState.resetAppStatus(SLAppState.SLAppStatus.APP_STATE_UNINITIALIZED);
            mAppState.setAppStatus(SLAppState.SLAppStatus.APP_STATE_APP_INITIALIZED);
            
            //Save preference
            getSLSharedPref().edit().putInt("pin_code_changed_value", mPinCodeLength).commit();
            
            // After a mandatory change, the related policy-pending state is cleared so the policy
            // update can be shown again.
            if(mAppState.checkAppStatus(SLAppState.SLAppStatus.APP_STATE_MANDATORY_PIN_CHANGE)){
            	mAppState.resetAppStatus(SLAppState.SLAppStatus.APP_STATE_MANDATORY_PIN_CHANGE);
            	mAppState.resetAppStatus(SLAppState.SLAppStatus.APP_STATE_POLICY_PENDING);
            	SLPolicyUpdate.setPolicyUpdateShown(false);
            }
            
            // The handler runs after this method returns, so the unlock events go out only after
            // the fragment-finish call and the progress is hidden.
            postKeysAvailable.sendEmptyMessage(KEYS_AVAIL_CODE);
            mSecureLifecycleActivity.onFragmentFinish(mFragment);
            mSecureLifecycleActivity.hideProgress();
        }
    }

    /**
     * Sent to postKeysAvailable, whose handler does not check the value.
     */
    private final static int KEYS_AVAIL_CODE = 0x01;
    
    private final static char LAUNCH_RE_AUTH_PIN_FRAGMENT = 0x0120;

    /**
     * Marks the keys as available and unlocks the device
     */
    private Handler postKeysAvailable = new Handler() {
        // The locked status is cleared and the passcode reported before the keys-available and
        // unlock events are sent.
        @Override
        public void handleMessage(Message msg) {
            // indicate to display what is needed
            mAppState.resetAppStatus(SLAppState.SLAppStatus.APP_STATE_DEVICE_LOCKED);
            SecureLifecycleApp.passcodeValidated(mFragment);

            mAppState.sendAppEvent(SLAppState.SLAppEvent.APP_EVENT_KEYS_AVAILABLE);
            mAppState.sendAppEvent(SLAppState.SLAppEvent.APP_EVENT_DEVICE_UNLOCK);
        }
    };

    /**
     * Posts the incorrect-PIN event through the message queue rather than sending it during
     * processPin.
     */
    private Handler postIncorrectPin = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mAppState.sendAppEvent(SLAppState.SLAppEvent.APP_EVENT_INCORRECT_PIN);
        }
    };

    /**
     * allow events from activity to propagate if not used
     */
    @Override
    public boolean allowBackPressed() {
        return true;
    }

    /**
     * allow back to get back to the lifecycle activity for exit
     */
    @Override
    public boolean backPressExits() {
        return true;
    }

    /**
     * Shows Toast message
     */
    void showToast(String message) {
        // Styles the toast text as orange, 15 sp Roboto when the toast exposes its text view.
        Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
        Typeface typeFace = FontHelper.getTypeFace(mContext, FontHelper.ROBOTO_REGULAR);
        // a text toast has a view to style only below target SDK 30, and none under Robolectric
        if (toast.getView() != null) {
            TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
            v.setTextColor(getResources().getColor(R.color.sl_orange));
            v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            v.setTypeface(typeFace);
        }
        toast.show();
    }

    public String getPinText() {
        return mPinText;
    }

    /**
     * A null value leaves the text unchanged. The refresh always runs, so passing the current text
     * redraws the indicators.
     */
    private void setPinText(String newText) {
        if (newText != null) {
            mPinText = newText;
        }
        afterPinTextChanged(newText);
    }

    /**
     * Stores text without refreshing the indicators or starting processing; null or empty values
     * are ignored.
     */
    public void savePinText(String pinText) {
        if (pinText !=null && pinText.length() >0) {
            mPinText = pinText;
        }
    }

    /**
     * Updates the pin indicators, ignoring text longer than the pin length,
     * and processes the pin once it is complete
     *
     * @param text the text currently entered.
     */
    private void afterPinTextChanged(String text) {

        if (text == null) return;

        final int length = text.length();

        // Text longer than the PIN length leaves the indicators and delete button as they were.
        if (length > mPinCodeLength) {
            return;
        }

        setPinDigits(length);
        // For example, with a 4-digit PIN, the fourth digit fills all four indicators and
        // schedules processing 400 ms later; delete visibility is left unchanged in that case.
        if (length == mPinCodeLength) {
            delayLastDigit.sendEmptyMessageDelayed(1, 400);
        } else if (length > 0) {
            // display the delete
            mDeleteView.setVisibility(View.VISIBLE);
        } else {
            mDeleteView.setVisibility(View.INVISIBLE);
        }
    }

	/**
	 * Only onAppEvent reacts to state changes; these listener callbacks do nothing.
	 */
	@Override
	public void onStatusChanged(SLAppStatus appStatus, Message msg) {
    }

	@Override
	public void onUserUnlocked(Message msg) {
    }

	@Override
	public void onAdminUnlocked(Message msg) {
    }

	@Override
	public void onDeviceUnlocked(Message msg) {
    }

	@Override
	public void onUserLocked(Message msg) {
    }

	@Override
	public void onAdminLocked(Message msg) {
    }

	@Override
	public void onDeviceLocked(Message msg) {
    }

	@Override
	public void onMemoryLow(Message msg) {
    }
}
