/*
 * On each broadcast it receives, gets the shared NetworkManager with the receiver's context and
 * has it notify every registered listener of the current connectivity.
 */
package com.selnenia.ddpsl.app;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class NetworkStateReceiver extends BroadcastReceiver {

    @TargetApi ( Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceive(Context context, Intent intent) {
       NetworkManager.getInstance(context).updateNetworkInfo();
    }
}
