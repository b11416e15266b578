package com.selnenia.ddpsl.app;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.selnenia.ddgmobilesdk.SDKSecurityHelper;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.SecureLifecycleApp;
import com.selnenia.ddpsl.app.SLAppState.OnAppStateChangeListener;
import com.selnenia.ddpsl.app.SLAppState.SLAppEvent;
import com.selnenia.ddpsl.app.SLAppState.SLAppStatus;
import com.selnenia.ddpsl.controls.CMAlertDialogFragment;
import com.selnenia.ddpsl.controls.CMAlertDialogFragment.CMDialogListener;
import com.selnenia.ddpsl.controls.CMProgressDialogFragment;
import com.selnenia.ddpsl.fragments.PinCodeFragment;
import com.selnenia.ddpsl.fragments.SecureLifecycleFragmentCallback;
import com.selnenia.ddpsl.fragments.SlidingMenuFragment;
import com.selnenia.ddpsl.permission.PermissionHelper;
import com.selnenia.ddpsl.settings.SLSettingsMgr;
import com.selnenia.ddpsl.settings.activity.SLPolicyUpdate;

import java.lang.reflect.Method;

/**
 * Primary activity class.
 * <p>
 * The base activity class.  This base class acts as a 
 * wrapper around the actual content.  Derived classes implement 
 * actual Activity behavior as this class provides sliding menus and 
 * navigation behavior.  
 * 
 */
public abstract class SecureLifecycleActivity extends AppCompatActivity implements OnClickListener,
                                                                              OnAppStateChangeListener,
                                                                              CMAlertDialogFragment.CMDialogListener,
                                                                              SecureLifecycleFragmentCallback {
    private static final String TAG = SecureLifecycleActivity.class.getSimpleName();
    //INT
    public int mOrientation;
    protected boolean isActvityActive = false;  //used to prevent multiple pinView shown at same time
    //BOOL
    private boolean presentPasscode = false;    //used to to determine if passcode is showing
    private boolean mHasNavigationDrawer;       // used to determine if navigation drawer is needed.
    //OBJECT
    public SecureLifecycleActivity mActivity;
    //Alert Dialog!
    CMAlertDialogFragment.CMDialogListener mAlertListener = null;
    // App Constants
    public static final String DEFAULT_APP_LAUNCH_INTENT = "getLaunchIntent";
    public static PermissionHelper sPermissionHelper;
    private static final String PIN_FRAG_NAME = "pincode_frag";
    private static boolean canShowPolicy;
    protected ActionBar mActionBar;
    //application content.
    private View mMainContentView;
    private FrameLayout mAppsContent;
    private ViewGroup mCurrentAppContentView;
    private PinCodeFragment pinCodeFragment;
    private SLWindowState mWindowState = SLWindowState.UNKNOWN;
    private boolean mNeedsRestart;
    private Intent mStartIntent;
    // Layouts
    private DrawerLayout mDdpslContainerView;
    protected SlidingMenuFragment mSlidingFrag;
    //Settings and Options related
    private SLSettingsMgr mAppSettings;
    //App State Elements
    private SLAppState mAppState;
    private BroadcastReceiver mAppStateReceiver;
    //passcode settings display.
    private String mPinText = "";
    protected boolean userChangePin = false;
    protected boolean remoteChangePin = false;
    private CMAlertDialogFragment mAlertDialogFragment = null;
    private String DialogTag = "AdminLock";
    //Drawer related.
    private ActionBarDrawerToggle mDrawerToggle;
    private int mIndex;
    ///////////////////////////////////
    // Handlers.
    ///////////////////////////////////
    /**
     * Event handler for onFragmentFinish().
     */
    protected Handler onFragmentFinishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Fragment fragment = (Fragment)msg.obj;

            if (fragment instanceof PinCodeFragment) {
                return;
            }
            try {
                getFragmentManager().popBackStackImmediate();
            }
            catch (IllegalStateException e) {
                Log.e(TAG, String.format("Caught exception - %s",e.getClass().getSimpleName()));
                Log.d(TAG, "Exception caught : ", e);
            }
            catch (NullPointerException npe) {
                Log.e(TAG, String.format("Fragment =  %s Caught exception - %s", fragment.getClass().getSimpleName(), npe.getClass().getSimpleName()));
                Log.d(TAG, "Exception caught : ", npe);
            }
        }
    };

    private enum SLWindowState {
        PIN_CODE_SHOWING, LAUNCHER_SHOWING, APPS_SHOWING, UNKNOWN
    }
    //////////////////////////////////////
    // Methods derived from base-class
    /////////////////////////////////////

    /**
     * Overridden to consume interaction and reset the inactivity timeout.
     */
    @Override
    public void onUserInteraction () {
        super.onUserInteraction();
        SecureLifecycleApp.onUserInteraction();
    }

    /**
     * Overridden to handle sub-class's view differently.
     */
    @Override
    public void setContentView(int layoutResID) {
        setContentLayout();
        if (mCurrentAppContentView == null) {
            mCurrentAppContentView = mAppsContent;
        }
        mCurrentAppContentView.removeAllViews();
        mMainContentView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutResID, mCurrentAppContentView);
    }

    /**
     * Override the content view for the activity.
     */
    @Override
    public void setContentView(View view) {
        setContentLayout();
        if (mCurrentAppContentView == null) {
            mCurrentAppContentView = mAppsContent;
        }
        mCurrentAppContentView.removeAllViews();
        mCurrentAppContentView.addView(view);
        mMainContentView = view;
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        setContentLayout();
        if (mCurrentAppContentView == null) {
            mCurrentAppContentView = mAppsContent;
        }
        mCurrentAppContentView.removeAllViews();
        mCurrentAppContentView.setLayoutParams(params);
        mCurrentAppContentView.addView(view);
        mMainContentView = view;
    }

    private void setContentLayout() {
        if (mAppsContent == null) {
            super.setContentView(R.layout.activity_drawer_layout);
            mAppsContent = (FrameLayout)findViewById(R.id.ka_apps_content);
        }
    }

    /**
     * Callback method invoked to indicate a fragment has been finished by the
     * user and is ready to dismiss.
     * 
     * @param fragment
     *            - the fragment that is being finished
     * @param lockCode
     *            - if true, a pending user pin change is cleared
     */
    public void onFragmentFinish(Fragment fragment, boolean lockCode) {
        if (lockCode) {
            userChangePin = false;
        }
        onFragmentFinish(fragment);

    }

    /**
     * Callback when fragment finished without request for asynchronous
     * lockcode.
     */
    @Override
    public void onFragmentFinish(Fragment fragment) {
        if (mNeedsRestart && restartAfterKeysValid()) {
            startActivity(mStartIntent);
            finish();
        }
        else {
            mNeedsRestart = false;
            if (getFragmentManager().findFragmentByTag(PIN_FRAG_NAME) != null) {
                hidePinView();
                if (!getLocalClassName().equalsIgnoreCase("activities.SplashActivity") && (canShowPolicy)) {
                    showPolicyUpdateIfNeeded();
                }
                if (((userChangePin == true) || (remoteChangePin == true)) && (isActvityActive == true)) {
                    if (userChangePin == true) {
                        PinCodeFragment.setPinChangeType(PinCodeFragment.PIN_CHANGE_TYPE_USER_CHANGE);
                    }
                    else {
                        PinCodeFragment.setPinChangeType(PinCodeFragment.PIN_CHANGE_TYPE_REMOTE_CHANGE);
                    }
                    userChangePin = false;
                    remoteChangePin = false;
                    showPinView();
                }
                else {
                    Log.d(TAG, "onFragmentFinish oldFragment");
                }
            }
            else {
                Message msg = Message.obtain();
                msg.obj = fragment;
                onFragmentFinishHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Callback when fragment finished with result.
     * 
     * @param fragment
     *            the fragment
     * @param result
     *            the result
     */
    @Override
    public void onFragmentResult(Fragment fragment, Parcelable result, Class clazz) {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
            }
        });
    }

    protected void setNavDrawerNeeded(boolean needed) {
        mHasNavigationDrawer = needed;
        enableDrawer(needed);
        if (needed) {
            mDrawerToggle.setDrawerIndicatorEnabled(true);
        }
        else {
            mDrawerToggle.setDrawerIndicatorEnabled(false);
            mActionBar.setHomeAsUpIndicator(R.drawable.ic_file_manager_copy_move_arrow_back_white);
        }
    }

    /**
     * Enables/disables the navigation drawer.
     * @param enabled   if true navigation drawer will be enabled.
     */
    private void enableDrawer(boolean enabled) {
        mDdpslContainerView.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNDEFINED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }
    /**
     * Sets title for the action bar.
     * 
     * @param title
     *            the title
     */
    public void setPageTitle(String title) {
        mActionBar.setTitle(title);
    }

    public void toggleDrawer() {
        if (mDdpslContainerView.isDrawerOpen(GravityCompat.START)) {
            mDdpslContainerView.closeDrawer(GravityCompat.START);
        }
        else {
            mDdpslContainerView.openDrawer(GravityCompat.START);
        }
    }

    public boolean closeDrawer() {
        if (mDdpslContainerView.isDrawerOpen(GravityCompat.START)) {
            mDdpslContainerView.closeDrawer(GravityCompat.START);
            return true;
        }
        return false;
    }

    public void showActionBar() {
        if (null != mActionBar){
            mActionBar.show();
        }
    }

    public void hideActionBar() {
        if (null != mActionBar) {
            mActionBar.hide();
        }
    }

    private void showPolicyUpdateIfNeeded() {
        if (mAppState.checkAppStatus(SLAppStatus.APP_STATE_POLICY_PENDING) && !SLPolicyUpdate.getPolicyUpdateShown()) {
            try {
                Class<?> clazz = Class.forName("com.selnenia.ddpsl.settings.activity.SLPolicyUpdate");
                Object obj = clazz.newInstance();
                Method method = clazz.getDeclaredMethod(DEFAULT_APP_LAUNCH_INTENT, Activity.class);
                Intent i = (Intent)method.invoke(obj, mActivity);

                if (i != null) {
                    startActivity(i);
                    SLPolicyUpdate.setPolicyUpdateShown(true);
                }
            }
            catch (Exception e) {
                /**
                 * Since the class lookup may throw may exceptions to try and encapsulate this we simply catch the group and
                 * print a message.
                 */
                Log.i(TAG, "Unable to launch SLPolicyUpdate");
            }
        }
        else {
            canShowPolicy = false;
        }
    }
    /**
     * Hide passcode fragment in case it was showing.
     */
    protected void hidePinView() {
        if (pinCodeFragment != null) {
            pinCodeFragment = null;
        }
        Fragment frag = getFragmentManager().findFragmentByTag(PIN_FRAG_NAME);
        if (frag != null) {
            getFragmentManager().beginTransaction().remove(frag).commitAllowingStateLoss();
            getFragmentManager().executePendingTransactions();
        }
        mWindowState = SLWindowState.APPS_SHOWING;

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setupActionBar();
        enableDrawer(mHasNavigationDrawer);
    }

    /**
     * Check if we should show the passcode fragment and start it if needed.
     * 
     * @return true if passcode will be presented, false otherwise
     */
    protected boolean showPinViewIfNeeded() {
        if (SecureLifecycleApp.isAppForceClosed && SLAppState.getInstance().isAppInitialized()) {
            showPinView();
            return true;
        }
        else {
            presentPasscode |= SecureLifecycleApp.presentPinCode(this);
            if (presentPasscode) {
                showPinView();
            }
            return presentPasscode;
        }
    }

    /**
     * Show the passcode fragment.
     */
    public void showPinView() {
        if ((!mActivity.isActvityActive) || (mActivity.isFinishing()))
            return;
        Log.i(TAG, "Showpinview");
        canShowPolicy = true;

        Fragment fragment = null;

        if (getFragmentManager().findFragmentByTag(PIN_FRAG_NAME) != null) {
            pinCodeFragment = (PinCodeFragment)getFragmentManager().findFragmentByTag(PIN_FRAG_NAME);
            fragment = getFragmentManager().findFragmentByTag(PIN_FRAG_NAME);
        }

        // If the fragment is there then the pin code should be showing
        if ((fragment != null) && (mWindowState == SLWindowState.PIN_CODE_SHOWING)) {
            Log.i(TAG, "is pincode showing? " + SLWindowState.PIN_CODE_SHOWING);
            presentPasscode = false;
            return;
        }
        // Close the drawer if open
        closeDrawer();
        enableDrawer(false);
        // Launch the PinCodeFragment first
        if (fragment == null) {
            if (isActvityActive && !isFinishing()) {
                // Launch the passcode fragment
                pinCodeFragment = PinCodeFragment.newInstance();
                pinCodeFragment.setCancelable(false);

                // Restore any previously entered pin text
                if (mPinText.length() > 0) {
                    pinCodeFragment.savePinText(mPinText);
                }

                Log.d(TAG, String.format("showPinView launching %s", pinCodeFragment.getClass().getSimpleName()));
                getFragmentManager().beginTransaction().add(pinCodeFragment, PIN_FRAG_NAME).commitAllowingStateLoss();
                getFragmentManager().executePendingTransactions();
            }
        }
        // Set our window state.


        if ((fragment != null) ||(pinCodeFragment != null)) {
            Log.d(TAG, "showPinview");
            mWindowState = SLWindowState.PIN_CODE_SHOWING;
        }
        // Reset the fragment
        if (pinCodeFragment != null) {
            Log.e(TAG, "Calling pinCodeFragment Reset");
            pinCodeFragment.showFingerPrintScan();
            pinCodeFragment.resetPinCodeFragment();
        }

        presentPasscode = false;
    }

    public void pinViewShown() {
    }

    public void pinViewHide() {
    }

    /**
     * This should be used to show a fragment in the current container for the
     * activity.
     * 
     * @param frame
     *            A fragment.
     */
    public void showFragment(Fragment frame) {
        if (frame != null) {
            Log.d(TAG, String.format("showFragment pinFragment = %s", frame.getClass().getSimpleName()));
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(mCurrentAppContentView.getId(), frame);
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
        }
    }

    public void showKeyboard(View v1) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v1, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideKeyboard(View v1) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v1.getWindowToken(), 0);
    }

    /**
     * Starts the animation for the content view in the window.
     */
    public void slideOutContentViewImmediate() {
        slideOutViewImmediate(mMainContentView);
    }

    public void slideOutViewImmediate(View view) {
        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.top_down_immediate));
    }

    public void slideContentView(boolean up) {
        slideView(mMainContentView, up);
    }

    public void slideView(View view, boolean up) {
        if (up) {
            view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottom_up));
            view.getAnimation().setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });
        }
        else {
            view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.top_down));
            view.getAnimation().setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });
        }
    }
    /**
     * Shows the progress dialog with the default tag.
     */
    public DialogFragment showProgress(int id, String message, boolean cancellable) {
        return showProgress(id, message, CMProgressDialogFragment.CM_DIALOG_TAG, cancellable);
    }

    /**
     * Shows the progress dialog.
     * 
     * @param id
     *            the id
     * @param message
     *            the message
     */
    public DialogFragment showProgress(int id, String message) {
        return showProgress(id, message, true);
    }

    public boolean isPinCodeWindowShowing() {
        return mWindowState == SLWindowState.PIN_CODE_SHOWING;
    }
    /**
     * Shows a progress dialog.
     * 
     * @param id
     *            the id
     * @param message
     *            the message
     * @param tag
     *            the tag
     */
    public DialogFragment showProgress(int id, String message, String tag, boolean cancellable) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        CMProgressDialogFragment dialog = null;
        try {
            dialog = CMProgressDialogFragment.newInstance(id, message, cancellable);
            transaction.add(dialog, tag);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                transaction.commitNow();
            }
            else {
                transaction.commit();
            }
        }
        catch (Exception e) {
        }
        return dialog;
    }

    /**
     * Shows a progress dialog.
     * 
     * @param id
     *            the id
     * @param message
     *            the message
     * @param tag
     *            the tag
     */
    public DialogFragment showProgress(int id, String message, String tag) {
        return showProgress(id, message, tag, true);
    }

    /**
     * Updates the progress dialog with new message.
     * 
     * @param newProgressMessage
     *            the new progress message
     */
    public void updateProgress(String newProgressMessage) {
        updateProgress(newProgressMessage, CMProgressDialogFragment.CM_DIALOG_TAG);
    }

    /**
     * Updates the progress dialog with new message.
     * 
     * @param newProgressMessage
     *            the new progress message
     */
    public void updateProgress(final String newProgressMessage, final String tag) {

        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Fragment frag = getFragmentManager().findFragmentByTag(tag);
                if (frag != null) {
                    try {
                        TextView message = (TextView)((CMProgressDialogFragment)frag).getView().findViewById(android.R.id.message);
                        message.setText(newProgressMessage);

                    }
                    catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                        Log.d(TAG, "Exception caught : ", e);
                    }
                }

            }

        });
    }

    /**
     * Hides current progress dialog.
     */
    public void hideProgress() {
        hideProgress(CMProgressDialogFragment.CM_DIALOG_TAG);
    }

    /**
     * Hides the progress from UI thread.
     */
    public void hideProgress(final String tag) {

        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                FragmentManager fm = getFragmentManager();
                Fragment frag = fm.findFragmentByTag(tag);
                if (frag != null) {
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.remove(frag);
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            transaction.commitNow();
                        }
                        else {
                            transaction.commit();
                        }

                    }
                    catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                        Log.d(TAG, "Exception caught : ", e);
                    }
                }
            }
        });
    }

    /**
     * Shows an alert dialog fragment.
     *
     * @param titleid      Resource ID of the string to use for the title.
     * @param message      Message to show
     * @param tag          The tag to use when showing the alert.
     * @param cancellable  If true, the dialog can be cancelled.
     */
    public void showAlert(CMDialogListener listener, int titleid, String message, String tag, boolean cancellable) {
        showAlert(listener, titleid, message, tag, null, cancellable);
    }

    /**
     * Shows an alert dialog fragment.
     * @param listener          Listener object
     * @param id                Resource id passed to the dialog
     * @param name              Text passed to the dialog
     * @param tag               Fragment tag; the class name is used when empty
     * @param yesBtnLabel       Resource id passed to the dialog
     * @param noBtnLabel        Resource id passed to the dialog
     */
    public void showAlert(CMDialogListener listener, int id, String name, String tag,
                          int yesBtnLabel, int noBtnLabel) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        mAlertListener = listener;
        mAlertDialogFragment = CMAlertDialogFragment.newInstance(listener, id, name, tag, yesBtnLabel, noBtnLabel);
        try {
            transaction.add(0, mAlertDialogFragment,
                    TextUtils.isEmpty(tag) ? CMAlertDialogFragment.class.getCanonicalName() : tag);
            transaction.commitAllowingStateLoss();
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
    }

    public void showAlert(CMDialogListener listener, int id, String name, String tag, String fragmentTag,
                          boolean cancellable) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        mAlertListener = listener;
        mAlertDialogFragment = CMAlertDialogFragment.newInstance(this, id, name, tag,
                cancellable);
        try {
            transaction.add(0, mAlertDialogFragment,
                    TextUtils.isEmpty(fragmentTag) ? CMAlertDialogFragment.class.getCanonicalName() : fragmentTag);
            transaction.commitAllowingStateLoss();
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
    }

    private String shareContent = null;

    public void showShareAlert(CMDialogListener listener, int id, String sharetext) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        mAlertListener = listener;
        shareContent = sharetext;
        String tag = getString(R.string.ka_share_content_tag);
        CMAlertDialogFragment dialog = CMAlertDialogFragment.newInstance(this, id, sharetext, tag, true, false,
                true);
        try {
            transaction.add(0, dialog, CMAlertDialogFragment.class.getSimpleName());
            transaction.commitAllowingStateLoss();
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
    }

    public void hideAlert() {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                FragmentManager fm = getFragmentManager();
                Fragment frag = getFragmentManager().findFragmentByTag(
                        CMAlertDialogFragment.class.getCanonicalName());
                if (frag != null) {
                    try {
                        FragmentTransaction transaction = fm.beginTransaction();
                        transaction.remove(frag);
                        transaction.commitAllowingStateLoss();
                    }
                    catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                        Log.d(TAG, "Exception caught : ", e);
                    }
                }
            }
        });
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ka_apps_content) {
            return;
        }
    }

    /**
     * Override to add functionality for handling the press of the back button.
     */
    @Override
    public void onBackPressed() {
        if (!closeDrawer()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onAttachFragment(Fragment frag) {
        super.onAttachFragment(frag);
        if (frag instanceof CMAlertDialogFragment 
                || frag instanceof CMProgressDialogFragment 
                || frag instanceof DialogFragment) {
            return;
        }
    }

    private CMDialogListener calledAlertListener = null;

    @Override
    public void onOkDialog(CMAlertDialogFragment dialog, String tag, String fileName) {
        if (calledAlertListener != null) return;

        hideAlert();

        if (tag != null && tag.equals(DialogTag)) {
            super.finish();
            return;
        }
        if (tag != null) {
            if (tag.equals(getString(R.string.ka_share_content_tag))) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "Share with"));
            }
        }

        if ( mAlertListener != null) {
            calledAlertListener = mAlertListener;
            mAlertListener.onOkDialog(dialog, tag, fileName);
            calledAlertListener = null;
        }
        else {
            mAlertDialogFragment = null;
            dialog.dismiss();
        }

        mAlertListener = null;
    }

    @Override
    public void onCancelDialog(CMAlertDialogFragment dialog, String tag, String fileName) {
        hideAlert();
        if (tag != null && tag.equals(DialogTag)) {
            super.finish();
            return;
        }
        if ( mAlertListener != null)
            mAlertListener.onCancelDialog(dialog, tag, fileName);
        else {
            mAlertDialogFragment = null;
            dialog.dismiss();
        }
        mAlertListener = null;
    }

    @Override
    public void onAdminLocked(Message msg) {
        Log.i(this.getClass().getSimpleName(), String.format("Class %s - got onAdminLock", this.getClass()
                .getSimpleName()));

        super.finish();
    }

    protected void onInactivityTimeout() {
        userChangePin = false;
        remoteChangePin = false;

        //must wait until upgrade is completed.
        if (Dg25UpgradeHandler.isUpgradeNeeded())
            return;
        else {
            PinCodeFragment.setPinChangeType(PinCodeFragment.PIN_CHANGE_TYPE_UNINITIALIZED);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showPinView();
                }
            });
        }
    }

    @Override
    public void onAppEvent(SLAppEvent event, Message msg) {
        if (event == SLAppEvent.APP_EVENT_WIPE_CONTAINER) {
            super.finish();
            return;
        } else if (event == SLAppEvent.APP_EVENT_SHUTDOWN) {
            super.finish();
            return;
        } else if ((event == SLAppEvent.APP_EVENT_DDP_AUTHENTICATE) && (isActvityActive == true)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showPinViewIfNeeded();
                }
            });
            return;
        } else if ((event == SLAppEvent.APP_EVENT_DEVICE_LOCK) && (isActvityActive == true) &&
                SLAppState.getInstance().checkAppStatus(SLAppStatus.APP_STATE_APP_INITIALIZED)) {
            onInactivityTimeout();
            return;
        } else if ((event == SLAppEvent.APP_EVENT_CHANGE_PIN) && (isActvityActive == true)) {
            userChangePin = false;
            remoteChangePin = true;

            PinCodeFragment.setPinChangeType('\u0006');
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    
                    // a pin change might be required even when we are not at the pincode fragment.  
                    if (isPinCodeWindowShowing()) {
                        hidePinView();
                    }
                    showPinView();
                }
            });
            return;
        }
        switch (event) {
            case APP_EVENT_DEVICE_LOCK:
                onDeviceLocked(msg);
                break;
            case APP_EVENT_DEVICE_UNLOCK:
                onDeviceUnlocked(msg);
                break;
            case APP_EVENT_ADMIN_LOCK:
                onAdminLocked(msg);
                break;
            case APP_EVENT_ADMIN_UNLOCK:
                onAdminUnlocked(msg);
                break;
            case APP_EVENT_USER_LOCK:
                onUserLocked(msg);
                break;
            case APP_EVENT_USER_UNLOCK:
                onUserUnlocked(msg);
                break;
            case APP_EVENT_POLICY_CHANGE:
                refreshOnPolicyChange();
                break;
            default:
                break;
        }
    }

    protected void refreshOnPolicyChange() {

    }

    protected void invalidateSlidingFrag() {
        if (mSlidingFrag != null)
            mSlidingFrag.setCSPRefreshRequired(true);
    }

    @Override
    public void onMemoryLow(Message msg) {
    }

    @Override
    public void onStatusChanged(SLAppStatus status, Message msg) {
    }

    @Override
    public void onDeviceLocked(Message msg) {
    }

    @Override
    public void onDeviceUnlocked(Message msg) {
    }

    @Override
    public void onAdminUnlocked(Message msg) {
    }

    @Override
    public void onUserLocked(Message msg) {
    }

    @Override
    public void onUserUnlocked(Message msg) {
    }


    ////////////////////////////////////////////////////////////
    // ABSTRACT Methods
    ////////////////////////////////////////////////////////////
    /**
     * Derived classes must implement this method to
     * add custom layouts to the action bar.
     */
    public abstract void setupActionBar();


    /**
     * Override to restart the activity once keys become valid. Default is no restart.
     * 
     * @return boolean  If true, activity is restarted when keys become valid.
     */
    protected boolean restartAfterKeysValid() {
        return false;
    }

    //////////////////////////////////
    // Overridden Methods
    //////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mAppsContent == null) {
            super.setContentView(R.layout.activity_drawer_layout);
            mAppsContent = (FrameLayout)findViewById(R.id.ka_apps_content);
        }
        mOrientation = getResources().getConfiguration().orientation;

        // block screenshots unless debugging
        if (!SLConstants.SLDebug) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        mActivity = this;

        mDdpslContainerView = (DrawerLayout)findViewById(R.id.sl_activity_container);
        // Views
        mCurrentAppContentView = mAppsContent;
        Toolbar toolBar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDdpslContainerView, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // clear focus so pressing the home icon after open drawer doesn't select a child view
                mDdpslContainerView.clearFocus();
                mCurrentAppContentView.bringToFront();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (mSlidingFrag != null){
                    mDdpslContainerView.bringToFront();
                    // calling requestFocus prevents focus from falling through to underlying views
                    findViewById(R.id.ka_drawer_content).bringToFront();
                    findViewById(R.id.ka_drawer_content).requestFocus();
                    mSlidingFrag.configureAdapter();
                }
            }
        };
        mDdpslContainerView.addDrawerListener(mDrawerToggle);
        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            setNavDrawerNeeded(false);
        }
        mDrawerToggle.syncState();
        Intent i = getIntent();
        mIndex = 0;
        if (i != null) {
            mIndex = i.getIntExtra("container_index", 0);
        }
        SecureLifecycleApp.setAppContext(getApplicationContext());
        mAppSettings = SLSettingsMgr.getInstance(this);
        mAppState = SLAppState.getInstance(this);
        mAppStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SLAppEvent event = (SLAppEvent)intent.getSerializableExtra("event");
                Message msg = (Message)intent.getParcelableExtra("message");

                onAppEvent(event, msg);
            }
        };
        registerReceiver(mAppStateReceiver, new IntentFilter("ddpsl.intent.action.APP_STATE"),
                "ddpsl.intent.action.APP_STATE.PERMISSION", null);

        // without keys in memory, remember the launch intent so the activity can be relaunched.
        if (SDKSecurityHelper.getMasterKeyString() == null) {
            Log.w(TAG, "SecureLifecycleActivity started with no keys in memory");
            mStartIntent = getIntent();
            mNeedsRestart = true;
        }
    }

    @Override
    protected void onStart() {
        isActvityActive = true;
        super.onStart();

        mSlidingFrag = new SlidingMenuFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.ka_drawer_content, mSlidingFrag);
        transaction.commit();
        presentPasscode |= SecureLifecycleApp.presentPinCode(this);
        if (!presentPasscode) {
            hidePinView();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        isActvityActive = true;
    }

    public void showAlert() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        CMAlertDialogFragment dialog = CMAlertDialogFragment.newInstance(this, R.string.common_admin_lock_title,
                getString(R.string.common_admin_lock_message), DialogTag, false);
        try {
            transaction.add(0, dialog, CMAlertDialogFragment.class.getSimpleName());
            transaction.commitAllowingStateLoss();
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
    }

    @Override
    protected void onResume() {
        if (canShowPolicy){
            showPolicyUpdateIfNeeded();
        }
        mAppState.registerAppStateChangeListener(this);

        boolean status = mAppState.checkAppStatus(SLAppStatus.APP_STATE_PIN_NEEDS_CHANGE);
        if (status) {
            //remote initiated pin change.
            userChangePin = false;
            remoteChangePin = true;
            PinCodeFragment.setPinChangeType(PinCodeFragment.PIN_CHANGE_TYPE_CURRENT_PIN_FOR_CHANGE);
            PinCodeFragment.setPinChangeType('\u0006');
            showPinView();
            super.onResume();
            return;
        }

        status = mAppState.checkAppStatus(SLAppStatus.APP_STATE_PIN_NEEDS_CHANGE_FROM_USER);
        if (status) {
            userChangePin = true;
            remoteChangePin = false;
            PinCodeFragment.setPinChangeType(PinCodeFragment.PIN_CHANGE_TYPE_CURRENT_PIN_FOR_CHANGE);
            PinCodeFragment.setPinChangeType('\u0006');
            if (!isPinCodeWindowShowing()) {
                showPinView();
            }

            super.onResume();
            return;
        }

        if (!isPinCodeWindowShowing())
            showPinViewIfNeeded();

        if (mAppState.checkAppStatus(SLAppStatus.APP_STATE_ADMIN_LOCKED)) {
            showAlert();
        }
        super.onResume();


        String className = this.mActivity.getLocalClassName();
        Log.d(TAG,String.format("onResume Activity Name = %s", className));
        
        closeDrawer();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        if (mAlertDialogFragment != null) {
            mAlertDialogFragment.dismiss();
            mAlertDialogFragment = null;
        }

        super.onSaveInstanceState(outState);

        if (mDdpslContainerView.isDrawerOpen(GravityCompat.START)) {
            toggleDrawer();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            String pinText = savedInstanceState.getString("pin_text");
            if (pinText != null) {
                mPinText = pinText;
            }
        }
    }

    @Override
    protected void onPause() {
        mAppState.unregisterAppStateChangeListener(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        isActvityActive = false;
        if (mDdpslContainerView.isDrawerOpen(GravityCompat.START)) {
            toggleDrawer();
        }
        super.onStop();

        if (mAppState.checkAppStatus(SLAppStatus.APP_STATE_POLICY_PENDING)) {
            SLPolicyUpdate.setPolicyUpdateShown(false);
        }

        hidePinView();
    }

    @Override
    protected void onDestroy() {
        if (mAppStateReceiver != null) {
            unregisterReceiver(mAppStateReceiver);
        }
        super.onDestroy();
    }

    @Override
    public View getCurrentFocus() {
        View view;
        if (mMainContentView != null) {
            view = mMainContentView;
        }
        else {
            view = super.getCurrentFocus();
        }
        return view;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
            if (mHasNavigationDrawer) {
                toggleDrawer();
            }
            return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void setCanShowPolicy(boolean allowPolicy) {
        canShowPolicy = allowPolicy;
    }
	
	
    /**
     * Set the orientation of the activity to portrait only.
     */
    public void setPortraitOnly() {
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Set the orientation of the fragment to landscape only.
     */
    public void setLandscapeOnly() {
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * If on a tablet, landscape is allowed. If on a phone, portrait is allowed.
     */
    public void setPortraitOnPhoneNLandscapeOnTablet() {
    	if (getResources().getBoolean(R.bool.isTablet)) {
    		setLandscapeOnly();
    	}
    	else {
    		setPortraitOnly();
    	}
    }

    /**
     * If on a tablet, no changes are made. If on a phone, portrait is allowed.
     */
    public void setPortraitOnPhone() {
    	if (!getResources().getBoolean(R.bool.isTablet)) {
    		setPortraitOnly();
    	}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);

    	mOrientation = newConfig.orientation;
    	
		if (mDdpslContainerView.isDrawerOpen(GravityCompat.START)) {
			toggleDrawer();
		}
    }

    public boolean isActvityActive() {
        return isActvityActive;
    }

    /** 
     * Lock the current screen orientation.
     */
    public void lockCurrentOrientation() {
    	int orientation = this.getResources().getConfiguration().orientation;

    	switch (getWindowManager().getDefaultDisplay().getRotation()) {
	        case Surface.ROTATION_0:
	        	if (orientation == Configuration.ORIENTATION_PORTRAIT) {
	        		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        	}
	        	else {
	        		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        	}
	    		break;

	    	case Surface.ROTATION_90:
	    		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
	    			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
	        	}
	        	else {
	        		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        	}
	    		break;
	    		
	    	case Surface.ROTATION_180:
	    		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
	    			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
	        	}
	        	else {
	        		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	        	}
	    		break;
	    		
	        default:
	        	if (orientation == Configuration.ORIENTATION_PORTRAIT) {
	        		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        	}
	        	else {
	        		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	        	}
	            break;
    	}
    }

    /**
     * Allows for screen rotation.
     */
    public void resetOrientationLock() {
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Allows apps to provide a launch intent; looked up by name when launching
     * SLPolicyUpdate.
     */
    public Intent getLaunchIntent(Activity inst) {
        return null;
    }
}
