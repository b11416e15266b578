/*
 * Starts CheckInService with its boot-complete action on any broadcast it receives, so the stored
 * check-in deadline is set again or enforced.
 */
package com.selnenia.ddpsl.settings.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CheckInReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    CheckInService.processBroadcastIntent(context);
  }
}
