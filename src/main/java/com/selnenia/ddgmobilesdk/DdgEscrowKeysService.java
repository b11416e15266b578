package com.selnenia.ddgmobilesdk;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.List;
import java.util.Map;

/**
 * Uploads (escrows) the keys made on the device while no server key was at hand, and sends the
 * key permission resets, once the network and a signed-in session allow it. It runs when the
 * network comes back (NetworkStateReceiver), at session checks, and at the alarm that
 * OnPremKeyProvider sets when it makes a key.
 */
public class DdgEscrowKeysService extends IntentService {
    private static final String TAG = DdgEscrowKeysService.class.getSimpleName();
    private static final String ACTION_ESCROW = "com.selnenia.ddgmobilesdk.action.ESCROW_KEYS";
    private static final String ACTION_RESET = "com.selnenia.ddgmobilesdk.action.RESET_KEY_PERMISSIONS";

    private static NetworkStateReceiver sNetworkReceiver;

    public DdgEscrowKeysService() {
        super(TAG);
    }

    static void startService() {
        start(ACTION_ESCROW);
    }

    static void resetKeyPermissions() {
        start(ACTION_RESET);
    }

    private static void start(String action) {
        Context context = SdkSession.getAppContext();
        if (context != null) {
            context.startService(new Intent(context, DdgEscrowKeysService.class).setAction(action));
        }
    }

    /**
     * Listens for the network coming back while keys wait for escrow.
     */
    static synchronized void registerReceiver() {
        Context context = SdkSession.getAppContext();
        if (context != null && sNetworkReceiver == null) {
            sNetworkReceiver = new NetworkStateReceiver();
            context.getApplicationContext().registerReceiver(sNetworkReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    private static synchronized void unregisterReceiver() {
        Context context = SdkSession.getAppContext();
        if (context != null && sNetworkReceiver != null) {
            context.getApplicationContext().unregisterReceiver(sNetworkReceiver);
            sNetworkReceiver = null;
        }
    }

    /**
     * Runs the escrow in delayMillis, unless an earlier run is already set.
     */
    static void setAlarm(long delayMillis) {
        Context context = SdkSession.getAppContext();
        if (context == null) {
            return;
        }
        long time = System.currentTimeMillis() + delayMillis;
        long alarmTime = Storage.getAlarmTime();
        if (alarmTime > System.currentTimeMillis() && alarmTime <= time) {
            return;
        }
        Storage.setAlarmTime(time);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, getAlarmIntent(context));
    }

    private static PendingIntent getAlarmIntent(Context context) {
        Intent intent = new Intent(context, DdgEscrowKeysService.class).setAction(ACTION_ESCROW);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SdkSession session = SdkSession.getSdkSession();
        if (session == null || !session.isAuthenticated() || !SdkUtils.isNetworkAvailable()) {
            return;
        }
        if (intent != null && ACTION_RESET.equals(intent.getAction())) {
            SdkSession.checkForResetApiDirect();
            return;
        }
        OfflineKeyStore keyStore = OfflineKeyStore.getInstance();
        if (keyStore.hasKeysToEscrow()) {
            Map<String, String> generatedKeys = keyStore.getAllGeneratedKeys();
            Response response = session.getApiProvider().escrowOfflineKeys(generatedKeys);
            if (response.isSuccess()) {
                keyStore.removeKeysToEscrow((List<String>) response.getResponseData());
            }
        }
        if (!keyStore.hasKeysToEscrow()) {
            // Nothing left to upload: no alarm and no network listener needed.
            Storage.setAlarmTime(-1);
            ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(getAlarmIntent(this));
            unregisterReceiver();
        }
    }
}
