/*
 * Mirrors calls to android.util.Log. Error and genericLog calls also add timestamped lines to an
 * in-memory generic buffer, and directLog calls add them to a direct buffer. Each buffer is
 * persisted to shared preferences by a task posted to a background HandlerThread. The singleton
 * constructor loads both buffers from preferences and starts that thread. logToBuffer appends and
 * trims under the list's lock, and saveLogToFile later snapshots the list under the same lock
 * before writing it. getGenericErrorLog and getDirectLogText read the buffers back, and
 * clearAllLog empties both the buffers and their stored copies.
 */
package com.selnenia.ddpsl.debug;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.settings.SLSettingsMgr;
import com.selnenia.ddpsl.settings.SLSharedPreferences;
import com.selnenia.ddpsl.utility.PrefUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class SLLog {
	private final static String TAG = SLLog.class.getSimpleName();

	/**
	 * Target size for trimLog: once it fires, it removes the oldest entries until at most this
	 * many remain.
	 */
	private static final int LOG_LOW_WATERMARK = 400;
	/**
	 * Threshold used by getLogFromArray when formatting the generic buffer.
	 */
	private static final int LOG_HIGH_WATERMARK = 500;
	/**
	 * trimLog acts only above this size, so a buffer grows to 501 entries and then drops back to
	 * 400.
	 */
	private static final int MAX_LOG_LINES = 500;

	/**
	 * Selector codes choosing both the buffer and the preference key in logToBuffer,
	 * getLogFromfile and saveLogToFile.
	 */
	private static final int GENERIC_ERROR = 1002;
	private static final int DIRECT_LOG = 1004;

	/**
	 * These strings are used as shared-preference keys, not as file paths.
	 */
	private static final String GENERIC_ERROR_LOG_FILE = "ErrorDebug.log";
	private static final String DIRECT_LOG_FILE = "DirectDebug.log";


	/**
	 * Static because the static helpers pass it to SLSettingsMgr; it is assigned by the
	 * constructor.
	 */
	private static Context mContext = null;
	/**
	 * Each list also serves as the lock object shared by logToBuffer and the save task.
	 */
	private ArrayList<String> mGenericLog = null;
	private ArrayList<String> mDirectLog = null;

	private static SLLog _instance = null;

	/**
	 * Volatile because the constructor writes these once and saveLogToFile reads them from
	 * whichever thread is logging.
	 */
	private static volatile Looper sServiceLooper;
	private static volatile Handler sServiceHandler;

	/*
	 * Get single instance of SLLogs.
	 */
	public static synchronized SLLog getInstance() {
		// Creation happens under the class lock, so only one instance and one HandlerThread are
		// ever started.
		if (_instance == null) {
			_instance = new SLLog();
		}

		return _instance;
	}

	/*
	 * Private constructor.
	 */
	private SLLog() {
		// initialize context object.
		mContext = PrefUtils.getPackageContext(SLAppState.getContext());

		// read the log buffer from the shared preferences
		mGenericLog = getLogFromfile(GENERIC_ERROR);
		mDirectLog = getLogFromfile(DIRECT_LOG);

		// The thread starts after the buffers are loaded; saveLogToFile posts to sServiceHandler,
		// which exists only once this constructor has finished.
		HandlerThread thread = new HandlerThread("SLLog");
		thread.start();

		sServiceLooper = thread.getLooper();
		sServiceHandler = new Handler(sServiceLooper);
	}

	// Remove the caching log
	public static void clearAllLog() {
		// Removes both keys with separate commits, then empties the in-memory buffers; getInstance
		// creates the singleton if it does not exist yet.
		SLSettingsMgr slSetting = SLSettingsMgr.getInstance(mContext);
		SLSharedPreferences pref = slSetting.getSharedPreferences();
		pref.edit().remove(GENERIC_ERROR_LOG_FILE)
				.commit();
		pref.edit().remove(DIRECT_LOG_FILE)
				.commit();
		getInstance().mGenericLog.clear();
		getInstance().mDirectLog.clear();
	}

	/*
	 * Wrappers around android.util.Log
	 */
	public static int d(String tag, String msg) {
		// Message-only wrappers return Log's result, or -1 without logging anything when msg is
		// null.
		if (msg != null) {
			return Log.d(tag, msg);
		}

		return -1;
	}

	public static int d(String tag, String msg, Throwable tr) {
		// Throwable wrappers log only when tr is non-null, replace a null msg with an empty
		// string, and return -1 in every case.
		if (tr != null) {
			Log.d(tag, (msg == null) ? "" : msg, tr);
		}

		return -1;
	}

	public static int e(String tag, String msg) {
		if (msg != null) {
			// logToBuffer must run first: its getInstance call creates the handler that
			// saveLogToFile posts to. The save is queued, so the stored copy can lag behind
			// logcat.
			logToBuffer(GENERIC_ERROR, msg);
			saveLogToFile(GENERIC_ERROR);
			return Log.e(tag, msg);
		}

		return -1;
	}

	public static int e(String tag, String msg, Throwable tr) {
		if (tr != null) {
			// The stack trace text is appended directly after the message, with no separator.
			logToBuffer(GENERIC_ERROR, ((msg == null) ? "" : msg) + Log.getStackTraceString(tr));
			saveLogToFile(GENERIC_ERROR);
			Log.e(tag, (msg == null) ? "" : msg, tr);
		}

		return -1;
	}

	public static String getStackTraceString(Throwable tr) {
		String backtrace = Log.getStackTraceString(tr);
		return backtrace;
	}

	public static int i(String tag, String msg) {
		if (msg != null) {
			return Log.i(tag, msg);
		}

		return -1;
	}

	public static int i(String tag, String msg, Throwable tr) {
		if (tr != null) {
			Log.i(tag, (msg == null) ? "" : msg, tr);
		}

		return -1;
	}

	public static boolean isLoggable(String tag, int level) {
		return Log.isLoggable(tag, level);
	}

	public static int println(int priority, String tag, String msg) {
		return Log.println(priority, tag, msg);
	}

	public static int v(String tag, String msg) {
		if (msg != null) {
			return Log.v(tag, msg);
		}

		return -1;
	}

	public static int v(String tag, String msg, Throwable tr) {
		if (tr != null) {
			Log.v(tag, (msg == null) ? "" : msg, tr);
		}

		return -1;
	}

	/**
	 * Unlike the message-plus-throwable overloads, this one returns Log's result when tr is
	 * present.
	 */
	public static int w(String tag, Throwable tr) {
		if (tr != null) {
			return Log.w(tag, tr);
		}

		return -1;
	}

	public static int w(String tag, String msg, Throwable tr) {
		if (tr != null) {
			Log.w(tag, (msg == null) ? "" : msg, tr);
		}

		return -1;
	}

	public static int w(String tag, String msg) {
		if (msg != null) {
			return Log.w(tag, msg);
		}

		return -1;
	}

	public static int wtf(String tag, Throwable tr) {
		if (tr != null) {
			return Log.wtf(tag, tr);
		}

		return -1;
	}

	public static int wtf(String tag, String msg) {
		if (msg != null) {
			return Log.wtf(tag, msg);
		}

		return -1;
	}

	public static int wtf(String tag, String msg, Throwable tr) {
		if (tr != null) {
			Log.wtf(tag, (msg == null) ? "" : msg, tr);
		}

		return -1;
	}

	/*
	 * Log on GenericLog
	 */
	public static int genericLog(String tag, String msg) {
		if (msg != null) {
			logToBuffer(GENERIC_ERROR, msg);
			saveLogToFile(GENERIC_ERROR);
			// Records into the same buffer as e() but writes to logcat at info level.
			return Log.i(tag, msg);
		}

		return -1;
	}

	public static int genericLog(String tag, String msg, Throwable tr) {
		if (tr != null) {
			logToBuffer(GENERIC_ERROR, ((msg == null) ? "" : msg) + Log.getStackTraceString(tr));
			saveLogToFile(GENERIC_ERROR);
			Log.i(tag, (msg == null) ? "" : msg, tr);
		}

		return -1;
	}

	/*
	 * Log on DirectLog
	 */
	public static int directLog(String tag, String msg) {
		if (msg != null) {
			logToBuffer(DIRECT_LOG, msg);
			saveLogToFile(DIRECT_LOG);
			return Log.i(tag, msg);
		}

		return -1;
	}

	/*
	 * Get the log files
	 */
	public static String getGenericErrorLog() {
		// Formatting trims the live buffer itself, not a copy.
		return getLogFromArray(getInstance().mGenericLog);
	}

	private static ArrayList<String> getLogFromfile(int type) {
		SLSettingsMgr slSetting = SLSettingsMgr.getInstance(mContext);
		SLSharedPreferences pref = slSetting.getSharedPreferences();

		List<String> tempList = new ArrayList<String>();
		// With this fallback, a fresh buffer starts with the two entries "No Logs<br>" and
		// "Exits<br>".
		tempList.add("No Logs<br>");
		tempList.add("Exits<br>");
		String tempString = arrayToString(tempList);

		String value = null;

		switch (type) {
		case GENERIC_ERROR:
			value = pref.getStringClear(
					GENERIC_ERROR_LOG_FILE, tempString);

			break;

		case DIRECT_LOG:
			value = pref.getStringClear(
					DIRECT_LOG_FILE, tempString);

			break;
		}

		// The value is split on LF or CRLF; String.split drops trailing empty strings, so
		// arrayToString's final CRLF adds no empty entry. A null value gives a null list, which
		// logToBuffer skips.
		return ((value != null) ? new ArrayList<String>(
				Arrays.asList(value.split("\\r?\\n"))) : null);
	}

	public static String getDirectLogText() {
		ArrayList<String> logs = getInstance().mDirectLog;
		// Returns null for a missing or empty buffer; otherwise entries are joined with CRLF and
		// no trailing separator.
		if (logs == null || logs.size() <= 0) {
			return null;
		}

		return TextUtils.join("\r\n", logs);
	}

	private static String getLogFromArray(ArrayList<String> cachelog) {
		StringBuilder log = new StringBuilder();

		if (cachelog.size() > LOG_HIGH_WATERMARK) {
			// Example: with 503 entries, cIndex runs from 3 down to 0 and removes the four oldest,
			// leaving 499. Going downward keeps the lower indexes unshifted.
			for (int cIndex = cachelog.size() - LOG_HIGH_WATERMARK; cIndex >= 0; cIndex--) {
				if ((cIndex < cachelog.size())) {
					cachelog.remove(cIndex);
				}
			}
		}

		for (String cacheItem : cachelog) {
			log.append(cacheItem);
			log.append("\r\n");
		}

		return log.toString();
	}

	private static void logToBuffer(int type, String message) {
		// Entry form is "yyyy-MM-dd HH:mm:ss-message<br>"; if the timestamp is null, the prefix
		// becomes the text "null".
		String msg = getCurrentTimeStamp() + "-" + message + "<br>";

		ArrayList<String> list = null;
		switch (type) {
		case GENERIC_ERROR:
			list = getInstance().mGenericLog;
			break;

		case DIRECT_LOG:
			list = getInstance().mDirectLog;
			break;
		}

		if (list != null) {
			// Appending and trimming hold the list lock, so a save snapshot never sees a
			// half-trimmed list.
			synchronized (list) {
				list.add(msg);
				trimLog(list);
			}
		}
	}

	private static List<String> trimLog(List<String> genericLog) {
		// Drop the oldest entries down to the low watermark
		if (genericLog.size() > MAX_LOG_LINES) {
			// Example: at 501 entries, 101 oldest are removed, leaving 400.
			do {
				genericLog.remove(0);
			} while (genericLog.size() > LOG_LOW_WATERMARK);
		}

		return genericLog;
	}

	@SuppressWarnings("finally")
	private static String arrayToString(List<String> cachelog) {
		String log = "No Log exists, out of memory" + "\r\n";
		StringBuilder logBuilder = new StringBuilder();

		try {
			// Every item, including the last, is followed by CRLF.
			for (String cacheItem : cachelog) {
				logBuilder.append(cacheItem);
				logBuilder.append("\r\n");
			}
		} catch (Exception e) {
			clearAllLog();
			System.gc();
			logBuilder.append("No Log exists <br>");
			logBuilder.append("\r\n");
		} finally {
			try {
				// log keeps its initial out-of-memory text only if toString itself fails.
				log = logBuilder.toString();
			} catch (OutOfMemoryError outofmemory) {
				clearAllLog();
			}
			// returning here also swallows any error thrown while building
			return log;
		}
	}

	private static void saveLogToFile(int type) {
		// Each call queues one task on the single HandlerThread, so writes run in call order and a
		// later snapshot overwrites an earlier one.
		sServiceHandler.post(new Runnable() {
			@Override
			public void run() {
				SLSettingsMgr slSetting = SLSettingsMgr.getInstance(mContext);
				SLSharedPreferences pref = slSetting.getSharedPreferences();

				switch (type) {
				case GENERIC_ERROR:
					ArrayList<String> clonegenericLog;

					Object genericlock = getInstance().mGenericLog;
					// The list is trimmed and copied while holding its lock, and the string is
					// built and committed outside the lock so logging threads are not held up by
					// the write.
					synchronized (genericlock) {
						clonegenericLog = new ArrayList<String>(
								trimLog(getInstance().mGenericLog));
					}
					String genericLog = arrayToString(clonegenericLog);

					pref.edit().putStringClear(GENERIC_ERROR_LOG_FILE, genericLog)
							.commit();
					break;

				case DIRECT_LOG:
					ArrayList<String> clonedirectLog;
					Object directlock = getInstance().mDirectLog;
					synchronized (directlock) {
						clonedirectLog = new ArrayList<String>(
								trimLog(getInstance().mDirectLog));
					}
					String directLog = arrayToString(clonedirectLog);

					pref.edit().putStringClear(DIRECT_LOG_FILE, directLog)
							.commit();
					break;
				}
			}
		});
	}

	public static String getCurrentTimeStamp() {
		try {
			// A new formatter is made for each call because SimpleDateFormat is not thread-safe
			// and this runs on any logging thread; on failure it returns null.
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			Date date = new Date();

			return dateFormat.format(date);

		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			Log.d(TAG, "Exception caught : ", e);

			return null;
		}
	}
}
