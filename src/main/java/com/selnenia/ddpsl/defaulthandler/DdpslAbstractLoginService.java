/*
 * An IntentService base that calls the subclass's checkin() when an incoming intent carries the
 * checkin operation code. getIntentForCheckin builds such an intent, addressed to DDPService. The
 * interval and last checkin time are static values shared by all subclasses.
 */
package com.selnenia.ddpsl.defaulthandler;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.selnenia.ddpsl.ddp.DDPService;

/**
 * Defines an abstract super class "Checkin service".
 * Subclasses give the checkin implementation.
 */
public abstract class DdpslAbstractLoginService extends IntentService {
	private static final String KEY_OPERATION = "key_operation";
	private static final int OPERATION_CHECKIN = 1002;
	/**
	 * 4 * 60 * 60 * 1000 = 14,400,000 ms, or four hours; setCheckinInterval overwrites it for
	 * every subclass.
	 */
	public static long MIN_CHECKIN_INTERVAL = 4 * 60 * 60 * 1000; // milliseconds
	/**
	 * Protected so subclasses can record it; it reads 0 until set.
	 */
	protected static long sLastCheckinTime;

	public DdpslAbstractLoginService(String name) {
		super(name);
	}

	public abstract void checkin(); // subclasses implement the specific checkin

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing extra gives -1, which matches no case, so the intent is ignored.
		int operation = intent.getIntExtra(KEY_OPERATION, -1);
		switch (operation) {
		case OPERATION_CHECKIN:
			checkin();
			break;
		}
	}

	public static Intent getIntentForCheckin(Context context) {
		// The extra is the code that onHandleIntent checks before calling checkin().
		Intent intent = new Intent(context, DDPService.class);
		intent.putExtra(KEY_OPERATION, OPERATION_CHECKIN);
		return intent;
	}

	public static void init() {
		// no operation now
	}

	public static long getLastCheckInTime() {
		return sLastCheckinTime;
	}

	public static long getCheckinInterval() { // in milliseconds
		return MIN_CHECKIN_INTERVAL;
	}

	public static void setCheckinInterval(long millis) {
		MIN_CHECKIN_INTERVAL = millis;
	}
}
