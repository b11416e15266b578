package com.selnenia.ddpsl.fileexplore;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.selnenia.standin.gdrive.DriveStandIn;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Tests only: Google's sign-in on this device. Play services count as present, and a token for
 * a device account comes from the Drive stand-in that the test started.
 */
public final class GoogleSignInStandIn {
    public static volatile DriveStandIn sDrive;

    private GoogleSignInStandIn() {
    }

    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Implements(GoogleAuthUtil.class)
    public static class Tokens {
        @Implementation
        protected static String getToken(Context context, String accountName, String scope) {
            return sDrive.issueToken(accountName);
        }
    }
}
