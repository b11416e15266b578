package com.selnenia.ddpsl.settings.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

public class CheckInService extends IntentService {
  public static final String ACTION_CHECK_IN_EXPIRATION =
      "com.selnenia.ddpsl.ACTION_CHECK_IN_EXPIRATION";

  public static final String ACTION_SCHEDULE_ALARM = "com.selnenia.ddpsl.ACTION_SCHEDULE_ALARM";

  public static final String ACTION_BOOT_COMPLETE = "com.selnenia.ddpsl.ACTION_BOOT_COMPLETE";

  private static final long MILLIS_IN_DAY = 86400000L;

  private static final String PREF_CURRENT_TIME_KEY = "pref_current_time_key";

  private static final String PREF_EXPIRATION_ACTION_KEY = "pref_expiration_action_key";

  private static final String PREF_EXPIRATION_TIME_KEY = "pref_expiration_time_key";

  // Kept so that newly scheduled alarms can cancel existing ones.
  private static PendingIntent pendingIntent;

  private static final String TAG = "CheckInService";

  private SharedPreferences mPref;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }


  public static void processBroadcastIntent(Context context) {

  }

  public void scheduleAlarm(long expirationPeriod, String expirationAction) {
    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    // A zero period only clears any pending alarm.
    if (expirationPeriod == 0L) {
      cancelAlarm(alarmManager);
      return;
    }
    mPref.edit().putLong(PREF_EXPIRATION_TIME_KEY, expirationPeriod)
        .putLong(PREF_CURRENT_TIME_KEY, System.currentTimeMillis())
        .putString(PREF_EXPIRATION_ACTION_KEY, expirationAction).commit();
    Intent intent = new Intent(this, CheckInService.class);
    intent.setAction(ACTION_CHECK_IN_EXPIRATION);
    cancelAlarm(alarmManager);
    pendingIntent = PendingIntent.getService(this, 0, intent, 0);
    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + expirationPeriod,
        pendingIntent);
  }

  private void onCheckInExpiration() {
 
  }

  private void onBootComplete() {

  }

  public static void scheduleCheckInAlarm(Context context) {

  }

  private void cancelAlarm(AlarmManager alarmManager) {
    if (pendingIntent != null) {
      alarmManager.cancel(pendingIntent);
      pendingIntent = null;
    } else {
      // No stored intent: rebuild the matching one so an alarm set earlier is still cancelled.
      Intent intent = new Intent(this, CheckInService.class);
      intent.setAction(ACTION_CHECK_IN_EXPIRATION);
      PendingIntent service = PendingIntent.getService(this, 0, intent, 0);
      if (service != null) {
        alarmManager.cancel(service);
      }
    }
  }

  public CheckInService() {
    super(TAG);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    mPref = PreferenceManager.getDefaultSharedPreferences(this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
  
  }
}
