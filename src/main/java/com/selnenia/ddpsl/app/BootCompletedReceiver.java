/*
 * Tries to load the native library named workspace on any broadcast it receives. A failed load is
 * logged at verbose level and does not propagate.
 */
package com.selnenia.ddpsl.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootCompletedReceiver extends BroadcastReceiver {
    private static final String TAG = BootCompletedReceiver.class
            .getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            System.loadLibrary("workspace");
        } catch (UnsatisfiedLinkError e) {
            Log.v(TAG, "Failed to load library", e);
        }
    }
}
