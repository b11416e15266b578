/*
 * Runs a Drive sign-in flow without laying out any content of its own. onCreate goes straight into
 * getResultsFromApi, which checks Play Services, then account selection, then connectivity, and
 * prompts or finishes at the first check that fails. Each prompt (Play Services dialog, permission
 * request, account picker, authorization screen) reports back through onActivityResult or
 * permissionResponse, which call getResultsFromApi again, so the checks rerun until a test request
 * is made or the activity ends. MakeRequestTask lists files in the background: success records the
 * account with GoogleDriveService and returns RESULT_OK, while failure clears the selected account
 * and finishes.
 */
package com.selnenia.ddpsl.fileexplore.provisioning.activities;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.app.SLConstants;
import com.selnenia.ddpsl.fileexplore.services.GoogleDriveService;
import com.selnenia.ddpsl.permission.PermissionCallbackImpl;
import com.selnenia.ddpsl.permission.PermissionHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;

public class GoogleDriveLoginActivity extends AppCompatActivity implements PermissionCallbackImpl.Callback {

    /**
     * Fetched again from GoogleDriveService on every getResultsFromApi pass rather than kept from
     * onCreate.
     */
    GoogleAccountCredential mCredential;
    /**
     * Set only from an account picker result, so it stays null when the credential already had an
     * account; it is passed as it stands to authenticationSuccessful.
     */
    private String mAccountName;
    /**
     * True between onStart and onStop; MakeRequestTask.onCancelled reads it before hiding its
     * progress dialog.
     */
    protected boolean isActvityActive = false;
    private Activity mActivity;

    //Permissions
    PermissionHelper mPermissionHelper;

    /**
     * Request codes for startActivityForResult and the Play Services dialog; onActivityResult
     * switches on them, so they must stay distinct.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 1000;
    private static final int REQUEST_AUTHORIZATION = 1001;
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In non-debug builds FLAG_SECURE keeps the window out of screenshots and non-secure
        // displays.
        if (!SLConstants.SLDebug) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        // The platform only accepts window features before content is added, and this activity
        // never sets any content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mActivity = this;
        // The helper is built around this activity, which implements
        // PermissionCallbackImpl.Callback and can therefore receive permissionResponse.
        mPermissionHelper =  PermissionHelper.getInstance(new PermissionCallbackImpl(mActivity));

        // The whole flow starts on creation; the activity has no UI to wait for.
        getResultsFromApi();
    }

    @Override
    protected void onStart() {
        super.onStart();
        isActvityActive = true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        isActvityActive = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActvityActive = false;
    }

    /**
     * Requests the accounts permission if it is missing, otherwise opens the account picker.
     */
    private void chooseAccount() {
        // A null helper skips the permission check and opens the picker directly; when a request
        // is made, the flow resumes in permissionResponse.
        if (mPermissionHelper != null && !mPermissionHelper.isPermissionGranted(Manifest.permission.GET_ACCOUNTS)) { //RequestPermission
            mPermissionHelper.request(Manifest.permission.GET_ACCOUNTS);
        } else {
            startActivityForResult(
                    GoogleDriveService.getGoogleAccountCredential(this).newChooseAccountIntent(),
                    REQUEST_ACCOUNT_PICKER);
        }
    }

    /**
     * Check that Google Play services APK is installed and up to date.
     * @return true if Google Play Services is available and up to
     * date on this device; false otherwise.
     */
    private boolean isGooglePlayServicesAvailable() {
        final int connectionStatusCode =
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        // Any status other than SUCCESS, such as one that needs an update, counts as unavailable.
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    /**
     * Attempt to resolve a missing, out-of-date, invalid or disabled Google
     * Play Services installation via a user dialog, if possible.
     */
    private void acquireGooglePlayServices() {
        GoogleApiAvailability apiAvailability =
                GoogleApiAvailability.getInstance();
        final int connectionStatusCode =
                apiAvailability.isGooglePlayServicesAvailable(this);
        // Resolvable statuses get the platform dialog, whose outcome returns under
        // REQUEST_GOOGLE_PLAY_SERVICES; any other status ends the activity without setting a
        // result, so the caller sees RESULT_CANCELED.
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
        } else {
            finish();
        }
    }

    /**
     * Display an error dialog showing that Google Play Services is missing
     * or out of date.
     * @param connectionStatusCode code describing the presence (or lack of)
     *     Google Play Services on this device.
     */
    void showGooglePlayServicesAvailabilityErrorDialog(int connectionStatusCode) {
        // Passing REQUEST_GOOGLE_PLAY_SERVICES routes the dialog's resolution result back to
        // onActivityResult.
        Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(
                this,
                connectionStatusCode,
                REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }

    /**
     * Attempt to call the API, after verifying that all the preconditions are
     * satisfied. The preconditions are: Google Play Services installed, an
     * account was selected and the device currently has online access. If any
     * of the preconditions are not satisfied, the app will prompt the user as
     * appropriate.
     */
    private void getResultsFromApi() {
        mCredential = GoogleDriveService.getGoogleAccountCredential(this);

        // The order matters: with Play Services present but no account selected, chooseAccount
        // runs and connectivity is not checked until the picker result comes back and this method
        // runs again.
        if (! isGooglePlayServicesAvailable()) {
            acquireGooglePlayServices();
        } else if (mCredential.getSelectedAccountName() == null) {
            chooseAccount();
        } else if (SLAppState.isOnline()) {
            new MakeRequestTask(mCredential).execute();
        } else {
            // No setResult call here, so the caller receives the default RESULT_CANCELED.
            Toast.makeText(this, R.string.file_provisioning_network_error_message, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode != RESULT_OK) {
                    getResultsFromApi();
                }
                break;
            case REQUEST_ACCOUNT_PICKER:
                // A cancelled picker sends RESULT_CANCELED back explicitly; other results that
                // carry no extras do nothing.
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                    mAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    // An empty name neither reruns the checks nor finishes.
                    if (!mAccountName.isEmpty()) {
                        GoogleAccountCredential credential = GoogleDriveService.getGoogleAccountCredential(this);
                        // Set before the rerun because getResultsFromApi tests
                        // getSelectedAccountName on the credential it fetches.
                        credential.setSelectedAccountName(mAccountName);
                        getResultsFromApi();
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
            case REQUEST_AUTHORIZATION:
                // RESULT_OK from the consent screen started in onCancelled leads to a fresh
                // MakeRequestTask on the rerun.
                if (resultCode == RESULT_OK) {
                    getResultsFromApi();
                }
                break;
        }
    }

    // @CALLBACK Request permission
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Forwards the platform result to the helper, which reports through permissionResponse.
        if (mPermissionHelper != null) {
            mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void permissionResponse(String permissionName, String response) {
        // Compared case-insensitively; any other response, such as a denial, finishes the
        // activity.
        if (response.equalsIgnoreCase("PERMISSION_GRANTED") ||
                response.equalsIgnoreCase("NO_PERMISSION_NEEDED")) {
            getResultsFromApi();
        } else {
            finish();
        }
    }

    /**
     * An asynchronous task that handles the Drive API call.
     * Placing the API calls in their own task ensures the UI stays responsive.
     */
    private class MakeRequestTask extends AsyncTask<Void, Void, Void> {
        /**
         * A fresh Drive client is built for each task from the credential passed in.
         */
        private Drive mService = null;
        private Exception mLastError = null;
        ProgressDialog progressDialog;

        /**
         * Runs on the UI thread when the task is created and uses mActivity to read the
         * application name for the client.
         */
        MakeRequestTask(GoogleAccountCredential credential) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            mService = new Drive.Builder(transport, jsonFactory, credential)
                    .setApplicationName(mActivity.getString(R.string.google_drive_for_dell_text))
                    .build();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getDataFromApi();
            } catch (Exception e) {
                // cancel(true) makes onCancelled run instead of onPostExecute, and onCancelled
                // reads mLastError to choose how to recover.
                mLastError = e;
                cancel(true);
            }
            return null;
        }

        private void getDataFromApi() throws IOException {
            // Returning without an exception is what takes the task to onPostExecute's success
            // path; the request asks for at most 10 entries with only id and name fields.
            FileList result = mService.files().list()
                    .setPageSize(10)
                    .setFields("nextPageToken, files(id,name)")
                    .execute();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created and shown on the UI thread before doInBackground starts.
            progressDialog = new ProgressDialog(GoogleDriveLoginActivity.this);
            progressDialog.setMessage(GoogleDriveLoginActivity.this.getResources().getString(R.string.download_wait_title));
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            // Success records the account with the service and returns RESULT_OK to the caller.
            GoogleDriveService.authenticationSuccessful(GoogleDriveLoginActivity.this, mAccountName);
            setResult(RESULT_OK);
            finish();
        }

        @Override
        protected void onCancelled() {
            // hide runs only while the activity is started, between onStart and onStop; dismiss
            // runs in every case.
            if (isActvityActive) {
                progressDialog.hide();
            }
            progressDialog.dismiss();

            if (mLastError != null) {
                if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                    // The resolution result returns under REQUEST_GOOGLE_PLAY_SERVICES.
                    showGooglePlayServicesAvailabilityErrorDialog(
                            ((GooglePlayServicesAvailabilityIOException) mLastError)
                                    .getConnectionStatusCode());
                } else if (mLastError instanceof UserRecoverableAuthIOException) {
                    // Opens the consent screen carried by the exception; its result returns under
                    // REQUEST_AUTHORIZATION.
                    startActivityForResult(
                            ((UserRecoverableAuthIOException) mLastError).getIntent(),
                            REQUEST_AUTHORIZATION);
                } else {
                    Toast.makeText(GoogleDriveLoginActivity.this, R.string.authentication_failure, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(GoogleDriveLoginActivity.this, R.string.authentication_failure, Toast.LENGTH_LONG).show();
            }
            // Every failure clears the selected account, so a later run of getResultsFromApi
            // starts again at chooseAccount.
            GoogleDriveService.getGoogleAccountCredential(GoogleDriveLoginActivity.this).setSelectedAccountName(null);
            finish();
        }
    }
}
