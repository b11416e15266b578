/*
 * Clears the stored server-time offset on every broadcast it receives, so the next getCurrentTime
 * falls back to device GMT and starts a new fetch.
 */
package com.selnenia.ddgmobilesdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GMTTimeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            GMTServerTime.getInstance().clearPref();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
