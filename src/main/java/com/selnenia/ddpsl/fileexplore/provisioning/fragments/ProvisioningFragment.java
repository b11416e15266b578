/*
 * Signs in to one cloud storage account, chosen by the "PROV_METHOD" argument, and reports
 * complete, cancelled or error to the host activity through OnFragmentInteractionListener. Box,
 * OneDrive and Google Drive start from onActivityCreated. Dropbox is driven from onResume: the
 * first resume launches the external sign-in, and a later one saves the token and checks for a
 * duplicate account. mProvisioningDir, from "PROV_ROOT", names the account and is passed to each
 * service call. Successful paths end in invokeListener, and failures end in
 * onProvisioningCancelled.
 */
package com.selnenia.ddpsl.fileexplore.provisioning.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.box.androidsdk.content.auth.BoxAuthentication;
import com.box.androidsdk.content.models.BoxSession;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.SecureLifecycleApp;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.fileexplore.DefaultCallback;
import com.selnenia.ddpsl.fileexplore.provisioning.activities.GoogleDriveLoginActivity;
import com.selnenia.ddpsl.fileexplore.provisioning.activities.ProvisioningActivity;
import com.selnenia.ddpsl.fileexplore.services.BoxService;
import com.selnenia.ddpsl.fileexplore.services.DropboxService;
import com.selnenia.ddpsl.fileexplore.services.GoogleDriveService;
import com.selnenia.ddpsl.fileexplore.services.OneDriveService;
import com.selnenia.ddpsl.fragments.SecureLifecycleFragment;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.OneDriveClient;

import java.util.Locale;

public class ProvisioningFragment extends SecureLifecycleFragment {


    /**
     * Request codes matched in onActivityResult; only REQ_GOOGLE_DRIVE_LOGIN is started by this
     * fragment.
     */
    public static final int REQ_BOX_LOGIN = 259;
    public static final int REQ_GOOGLE_DRIVE_LOGIN = 261;
    private OnFragmentInteractionListener mListener;
    private String mProvisioningClass, mProvisioningDir;
    /**
     * Separates the first onResume, which starts Dropbox sign-in, from the resume after returning
     * from it; the retained instance keeps it across configuration changes.
     */
    private boolean mDropBoxAuthStarted = false;
    /**
     * Shown only while the Dropbox duplicate-account check runs in the background.
     */
    private ProgressDialog mProgressDialog;

    public ProvisioningFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty or unknown method matches no branch in onActivityCreated or onResume, so
        // nothing is started.
        mProvisioningClass = getArguments().getString("PROV_METHOD", "");
        mProvisioningDir = getArguments().getString("PROV_ROOT", "");
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.csp_provision_confirm, container, false);

        try {
            mListener = (OnFragmentInteractionListener) getActivity();
        } catch (ClassCastException e) {
            Log.e(TAG, getActivity() + " not implementing the listener. " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The match ignores case, so "box" and "Box" take the same path; "DROPBOX" is not handled
        // here but in onResume.
        if (mProvisioningClass.equalsIgnoreCase("BOX")) {
            provision();
        } else if (mProvisioningClass.equalsIgnoreCase("ONEDRIVE")) {
            provisionOneDrive();
        } else if(mProvisioningClass.equalsIgnoreCase("GOOGLE DRIVE")) {
            Intent googleDriveIntent = new Intent(getActivity(), GoogleDriveLoginActivity.class);
            googleDriveIntent.putExtra("PROV_ROOT", mProvisioningDir);
            // The result returns to onActivityResult under this request code.
            startActivityForResult(googleDriveIntent, REQ_GOOGLE_DRIVE_LOGIN);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Example: the first resume calls provisionDropbox and sets the flag; when the user comes
        // back the fragment resumes again, and saveToken returning true leads to
        // checkDropboxAlternateLogin, while false is reported as a cancel.
        if (mProvisioningClass.equalsIgnoreCase("DROPBOX")) {
            if (mDropBoxAuthStarted) {
                if (DropboxService.saveToken(getActivity(), mProvisioningDir)) {
                    checkDropboxAlternateLogin();
                } else {

                    if (mListener != null) {
                        mListener.onProvisioningCancelled(this);
                    }
                }
            } else {
                DropboxService.provisionDropbox(getActivity(), mProvisioningDir);
                mDropBoxAuthStarted = true;
            }
        }
    }
    /**
     * Turns the boolean from a service initialize call into complete, or into an error with an
     * empty message; it does nothing once the fragment is detached.
     */
    private void invokeListener(boolean success) {
        if(mListener != null) {
            if(success) {
                mListener.onProvisioningComplete(this);
            } else {
                mListener.onProvisioningError(this, "");
            }
        }
    }
    /**
     * Stops the same Dropbox login from being linked as both the personal and the business
     * account. The background step compares lowercased login addresses and, on a match, clears
     * this account's session and returns an error message id, otherwise 0. On the UI thread, 0
     * initializes Dropbox and reports the result, and a positive id shows an alert whose OK button
     * cancels.
     */
    public void checkDropboxAlternateLogin() {
        AsyncTask<Void, Integer, Integer> mTask = new AsyncTask<Void, Integer, Integer>()
        {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgressDialog();
            }

            @Override
            protected Integer doInBackground(Void ... voids) {
                boolean loginStatus;
                int msgId = 0; // No error
                String mLoginAddress =  DropboxService.getLoginAddress(SecureLifecycleApp.getAppContext(), mProvisioningDir).toLowerCase(Locale.ENGLISH);
                // Any account name other than "dropbox personal" is treated as business, so the
                // other account is then the personal one.
                String mAlternateAccountName = mProvisioningDir.equals("dropbox personal")
                        ? "dropbox business" : "dropbox personal";

                loginStatus = DropboxService.isAuthenticated(SecureLifecycleApp.getContext(), mAlternateAccountName, false);
                // When the other account is not signed in its address is null, and equals(null) is
                // false, so msgId stays 0.
                String mAlternateAccountAddress = loginStatus ? DropboxService.getLoginAddress(SecureLifecycleApp.getAppContext(),
                        mAlternateAccountName).toLowerCase(Locale.ENGLISH) : null;
                if (mLoginAddress.equals(mAlternateAccountAddress)) {
                    msgId = R.string.filemanager_same_dropbox_linked_error_msg;
                    // Clear saved session
                    DropboxService.clearDropboxSession(SecureLifecycleApp.getAppContext(), mProvisioningDir);
                }
                return msgId;
            }

            @Override
            protected void onPostExecute(Integer result) {

                Activity activity = getActivity();
                // The dialog is dismissed whenever the activity is present, even in the background.
                if (activity != null) {
                    hideProgressDialog();
                }
                if (result == 0) {
                    boolean bSuccess = DropboxService.initializeDropbox(SecureLifecycleApp.getAppContext(), mProvisioningDir);
                    invokeListener(bSuccess);
                } else if(result > 0){
                    // With no activity present the alert is not built, so no listener callback
                    // follows on this path.
                    showSameAccountAlreadyLinkedAlert(result, activity);
                }
            }
        };
        // The thread-pool executor runs this task alongside other AsyncTasks instead of queuing it
        // on the default serial executor.
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    private void showSameAccountAlreadyLinkedAlert(int msgId, Activity activity) {
        if (activity != null) {
            new AlertDialog.Builder(activity)
                    .setMessage(getString(msgId))
                    .setTitle(getString(R.string.error))
                    .setNeutralButton(getString(R.string.box_provision_ok_text), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mListener != null) {
                                mListener.onProvisioningCancelled(ProvisioningFragment.this);
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * Registers an auth listener on the Box session, then starts authentication. onAuthCreated
     * records the auth info, initializes Box and reports the result, and onAuthFailure reports a
     * cancel. Refresh and logout events are ignored.
     */
    public void provision() {
        BoxSession mBSession = BoxService.getBoxSession(mContext);
        mBSession.setSessionAuthListener(new BoxAuthentication.AuthListener() {

            @Override
            public void onRefreshed(BoxAuthentication.BoxAuthenticationInfo info) {
            }

            @Override
            public void onAuthCreated(BoxAuthentication.BoxAuthenticationInfo info) {

                BoxService.authenticationSuccessful(mContext, info);

                boolean bSuccess = BoxService.initializeBox(SecureLifecycleApp.getAppContext());
                invokeListener(bSuccess);
            }

            @Override
            public void onAuthFailure(BoxAuthentication.BoxAuthenticationInfo info, Exception ex) {
                if(mListener != null) {
                    mListener.onProvisioningCancelled(ProvisioningFragment.this);
                }
            }

            @Override
            public void onLoggedOut(BoxAuthentication.BoxAuthenticationInfo info,
                    Exception ex) {
            }
        });

        // The listener is attached before this call so that the authentication started here
        // reports to it.
        mBSession.authenticate();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code but RESULT_CANCELED counts as success. Box
        // success needs nothing here because the listener set in provision() reports it; unknown
        // request codes fall through to cancellation.
        if (resultCode != Activity.RESULT_CANCELED && requestCode == REQ_BOX_LOGIN) {
            // Nothing to do for a successful Box login
        }
        else if(resultCode != Activity.RESULT_CANCELED && requestCode == REQ_GOOGLE_DRIVE_LOGIN) {
            // The boolean from initializeGoogleDrive decides between complete and error.
            invokeListener(GoogleDriveService.initializeGoogleDrive(SecureLifecycleApp.getAppContext()));
        }
        else {
            if (mListener != null) {
                mListener.onProvisioningCancelled(this);
            }
        }
    }
    private void showProgressDialog() {
        // Needs an attached activity; it is called from onPreExecute on the UI thread.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getResources().getString(R.string.box_provision_wait_prompt));
        mProgressDialog.show();
        // Not cancelable, so the back key cannot dismiss it while the check is still running.
        mProgressDialog.setCancelable(false);
    }
    private void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
    /**
     * Builds a OneDrive client from this account's config and starts interactive login with the
     * given callback.
     */
    private void provisionOneDrive() {


        DefaultCallback<IOneDriveClient> callback = new DefaultCallback<IOneDriveClient>(getActivity()) {
            @Override
            public void success(final IOneDriveClient result) {

                // Client status is recorded for this account even when result is null.
                OneDriveService.setClientStatus(result, mProvisioningDir);

                // A null client gets no listener callback, so the host activity is not told either
                // way.
                if (result != null) {

                    OneDriveService.authenticationSuccessful(SecureLifecycleApp.getAppContext(), mProvisioningDir);

                    boolean bSuccess = OneDriveService.initializeOneDrive(SecureLifecycleApp.getAppContext(), mProvisioningDir);
                    invokeListener(bSuccess);
                }
            }

            @Override
            public void failure( ClientException error) {
                // The session for this account is cleared before the cancel is reported.
                OneDriveService.clearOneDriveSession(SLAppState.getContext(), mProvisioningDir);
                if (mListener != null) {
                    mListener.onProvisioningCancelled(ProvisioningFragment.this);
                }
            }
        };

        final OneDriveClient.Builder builder = new OneDriveClient.Builder();
        builder.fromConfig(OneDriveService.createConfig(SecureLifecycleApp.getAppContext(), mProvisioningDir))
                .loginAndBuildClient(getActivity(), callback);

    }
    /**
     * The host activity must implement this for any result to be delivered; if it does not, the
     * cast in onCreateView fails and mListener stays null.
     */
    public interface OnFragmentInteractionListener {
        public void onProvisioningComplete(ProvisioningFragment fragment);
        public void onProvisioningCancelled(ProvisioningFragment fragment);
        public void onProvisioningError(ProvisioningFragment fragment, String error);
    }

}
