/*
 * Implements IPermissionRequester and passes every permission outcome on to a Callback. A
 * permanently denied result is held back. It first shows a cancelable alert, and the callback
 * fires only after the user dismisses it. OK also opens the app's settings screen, while cancel
 * just forwards the result. showAlert adds the dialog fragment in a committed transaction, and
 * hideAlert later removes it by tag on the UI thread.
 */
package com.selnenia.ddpsl.permission;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.controls.CMAlertDialogFragment;

public class PermissionCallbackImpl implements IPermissionRequester {
    private static final String TAG = PermissionCallbackImpl.class.getSimpleName();

    public interface Callback {
        void permissionResponse(String permission, String response);
    }

    private Activity mActivity;
    private Callback mCallBack;
    private CMAlertDialogFragment.CMDialogListener mAlertListener = null;
    private CMAlertDialogFragment mAlertDialogFragment = null;

    /**
     * The activity itself must implement Callback, or this constructor throws
     * IllegalArgumentException.
     */
    public PermissionCallbackImpl(Activity activity){
        if(!(activity instanceof  Callback)) {
            throw new IllegalArgumentException("Activity must implement PermissionCallback.Callback");
        }
        mActivity = activity;
        mCallBack = ((Callback)mActivity);
    }

    /**
     * The callback is not checked here. A null callback means callBackToInvokerEntity delivers
     * nothing.
     */
    public PermissionCallbackImpl(Activity activity, Callback callback){
        mActivity = activity;
        mCallBack = callback;
    }

    @Override
    public void onPermissionResult(final String permission, final String response) {
        if(response.equalsIgnoreCase(PermissionHelper.RESPONSE_PERMISSION_DENIED_PERMANENTLY)) {
            CMAlertDialogFragment.CMDialogListener listener = new CMAlertDialogFragment.CMDialogListener() {
                @Override
                public void onOkDialog(CMAlertDialogFragment dialog, String tag, String message) {
                    hideAlert();
                    PermissionHelper.openSettingsScreen(mActivity);
                    callBackToInvokerEntity(permission, response);
                }

                @Override
                public void onCancelDialog(CMAlertDialogFragment dialog, String tag, String message) {
                    hideAlert();
                    callBackToInvokerEntity(permission, response);
                }
            };
            // Returns early so the result reaches the callback only from a dialog button handler,
            // after the alert is hidden.
            showAlert(listener, -1, mActivity.getString(R.string.permission_denied_permanently), TAG, null, true);
            return;
        }
        callBackToInvokerEntity(permission, response);
    }

    private void callBackToInvokerEntity(String permission, String response) {
        if(mCallBack != null){
            mCallBack.permissionResponse(permission, response);
        }
    }

    @Override
    public Context getContext() {
        return mActivity;
    }

    /**
     * Keeps the listener and fragment in fields, so each call replaces the previous references.
     */
    public void showAlert(CMAlertDialogFragment.CMDialogListener listener,int titleResId, String message, String tag,String fragmentTag, boolean isCancelable) {
        final FragmentTransaction fragmentTransaction = mActivity.getFragmentManager().beginTransaction();
        mAlertListener = listener;
        mAlertDialogFragment = CMAlertDialogFragment.newInstance(mAlertListener, titleResId,message,tag, isCancelable);
        try
        {
            // Container id 0 adds the fragment without attaching it to a view. With no
            // fragmentTag, it is tagged with CMAlertDialogFragment's canonical name, which is the
            // tag hideAlert looks for.
            fragmentTransaction.add(0, mAlertDialogFragment, TextUtils.isEmpty(fragmentTag)? CMAlertDialogFragment.class.getCanonicalName() : fragmentTag);

            // commitAllowingStateLoss lets the commit go through even after the activity has saved
            // its state. Any exception is only logged, so no alert appears and the permission
            // result is never forwarded.
            fragmentTransaction.commitAllowingStateLoss();
        }catch(Exception e){
            Log.e(TAG, e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
    }


    /**
     * The removal is posted to the UI thread. It only finds a fragment tagged with the canonical
     * class name, so an alert shown with a custom fragmentTag is not removed here.
     */
    public void hideAlert() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentManager fragmentManager = mActivity.getFragmentManager();

                Fragment fragment = mActivity.getFragmentManager().findFragmentByTag(CMAlertDialogFragment.class.getCanonicalName());
                if(fragment != null) {
                    try{
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.remove(fragment);
                        fragmentTransaction.commitAllowingStateLoss();
                    }catch(Exception e){
                        Log.e(TAG, e.getMessage());
                        Log.d(TAG, "Exception caught : ", e);
                    }
                }
            }
        });

    }
}
