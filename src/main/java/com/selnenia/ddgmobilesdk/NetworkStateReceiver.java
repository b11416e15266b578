package com.selnenia.ddgmobilesdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Ddg sdk network state receiver class<br>
 * <p>
 * This class starts the ddg sdk escrow keys service when the network is available
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    /**
     * This method is called on a received broadcast. The ddg sdk service
     * is started when the network is available.
     *
     * @param context required context
     * @param intent  required intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive while offline are ignored. The service starts only when SdkUtils
        // reports an available network.
        if (SdkUtils.isNetworkAvailable()) {
            DdgEscrowKeysService.startService();
        }
    }
}
