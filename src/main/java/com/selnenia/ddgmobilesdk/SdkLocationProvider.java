/*
 * Lazily created singleton that connects a Google Play services client, checks the device's
 * location settings and feeds fused location updates into a cached latitude, longitude and country
 * name. initiateLocationUpdates is the entry point. If location is switched on, it connects, or
 * starts updates when already connected. onConnected then builds the request, fills the cache from
 * the last known location and runs a settings check. That check starts updates, asks the held
 * Activity to resolve the settings, or reports failure. Results reach the registered
 * LocationCallback through sendLocationResponse. Whenever mock locations are allowed, the cache is
 * cleared instead of filled.
 */
package com.selnenia.ddgmobilesdk;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

class SdkLocationProvider implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private static SdkLocationProvider sLocationProvider = null;
    private final static String TAG = "SdkLocationProvider";
    /**
     * These cached values stay null until the first fix, and are reset to null whenever mock
     * locations are allowed.
     */
    private Double mLatitude;
    private Double mLongitude;
    private String mCountryName;
    private Location mCurrentLocation;
    private LocationCallback mLocationCallback;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest = null;
    /**
     * Set only by connectForUI. It hosts the settings-resolution dialog and is finished once
     * updates start.
     */
    private Activity mAct;
    /**
     * Created on the first successful startLocationUpdates and reused afterwards, so location
     * callbacks run on this thread.
     */
    private HandlerThread mLooperThread;

    /**
     * The first check is unlocked. The synchronized creator checks again, so concurrent first
     * calls get the same instance.
     */
    public static SdkLocationProvider getInstance() {
        if (sLocationProvider == null)
            return createSdkLocationProviderInstance();
        return sLocationProvider;
    }

    private synchronized static SdkLocationProvider createSdkLocationProviderInstance() {
        if (sLocationProvider == null) {
            sLocationProvider = new SdkLocationProvider();
        }
        return sLocationProvider;
    }

    /**
     * Keeps the activity so a RESOLUTION_REQUIRED result can show the settings dialog. The client
     * is rebuilt on each call.
     */
    public void connectForUI(Activity act) {
        mAct = act;
        buildGoogleApiClient(act);
        if (mGoogleApiClient != null)
            mGoogleApiClient.connect();
    }

    /**
     * Uses the application context and leaves mAct unchanged. With no activity held, a
     * RESOLUTION_REQUIRED result becomes a failure response.
     */
    protected void connect() {
        buildGoogleApiClient(SdkSession.getAppContext());
        if (mGoogleApiClient != null)
            mGoogleApiClient.connect();
    }

    /**
     * Builds a GoogleApiClient. Uses the addApi() method to request the
     * LocationServices API.
     */
    private synchronized void buildGoogleApiClient(Context context) {
        // The old client is unhooked from this listener and disconnected before it is replaced, so
        // its callbacks no longer reach this instance.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.unregisterConnectionCallbacks(this);
            mGoogleApiClient.unregisterConnectionFailedListener(this);
            mGoogleApiClient.disconnect();
        }
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    public boolean isConnected() {
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // The order matters: checkIfLocationEnabled builds its settings request from
        // mLocationRequest, which createLocationRequest assigns before anything there can throw.
        createLocationRequest();
        checkIfLocationEnabled();
    }

    public void setLocationCallback(LocationCallback locationCallback) {
        mLocationCallback = locationCallback;
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Callback that fires when the location changes.
     */
    @Override
    public void onLocationChanged(Location location) {
        // The raw location is kept even when mock locations make the coordinates be cleared.
        mCurrentLocation = location;
        if (blockMockedLocation()) {
            mLatitude = null;
            mLongitude = null;
            mCountryName = null;
        } else if (mCurrentLocation != null) {
            mLatitude = mCurrentLocation.getLatitude();
            mLongitude = mCurrentLocation.getLongitude();
            mCountryName = getCountryName(mCurrentLocation);
        }
    }

    public Double getLatitude() {
        return mLatitude;
    }

    public Double getLongitude() {
        return mLongitude;
    }

    public String getCountry() {
        return mCountryName;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection reports the same error response as the other failure paths.
        sendLocationResponse(new Response(50029));
    }

    /**
     * Asks Geocoder for one address at the location's coordinates. It returns null for a null
     * location, an empty or null result, or an IOException, which is logged.
     */
    private String getCountryName(Location location) {
        if (location != null) {
            Context ctx = SdkSession.getAppContext();
            Geocoder geocoder = new Geocoder(ctx, Locale.getDefault());
            try {
                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && addresses.size() > 0) {
                    Address address = addresses.get(0);
                    String countryName = address.getCountryName();
                    return countryName;
                }
            } catch (IOException e) {
                AppLogger.debugLog(TAG, "Unable to get country name : " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Any value of the mock-location setting other than "0" counts as allowed; for example, "1"
     * returns true. A missing setting returns false.
     */
    public static boolean blockMockedLocation() {
        String mockLocation = Settings.Secure.getString(SdkSession.getAppContext().getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
        if (mockLocation != null && !mockLocation.equals("0")) {
            return true;
        }
        return false;
    }

    public static boolean isLocationSettingEnabled() {
        boolean gps_enabled = false;
        Context context = SdkSession.getAppContext();
        // From API 19, any mode other than OFF counts as enabled, and a missing setting leaves
        // false. On older versions, any non-empty provider list counts as enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                gps_enabled = mode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            gps_enabled = locationProviders != null && !locationProviders.isEmpty();
        }
        return gps_enabled;
    }

    /**
     * Asks for balanced power accuracy and updates only after a move of at least 50 meters. The
     * last known location fills the cache so the getters have values before the first update. A
     * SecurityException is logged and leaves the cache unchanged.
     */
    protected void createLocationRequest() {
        try {
            mLocationRequest = new LocationRequest();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            mLocationRequest.setSmallestDisplacement(50);
            Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (blockMockedLocation()) {
                mLatitude = null;
                mLongitude = null;
                mCountryName = null;
            } else if (location != null) {
                mLatitude = location.getLatitude();
                mLongitude = location.getLongitude();
                mCountryName = getCountryName(location);
            }
        } catch (SecurityException e) {
            AppLogger.debugLog(TAG, "Error in creating location request :" + e.getMessage());
        }
    }
    /**
     * Check if the device's location settings are adequate for the app's needs using the
     * {@link com.google.android.gms.location.SettingsApi#checkLocationSettings(GoogleApiClient,
     * LocationSettingsRequest)} method, with the results provided through a {@code PendingResult}.
     */
    private void checkIfLocationEnabled() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                // A finishing activity is dropped so that no dialog is started on it.
                if (mAct != null && mAct.isFinishing()) {
                    mAct = null;
                }
                final Status status = locationSettingsResult.getStatus();
                // Any status code other than these three sends no response.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied. The client can initialize location
                        // requests here.
                        startLocationUpdates();
                        // Once updates have started, the UI activity is closed.
                        if (mAct != null) {
                            mAct.finish();
                            mAct = null;
                        }
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user
                        // a dialog.
                        if (mAct != null) {
                            try {
                                // Show the dialog by calling startResolutionForResult().
                                status.startResolutionForResult(mAct, 224);
                            } catch (IntentSender.SendIntentException e) {
                                sendLocationResponse(new Response(50029));
                                AppLogger.debugLog(TAG, "Unable to open location setting : " + e.getMessage());
                            }
                        } else {
                            sendLocationResponse(new Response(50029));
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog.
                        sendLocationResponse(new Response(50029));
                        break;
                }
            }
        });
    }

    public void startLocationUpdates() {
        // When not connected or no request exists, nothing happens and no response is sent.
        if (isConnected() && mLocationRequest != null) {
            // A single looper thread is started on the first call and reused, so location callbacks
            // arrive off the main thread.
            if (mLooperThread == null) {
                mLooperThread = new HandlerThread("Looper");
                mLooperThread.start();
            }
            try {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this, mLooperThread.getLooper());
                // Success is reported right after registration. Later fixes arrive through
                // onLocationChanged on the looper thread.
                sendLocationResponse(new Response(true, null));
            } catch (SecurityException e) {
                sendLocationResponse(new Response(50029));
                AppLogger.debugLog(TAG, "Error in startLocationUpdates :" + e.getMessage());
            }
        }
    }

    /**
     * Responses are dropped when no callback is set.
     */
    void sendLocationResponse(Response response) {
        if (mLocationCallback != null)
            mLocationCallback.onLocationResponse(response);
    }

    public void initiateLocationUpdates() {
        initiateLocationUpdates(null);
    }

    public void initiateLocationUpdates(LocationCallback locationCallback) {
        // The callback is always replaced, so the no-argument overload clears any earlier
        // callback. On the connect path, the response comes later from the settings check or a
        // connection failure.
        mLocationCallback = locationCallback;
        if (isLocationSettingEnabled()) {
            if (!isConnected()) {
                connect();
            } else {
                startLocationUpdates();
            }
        } else {
            // When location is switched off, the no-argument Response is sent at once and no
            // connection is made.
            sendLocationResponse(new Response());
        }
    }

    public interface LocationCallback {
        void onLocationResponse(Response response);
    }
}
