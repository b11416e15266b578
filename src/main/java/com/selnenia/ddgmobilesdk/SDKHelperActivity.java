/*
 * A helper Activity that runs location and storage permission requests, location settings
 * resolution and a key-access confirmation dialog for SDK callers that cannot do so in their own
 * Activity. The static entry points checkAndRequestLocation and requestKeyAccess store the
 * caller's callbacks in static fields. They then either act through the live instance (sAct, when
 * sIsRunning) or start a new one with a boolean extra that onCreate dispatches on. Permission and
 * activity results are forwarded to the stored callbacks, after which the helper usually finishes
 * itself. onDestroy clears the shared instance so the next request starts a fresh Activity.
 */
package com.selnenia.ddgmobilesdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import androidx.core.app.ActivityCompat;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

// this class services the Mobile SDK needs to request permission and create a UI when needed
// if required information cannot be provided through the current Activity
public class SDKHelperActivity extends Activity {

    private static String TAG = SDKHelperActivity.class.getSimpleName();

    /**
     * Receives the final outcome of the location and key-access flows as a Response whose code is
     * set by this class, e.g. 50031 on the location denial path and 50032/50033/50034 on the key
     * paths.
     */
    protected interface SdkHelperCallback {

        void onLocationResponse(Response response);

        void onRequestKeyAccess(Response response);

    }

    /**
     * The live instance, set in onCreate and cleared in onDestroy; static so the static entry
     * points and dialog listeners can reach it, and null whenever no helper is alive.
     */
    private static  SDKHelperActivity sAct;
    /**
     * True between onCreate and onDestroy; entry points read it to choose between reusing the
     * running helper and starting a new one.
     */
    protected static boolean sIsRunning;

    /**
     * These callbacks are static and overwritten by every new request, so only the most recent
     * caller's handlers receive results.
     */
    private static PermissionHelper.PermissionResponseCallback sLocationPermissionCallback;
    private static PermissionHelper.PermissionResponseCallback sStoragePermissionResponseCallback;
    private static SdkHelperCallback sSdkHelperCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sIsRunning = true;
        sAct = this;
        // Only the first true flag, checked in this order, is acted on; the flags come from the
        // bundles that the entry points pass to startHelperActivity.
        Bundle b = getIntent().getExtras();
        // request codes: 455 = location permission, 456 = external storage permission
        if (b.getBoolean("requestLocationPermission")) {
            ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.ACCESS_FINE_LOCATION},
                        455);
        } else if (b.getBoolean("requestLocation")) {
            // The provider is given this Activity so it can host any UI it needs to show.
            SdkLocationProvider.getInstance().connectForUI(this);
         } else if (b.getBoolean("requestStoragePermission")) {
            ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE },
                        456);
         } else if (b.getBoolean("requestKey")) {
            // The key ids, file path and pending interval arrive in the same extras that
            // requestKeyAccess filled.
            showRequestedAccessDialog(b);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 224 = location settings resolution request
        if (requestCode == 224) {
            // OK from the settings screen starts location updates; any other result reports 50029
            // through the provider. The helper finishes in both cases, while other request codes
            // are ignored.
            if (resultCode == Activity.RESULT_OK) {
                SdkLocationProvider.getInstance().startLocationUpdates();
            } else {
                SdkLocationProvider.getInstance().sendLocationResponse(new Response(50029));
            }
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 455) {
            // Only the first entry is checked, since each request made here asks for a single
            // permission.
            if (Manifest.permission.ACCESS_FINE_LOCATION.equalsIgnoreCase(permissions[0])) {
                if (PermissionHelper.verifyPermissions(grantResults)) {
                    sLocationPermissionCallback.onPermissionGranted();
                } else if (PermissionHelper.isPermissionPermanentlyDenied(permissions[0], sAct)) {
                    showLocationPermissionDialog(getString(R.string.permission_denied_permanently));
                }
                else if (PermissionHelper.isPermissionDeclined(permissions[0], sAct))
                {
                    sLocationPermissionCallback.onPermissionDenied();
                }
            }
        } else if (requestCode == 456) {
            if (Manifest.permission.READ_EXTERNAL_STORAGE.equalsIgnoreCase(permissions[0])) {
                if (PermissionHelper.verifyPermissions(grantResults)) {
                    sStoragePermissionResponseCallback.onPermissionGranted();
                } else if (PermissionHelper.isPermissionPermanentlyDenied(permissions[0], sAct)) {
                    // Yes opens the settings screen and No does not, but both report the
                    // permission as denied, because any change made in settings happens outside
                    // this flow.
                    showAlertDialog(new AlertDialogListener() {
                        @Override
                        public void onOkDialog(DialogInterface dialog, int which) {
                            PermissionHelper.openSettingsScreen(SDKHelperActivity.sAct);
                            sStoragePermissionResponseCallback.onPermissionDenied();
                        }
                        @Override
                        public void onCancelDialog(DialogInterface dialog, int which) {
                            sStoragePermissionResponseCallback.onPermissionDenied();
                        }
                    }, -1, getString(R.string.permission_denied_permanently), true, R.string.yes, R.string.no);
                } else if (PermissionHelper.isPermissionDeclined(permissions[0], sAct)) {
                    sStoragePermissionResponseCallback.onPermissionDenied();
                }
            }
        }
    }

    /**
     * Stores the handler, builds the permission callback, then either requests the permission
     * (result arrives as request code 455 in onRequestPermissionsResult) or, if it is already
     * granted, runs the granted path directly.
     */
    public static void checkAndRequestLocation(Activity activity, SdkHelperCallback handler) {
        sSdkHelperCallback = handler;
        sLocationPermissionCallback = new PermissionHelper.PermissionResponseCallback() {
            @Override
            public void onPermissionGranted() {
                // Forwards the location result to the caller and closes the helper if one is still
                // alive.
                final SdkLocationProvider.LocationCallback locationCallback = new SdkLocationProvider.LocationCallback() {
                    @Override
                    public void onLocationResponse(Response resp) {
                        sSdkHelperCallback.onLocationResponse(resp);
                        if (sIsRunning)
                            sAct.finish();
                    }
                };
                // With location settings off, the callback is registered on the provider before
                // connectForUI, so the later outcome, including the 224 settings result, can reach
                // the caller. That UI needs an Activity: the running helper, or a new one started
                // with requestLocation.
                if (!SdkLocationProvider.isLocationSettingEnabled()) {
                    SdkLocationProvider.getInstance().setLocationCallback(locationCallback);
                    if (sIsRunning) {
                        SdkLocationProvider.getInstance().connectForUI(sAct);
                    } else {
                        Bundle b = new Bundle();
                        b.putBoolean("requestLocation", true);
                        startHelperActivity(activity, b);
                    }
                } else {
                    // Settings are already on, so no UI is needed and updates start directly.
                    SdkLocationProvider.getInstance().initiateLocationUpdates(locationCallback);
                }
            }

            @Override
            public void onPermissionDenied() {
                sSdkHelperCallback.onLocationResponse(new Response(50031));
                if (sIsRunning)
                    sAct.finish();
            }
        };

        // Runtime permissions exist only from API 23 (M); on, say, API 22 this is true and the
        // flow skips straight to onPermissionGranted.
        boolean bLocPermGranted = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                PermissionHelper.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION);
        if (!bLocPermGranted) {
            if (!sIsRunning) {
                Bundle b = new Bundle();
                b.putBoolean("requestLocationPermission", true);
                startHelperActivity(activity, b);
            }
            else
                ActivityCompat.requestPermissions(sAct,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            455);

        } else {
            sLocationPermissionCallback.onPermissionGranted();
        }
    }

    /**
     * Both the settings choice and the cancel choice report denial, which delivers 50031 to the
     * caller.
     */
    protected void showLocationPermissionDialog(String msg) {

        showAlertDialog(new AlertDialogListener() {
            @Override
            public void onOkDialog(DialogInterface dialog, int which) {
                PermissionHelper.openSettingsScreen(SDKHelperActivity.sAct);
                sLocationPermissionCallback.onPermissionDenied();
            }
            @Override
            public void onCancelDialog(DialogInterface dialog, int which){
                sLocationPermissionCallback.onPermissionDenied();
            }
        }, -1, msg, true, R.string.yes, R.string.no);
    }

    /**
     * Returns silently, with no callback, when there is no bundle or no SDK session. A null
     * pending interval means a request is allowed: a confirm dialog runs performKeyRequest on Yes
     * or reports 50033 on No. Otherwise an OK-only notice is shown and 50034 is reported at once.
     */
    protected static void showRequestedAccessDialog(Bundle b) {
        SdkSession session = SdkSession.getSdkSession();
        if (b == null || session == null)
            return;

        final String pendingTimeInterval = b.getString("requestAccess-pendingTimeInterval", null);
        final String hmacKeyId = b.getString("requestAccess-hmacKeyId", null);
        final String encKeyId = b.getString("requestAccess-encKeyId", null);
        final String filepath = b.getString("requestAccess-filepath", null);

        if (pendingTimeInterval == null) {
            showAlertDialog(new AlertDialogListener() {
                @Override
                public void onOkDialog(DialogInterface dialog, int which) {
                    performKeyRequest(session, encKeyId, hmacKeyId, filepath, sSdkHelperCallback);
                    if (sIsRunning)
                        sAct.finish();
                }
                @Override
                public void onCancelDialog(DialogInterface dialog, int which){
                    sSdkHelperCallback.onRequestKeyAccess(new Response(50033));
                    if (sIsRunning)
                        sAct.finish();
                }
            }, -1, sAct.getString(R.string.prompt_key_access), false, R.string.yes, R.string.no);
        } else {
            // With a null listener the OK button only finishes the helper.
            showAlertDialog(null, -1, sAct.getString(R.string.prompt_pending_key_request, pendingTimeInterval), false, R.string.ok, -1);
            sSdkHelperCallback.onRequestKeyAccess(new Response(50034));
        }
    }

    public static void startHelperActivity(final Activity activity, Bundle bundle) {
        final Intent intent = new Intent(activity, SDKHelperActivity.class);
        intent.putExtras(bundle);
        // The start is posted to the caller's UI thread so the entry points may be called from
        // background threads.
        activity.runOnUiThread(() -> activity.startActivity(intent));
    }

    /**
     * Receives the positive and negative button clicks of showAlertDialog.
     */
    private interface AlertDialogListener {
        void onOkDialog(DialogInterface dialog, int id);

        void onCancelDialog(DialogInterface dialog, int id);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so later entry points start a new helper instead of using this destroyed one.
        sIsRunning = false;
        sAct = null;
    }

    /**
     * Does nothing when no helper is alive. A title, yesText or noText of zero or less omits that
     * part; e.g. yesText R.string.ok with noText -1 gives an OK-only dialog. With a null listener,
     * either button just finishes the helper.
     */
    protected static void showAlertDialog(final AlertDialogListener listener, int title,
                                          String message, boolean isCancelable, int yesText,
                                          int noText) {
        if (sAct == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(sAct, R.style.theme_alert_dialog));

        builder.setMessage(message);
        builder.setCancelable(isCancelable);
        if (title > 0) {
            builder.setTitle(title);
        }

        if (yesText > 0) {
            builder.setPositiveButton(sAct.getString(yesText), (dialog, id) -> {
                if (listener != null) {
                    listener.onOkDialog(dialog, id);
                } else {
                    if (sIsRunning)
                        sAct.finish();
                }
            });
        }
        if (noText > 0) {
            builder.setNegativeButton(sAct.getString(noText), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (listener != null) {
                        listener.onCancelDialog(dialog, id);
                    } else {
                        if (sIsRunning)
                            sAct.finish();
                    }
                }
            });
        }

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public static void requestKeyAccess(final Activity activity,
                                        String hmacKeyId, String encKeyId, String filepath, SdkHelperCallback handler) {
        sSdkHelperCallback = handler;

        // Checks whether a request for this combined key id may be made now, using server time; on
        // failure, the response data is read as the pending-interval text shown to the user.
        Response response = KeyAccessChecker.canRequestKeyAccess(activity,
                hmacKeyId + encKeyId, GMTServerTime.getInstance().getCurrentTime());

        Bundle b = new Bundle();
        String pendingTimeInterval = response.isSuccess() ? null : (String) response.getResponseData();
        b.putBoolean("requestKey", true);
        b.putString("requestAccess-pendingTimeInterval", pendingTimeInterval);
        b.putString("requestAccess-encKeyId", hmacKeyId);
        b.putString("requestAccess-hmacKeyId", encKeyId);
        b.putString("requestAccess-filepath", filepath);
        // Shows the dialog in the running helper, or starts one whose onCreate shows it from the
        // same bundle.
        if (!sIsRunning)
            startHelperActivity(activity, b);
        else
            showRequestedAccessDialog(b);
    }

    /**
     * Does nothing, and reports nothing, unless both ids are non-empty. On success it writes an
     * audit log, records the request time under the combined ids and reports 50032; otherwise it
     * reports 50033. The handler runs on the worker thread.
     */
    private static void performKeyRequest(final SdkSession session,
                                          String encKeyId, String hmacKeyId, String srcFilePath, SdkHelperCallback handler) {
        // Captured before the network call, so the audit log and the stored timestamp both mark
        // when the request began.
        final long keyReqStartTime = GMTServerTime.getInstance().getCurrentTime();
        final File file = new File(srcFilePath);

        if (StringUtils.isNotEmpty(encKeyId) && StringUtils.isNotEmpty(hmacKeyId)) {
            requestKeyAccessAsync(session, encKeyId, hmacKeyId, file.getName(), new IApiResponseObserver() {

                @Override
                public void onApiResponse(Response response) {
                    if (response.isSuccess()) {
                        AuditLog.sendAuditLog(AuditLog.AuditLogType.POD_REQUEST_KEY_ACCESS, new File(srcFilePath), encKeyId,
                                keyReqStartTime);
                        KeyAccessChecker.addKeyRequestedTimestamp(SdkSession.getAppContext(), encKeyId + hmacKeyId, keyReqStartTime);
                        handler.onRequestKeyAccess(new Response(50032));
                    } else {
                        handler.onRequestKeyAccess(new Response(50033));
                    }
                }
            });
        }
    }

    private static void requestKeyAccessAsync(final SdkSession session,
                                              final String encKeyId, final String hmacKeyId, final String fileName, final IApiResponseObserver observer) {
        // The API call runs on a new thread. Any Throwable becomes a failed Response with code -1
        // and the exception's message, or its toString when the message is null, so the observer
        // always gets a result.
        Runnable runner = () -> {
            Response response;
            try {
                response = session.getApiProvider().requestKeysAccess(new String[]{encKeyId}, new String[]{hmacKeyId}, new String[]{fileName});
            } catch (Throwable e) {
                e.printStackTrace();
                response = new Response();
                response.setFailureWithMessage(-1, e.getMessage() != null ? e.getMessage() : e.toString());
            }
            if (observer != null)
                observer.onApiResponse(response);
        };
        new Thread(runner).start();
    }

}
