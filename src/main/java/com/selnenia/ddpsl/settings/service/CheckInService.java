/*
 * Keeps a check-in deadline and acts when it passes. scheduleCheckInAlarm and
 * processBroadcastIntent start this IntentService with an action, and onHandleIntent dispatches
 * that action on the worker thread. scheduleAlarm stores the period, start time and expiration
 * action in default shared preferences, then sets an RTC_WAKEUP alarm that restarts the service
 * with ACTION_CHECK_IN_EXPIRATION. onBootComplete recomputes the remaining time from those stored
 * values. The static pendingIntent is shared by every instance in the process, so each new alarm
 * replaces the previous one.
 */
package com.selnenia.ddpsl.settings.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.selnenia.ddgmobilesdk.DdgMobilePolicy;
import com.selnenia.ddpsl.app.SLAppLauncherExt;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.settings.activity.SLPolicyViolation;

public class CheckInService extends IntentService {
  public static final String ACTION_CHECK_IN_EXPIRATION =
      "com.selnenia.ddpsl.ACTION_CHECK_IN_EXPIRATION";

  public static final String ACTION_SCHEDULE_ALARM = "com.selnenia.ddpsl.ACTION_SCHEDULE_ALARM";

  public static final String ACTION_BOOT_COMPLETE = "com.selnenia.ddpsl.ACTION_BOOT_COMPLETE";

  /**
   * Converts the policy's day count to alarm milliseconds; for example, 3 days becomes 259,200,000
   * ms.
   */
  private static final long MILLIS_IN_DAY = 86400000L;

  /**
   * Wall-clock time when the current period started; added to the stored period it gives the
   * deadline.
   */
  private static final String PREF_CURRENT_TIME_KEY = "pref_current_time_key";

  private static final String PREF_EXPIRATION_ACTION_KEY = "pref_expiration_action_key";

  private static final String PREF_EXPIRATION_TIME_KEY = "pref_expiration_time_key";

  // Kept so that newly scheduled alarms can cancel existing ones.
  private static PendingIntent pendingIntent;

  private static final String TAG = "CheckInService";

  private SharedPreferences mPref;

  @Override
  public IBinder onBind(Intent intent) {
    // The service is only started through startService; binding is not offered.
    return null;
  }


  /** From CheckInReceiver (boot completed): the alarm is set again from what was stored. */
  public static void processBroadcastIntent(Context context) {
    context.startService(new Intent(context, CheckInService.class).setAction(ACTION_BOOT_COMPLETE));
  }

  public void scheduleAlarm(long expirationPeriod, String expirationAction) {
    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    // A zero period only clears any pending alarm.
    if (expirationPeriod == 0L) {
      mPref.edit().remove(PREF_EXPIRATION_TIME_KEY).remove(PREF_CURRENT_TIME_KEY).commit();
      cancelAlarm(alarmManager);
      return;
    }
    mPref.edit().putLong(PREF_EXPIRATION_TIME_KEY, expirationPeriod)
        .putLong(PREF_CURRENT_TIME_KEY, System.currentTimeMillis())
        .putString(PREF_EXPIRATION_ACTION_KEY, expirationAction).commit();
    Intent intent = new Intent(this, CheckInService.class);
    intent.setAction(ACTION_CHECK_IN_EXPIRATION);
    // cancelAlarm sets the static field to null, so it must run before the new PendingIntent is
    // stored; called afterwards, it would cancel and drop the new alarm.
    cancelAlarm(alarmManager);
    // The same component, action and request code 0 let the intent that cancelAlarm rebuilds match
    // this one.
    pendingIntent = PendingIntent.getService(this, 0, intent, 0);
    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + expirationPeriod,
        pendingIntent);
  }

  /** No check-in within the period: the policy's action runs (the admin lock, else the wipe). */
  private void onCheckInExpiration() {
    String action = mPref.getString(PREF_EXPIRATION_ACTION_KEY, "");
    // The deadline is cleared before acting, so a later onBootComplete reads period 0 and does
    // nothing; the action key stays stored.
    mPref.edit().remove(PREF_EXPIRATION_TIME_KEY).remove(PREF_CURRENT_TIME_KEY).commit();
    if (DdgMobilePolicy.LoginFailureAction.getByValue(action) == DdgMobilePolicy.LoginFailureAction.LOCK) {
      SLAppState.getInstance(this).sendAppEvent(SLAppState.SLAppEvent.APP_EVENT_ADMIN_LOCK);
    } else {
      SLAppLauncherExt.getInstance(this).showWipeScreen(SLPolicyViolation.POLICY_VIOLATION_TYPE_MAX_TIME_OUT);
    }
  }

  /** The time left of the stored period is set again; a period already over expires now. */
  private void onBootComplete() {
    long period = mPref.getLong(PREF_EXPIRATION_TIME_KEY, 0L);
    if (period == 0L) {
      return;
    }
    // For example, start 1,000,000, period 500,000 and now 1,200,000 give left 300,000.
    // scheduleAlarm then stores 300,000 starting now, so the deadline stays at 1,500,000 across
    // further restarts.
    long left = mPref.getLong(PREF_CURRENT_TIME_KEY, 0L) + period - System.currentTimeMillis();
    if (left <= 0L) {
      onCheckInExpiration();
    } else {
      scheduleAlarm(left, mPref.getString(PREF_EXPIRATION_ACTION_KEY, ""));
    }
  }

  /** After a check-in or a policy change: the expiration period starts again. */
  public static void scheduleCheckInAlarm(Context context) {
    context.startService(new Intent(context, CheckInService.class).setAction(ACTION_SCHEDULE_ALARM));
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
    // Set before any onHandleIntent call, and every handler reads it.
    mPref = PreferenceManager.getDefaultSharedPreferences(this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Null or unknown actions fall through and do nothing. IntentService handles intents one at a
    // time, so the preference edits of these handlers never interleave.
    String action = intent == null ? null : intent.getAction();
    if (ACTION_SCHEDULE_ALARM.equals(action)) {
      // A policy value of 0 days gives period 0, which clears the alarm instead of setting one.
      scheduleAlarm(DdgMobilePolicy.getCheckinExpiration() * MILLIS_IN_DAY,
          DdgMobilePolicy.getCheckinExpirationAction().getValue());
    } else if (ACTION_CHECK_IN_EXPIRATION.equals(action)) {
      onCheckInExpiration();
    } else if (ACTION_BOOT_COMPLETE.equals(action)) {
      onBootComplete();
    }
  }
}
