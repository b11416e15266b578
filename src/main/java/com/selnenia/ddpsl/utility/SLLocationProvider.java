/*
 * Tracks the device location through the fused location provider, keeping the latest latitude,
 * longitude and country in one shared instance. getInstance(Activity) must run first to store the
 * activity. connect then builds the client, and onConnected reads the last known location and
 * checks location settings. If the settings are satisfied it starts updates handled in
 * onLocationChanged; otherwise it opens a resolution dialog. All three values are cleared while
 * mock locations count as enabled.
 */
package com.selnenia.ddpsl.utility;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.selnenia.ddpsl.app.SLConstants;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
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

/**
 * 
 * Provider using Google Location Services client to get the location.
 * We have to show popup dialog if location setting(SMART or GPS) is disabled.
 *
 */
public class SLLocationProvider implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String TAG = SLLocationProvider.class.getSimpleName();
    private Location mCurrentLocation;
    
    private LocationRequest mLocationRequest = null;
    private String mCountryName= null;
    
    /**
     * Passed to setSmallestDisplacement, so an update arrives only after the device moves at least
     * this many meters.
     */
    private static final long DISPLACEMENT_IN_METERS = 50; // 50 meters

    private static SLLocationProvider sSLLocationProvider;
    /**
     * Used for building the client, launching the settings dialog, posting to the UI thread,
     * geocoding and reading settings; every getInstance(Activity) call replaces it.
     */
    private static Activity sAct = null;
    private GoogleApiClient mGoogleApiClient = null;
    private Double mLatitude = null;
    private Double mLongitude = null;
    /**
     * Request code given to startResolutionForResult, returned to the activity's onActivityResult
     * when the settings dialog closes.
     */
    public static final int REQUEST_CHECK_SETTINGS = 224;
    public static boolean sLocationRequestedEarlier = false;
    
    
    /**
     * Builds a fresh client on each call before connecting, so sAct must already be set through
     * getInstance(Activity).
     */
    public void connect(){
    	buildGoogleApiClient();
    	if(mGoogleApiClient != null){
    	    mGoogleApiClient.connect();
    	}
    }
    
	 private synchronized void buildGoogleApiClient() {
	        mGoogleApiClient = new GoogleApiClient.Builder(sAct)
	                .addConnectionCallbacks(this)
	                .addOnConnectionFailedListener(this)
	                .addApi(LocationServices.API)
	                .build();
	    }

    public void disconnect(){
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }
    
    /**
     * Returns null until an activity has been stored, then the same shared instance without
     * needing one.
     */
    public static SLLocationProvider getInstance() {
    	if(sAct == null){
    		return null;
    	}
        return createSLLocationProviderInstance();
    }

    public static SLLocationProvider getInstance(Activity act) {
        sAct = act;
        return createSLLocationProviderInstance();
    }
    private static synchronized SLLocationProvider createSLLocationProviderInstance(){
    	if (sSLLocationProvider == null) {
            sSLLocationProvider = new SLLocationProvider();
        }
        return sSLLocationProvider;
    }

    private SLLocationProvider() {
        // Do nothing
    }
    
    /**
     * Builds the balanced-power request used by both the settings check and the updates. It then
     * seeds the fields from the last known location, so values can exist before the first update;
     * a null last location leaves them unchanged. The request is assigned before getLastLocation,
     * so it survives a SecurityException from a missing permission.
     */
    protected void createLocationRequest() {
        try {
            mLocationRequest = new LocationRequest();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            mLocationRequest.setSmallestDisplacement(DISPLACEMENT_IN_METERS);
            Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (isMockLocationEnabled()) {
                //Set latitude, longitude and country null
                mLatitude = null;
                mLongitude = null;
                mCountryName = null;
            } else {
                if (mLastLocation != null) {
                    mLatitude = mLastLocation.getLatitude();
                    mLongitude = mLastLocation.getLongitude();
                    mCountryName = getCountryName(sAct, mLastLocation);
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, ":error in createLocationRequest :" + e.getMessage());
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        createLocationRequest();
        // Must follow createLocationRequest, because the settings check is built from
        // mLocationRequest.
        checkIfLocationEnabled();
    }

    private void checkIfLocationEnabled() {
    		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
    		PendingResult<LocationSettingsResult> result =  LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
    		result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
			
    			@Override
    			public void onResult(LocationSettingsResult result) {
    			    final Status status = result.getStatus();
    			    // Other status codes, such as settings that can't be changed, fall through
    			    // without starting updates.
    			    switch (status.getStatusCode()) {
    			        case LocationSettingsStatusCodes.SUCCESS:
    			            startLocationUpdates();			          
    			            break;
    			        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
    			            try {
    			                // Shows the system dialog asking to turn location on. This branch
    			                // doesn't start updates, so startLocationUpdates must be called
    			                // again after the user agrees.
    			                status.startResolutionForResult(sAct, REQUEST_CHECK_SETTINGS);
    			            } catch (IntentSender.SendIntentException e) {
    			                Log.e(TAG,"Unable to open location setting : " + e.getMessage());
    			            }
    			            break;
    			    }
    			}
		});
		
	}

	public void startLocationUpdates() {
        // Skipped until connected and the request is built. Registration is posted to the UI
        // thread so callbacks run on that thread's looper.
        if (isConnected() && mLocationRequest != null) {
            sAct.runOnUiThread(new Runnable() {
                         @Override
                         public void run() {
                             try {
                                 LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                                         mLocationRequest, SLLocationProvider.this);
                             } catch (SecurityException e) {
                                 Log.e(TAG,":error in startLocationUpdates :"+e.getMessage());
                             }
                         }
                     });
        }
    }

    public void stopLocationUpdates() {
        if(isConnected()){
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    /**
     * Coordinates update at once, while the country is looked up on a new thread because Geocoder
     * may do network work. The result is stored only if no newer location arrived meanwhile, so a
     * slow older lookup can't overwrite a later fix's country. Until then, getCountry keeps
     * returning the previous value.
     */
    @Override
    public void onLocationChanged(Location location) {
        mCurrentLocation = location;
        if (isMockLocationEnabled()) {
            //Set latitude, longitude and country null
            mLatitude = null;
            mLongitude = null;
            mCountryName = null;
        } else {
            if (mCurrentLocation != null) {
                mLatitude = mCurrentLocation.getLatitude();
                mLongitude = mCurrentLocation.getLongitude();
                final Location lookupLocation = mCurrentLocation;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String countryName = getCountryName(sAct, lookupLocation);
                        if (mCurrentLocation == lookupLocation) {
                            mCountryName = countryName;
                        }
                    }
                }).start();
            }
        }

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Do nothing
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Do nothing

    }

    /**
     * Null until a real location is read, and null again whenever mock locations count as enabled.
     */
    public Double getLatitude() {
        return mLatitude;
    }

    public Double getLongitude() {
        return mLongitude;
    }

    public String getCountry() {
        return mCountryName;
    }


    public static boolean isGooglePlayServicesAvailable(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) ==
                ConnectionResult.SUCCESS;
    }

    public boolean isConnected() {
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }
    
    /**
     * check if user has switched off location from smart phone settings
     * 
     * @return true if location service is enabled else false.
     */
    public boolean isLocationSettingEnabled() {
        // Any location mode other than off counts as enabled; a missing setting counts as
        // disabled.
        boolean ret = false;
        final int locationMode;
        try {
            locationMode = Settings.Secure.getInt(sAct.getContentResolver(), Settings.Secure.LOCATION_MODE);
            if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
                ret = true;
            }
        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, e.getMessage());
            Log.d(TAG, "Exception caught : ", e);
        }
        return ret;
    }
    
    /**
     * Asks for at most one address and returns its country. It returns null when an argument is
     * null, nothing matches or the lookup throws IOException.
     */
    private String getCountryName(Context mContext, Location mLocation) {
    	String countryName = null;
    	
    	if (mContext != null && mLocation != null){
    		Geocoder gcd = new Geocoder(mContext, Locale.getDefault());
    		try {
    			List<Address> addresses = gcd.getFromLocation(mLocation.getLatitude(), mLocation.getLongitude(), 1);
    			if (addresses != null && addresses.size() > 0)
    				countryName = addresses.get(0).getCountryName();
    		} catch (IOException e) {
    			Log.e(TAG, "Unable to get country name : " + e.getMessage());
    		}
    	}
    	
    	return countryName;
    }
    
    /**
     * Method to check if mocking location is enabled or not
     * @return
     * true - if mocking location is enabled else returns false
     */
    public boolean isMockLocationEnabled(){
    	// Only when SLConstants.ProdServer is true can this return true; then any setting value
    	// other than "0" counts as enabled.
    	boolean ret = false;
    	if(SLConstants.ProdServer && !Settings.Secure.getString(sAct.getContentResolver(),
    			Settings.Secure.ALLOW_MOCK_LOCATION).equals("0")){
    		ret = true;
    	}
    	return ret;
    }
}
