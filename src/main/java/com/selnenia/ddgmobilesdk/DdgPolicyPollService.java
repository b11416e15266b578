package com.selnenia.ddgmobilesdk;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.DateUtils;

/**
 * Fetches the policy from the server every poll interval (the SERVER_POLLING_INTERVAL policy, in
 * minutes), so that policy changes reach the device while the app runs. Each poll arms the next
 * one through the AlarmManager.
 */
public class DdgPolicyPollService extends IntentService {
    private static final String TAG = DdgPolicyPollService.class.getSimpleName();
    private static final String EXTRA_INTERVAL = "pollIntervalMinutes";
    private static final String EXTRA_REPEAT = "repeat";

    public DdgPolicyPollService() {
        super(TAG);
    }

    /**
     * Arms the poll: the first one after delayMillis, or after one interval when delayMillis is
     * negative; with repeat, every interval after that.
     */
    static void startService(long delayMillis, int intervalMinutes, boolean repeat) {
        Context context = SdkSession.getAppContext();
        if (context == null || intervalMinutes <= 0) {
            return;
        }
        long delay = delayMillis >= 0 ? delayMillis : intervalMinutes * DateUtils.MINUTE_IN_MILLIS;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay,
                getPendingIntent(context, intervalMinutes, repeat, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Arms the repeating poll unless it is armed already.
     */
    static void ensurePoll() {
        Context context = SdkSession.getAppContext();
        SdkSession session = SdkSession.getSdkSession();
        if (context == null || session == null || session.getPolicyProvider() == null) {
            return;
        }
        if (getPendingIntent(context, 0, true, PendingIntent.FLAG_NO_CREATE) == null) {
            startService(-1L, session.getPolicyProvider().getPolicyPollInterval(), true);
        }
    }

    private static PendingIntent getPendingIntent(Context context, int intervalMinutes, boolean repeat, int flags) {
        Intent intent = new Intent(context, DdgPolicyPollService.class)
                .putExtra(EXTRA_INTERVAL, intervalMinutes)
                .putExtra(EXTRA_REPEAT, repeat);
        return PendingIntent.getService(context, 0, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SdkSession session = SdkSession.getSdkSession();
        if (session == null || !session.isAuthenticated()) {
            // Logged out: no more polls until the next sign-in arms them again.
            return;
        }
        if (SdkUtils.isNetworkAvailable()) {
            Response response = session.getApiProvider().retrievePolicy();
            AppLogger.debugLog(TAG, "Policy poll: " + response);
        }
        if (intent != null && intent.getBooleanExtra(EXTRA_REPEAT, false)) {
            startService(-1L, session.getPolicyProvider().getPolicyPollInterval(), true);
        }
    }
}
