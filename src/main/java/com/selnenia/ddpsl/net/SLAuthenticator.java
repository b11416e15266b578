package com.selnenia.ddpsl.net;

import android.app.Activity;

/**
 * Lazily created singleton that holds an Activity and an access token. getInstance uses its
 * activity argument only when it creates the instance. Later calls return the existing one until
 * destroy() clears the static reference.
 */
public class SLAuthenticator {
    public static final String AUTH_FAILED = "AuthenticationFailed";
    private static final String TAG = SLAuthenticator.class.getSimpleName();
    private static SLAuthenticator sInstance;

    private String mAccessToken;
    private Activity mActivity;

    private SLAuthenticator(Activity activity){
        mActivity = activity;
    }

    public static SLAuthenticator getInstance(Activity activity){
        if(sInstance == null){
            sInstance = new SLAuthenticator(activity);
        }
        return sInstance;
    }

    public void destroy() {
        sInstance = null;
    }

    public enum StatusCode{
        SUCCESS(200),
        BAD_REQUEST(400),
        UNAUTHORIZED(401),
        NOT_FOUND(404),
        SERVER_ERROR(500),
        UNKNOWN_ERROR(-1);


        private int mStatusCode;

        private StatusCode(int statusCode){
            mStatusCode = statusCode;
        }

        /**
         * Linear search over the constants. Any unlisted code maps to UNKNOWN_ERROR; for example,
         * 403 has no constant and gives UNKNOWN_ERROR.
         */
        public static StatusCode toEnum(int statusCode){
            for(StatusCode errorStatusCode : StatusCode.values()){
                if(errorStatusCode.mStatusCode == statusCode){
                    return errorStatusCode;
                }
            }
            return UNKNOWN_ERROR;
        }

        public int getStatusCode(){
            return mStatusCode;
        }
    }
}
