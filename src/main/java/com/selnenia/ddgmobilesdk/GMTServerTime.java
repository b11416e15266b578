/*
 * Supplies a GMT clock corrected from an SNTP server. A background fetch stores offset = server
 * time minus SystemClock.elapsedRealtime() in its own preferences file. getCurrentTime adds the
 * current elapsedRealtime back, so the result keeps advancing without further network calls. A
 * stored offset of 0 means none, in which case the device's GMT time is returned and a new fetch
 * starts if the network is up.
 */
package com.selnenia.ddgmobilesdk;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
class GMTServerTime {

    private static GMTServerTime sGMTTimeInstance;
    private static SharedPreferences sSharedPref;

    private GMTServerTime(){

    }

    // The stored offset is checked on the call that creates the singleton.
    static GMTServerTime getInstance(){
        if(sGMTTimeInstance == null){
            synchronized (GMTServerTime.class){
                sGMTTimeInstance = createGMTTimeInstance();
                sGMTTimeInstance.validateStoredTime();
            }
        }
        return sGMTTimeInstance;
    }

    void init() {

    }

    private void validateStoredTime() {
        if (SdkUtils.isNetworkAvailable()) {
            SharedPreferences pref = getGMTPref();
            if (pref != null) {
                long timeOffset = 0;

                try {
                    timeOffset = pref.getLong("key_time_offset", 0);
                } catch (Throwable t) {
                }

                // Zero is the default read back when no offset has been stored, so it triggers a
                // fetch.
                if (timeOffset == 0) {
                    getServerTime();
                }
            }
        }
    }

    private synchronized static GMTServerTime createGMTTimeInstance() {
        if (sGMTTimeInstance == null) { //if there is no instance available... create new one
            sGMTTimeInstance = new GMTServerTime();
        }
        return sGMTTimeInstance;
    }

    long getCurrentTime() {
        long timeOffset = 0;
        SharedPreferences pref = getGMTPref();
        if (pref != null) {
            try {
                timeOffset = pref.getLong("key_time_offset", 0);
            } catch (Throwable t) {
            }
        }
        if (timeOffset != 0) {
            // Example: a server time of 1,000,000 ms at elapsedRealtime 200 stores 999,800; at
            // elapsedRealtime 500 this returns 1,000,300.
            return (timeOffset + SystemClock.elapsedRealtime()); // get GMT time value by adding local system time stamp with timeOffset
        } else {
            // Each call without a stored offset can start another fetch, until one succeeds and
            // stores its offset.
            validateStoredTime();
            Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            return now.getTimeInMillis();
        }
    }

    void clearPref() {
        SharedPreferences pref = getGMTPref();
        if (pref != null) {
            pref.edit().clear().commit();
        }

    }

    private void getServerTime() {
        // Only one task is submitted, so the pool starts a single thread; shutdown lets that task
        // finish and then frees the thread.
        ExecutorService executor = Executors.newFixedThreadPool(5);
        executor.execute(() -> {
                SntpClient client = new SntpClient();
                // Waits up to 6000 ms; on failure nothing is stored and the offset stays 0.
                if (client.requestTime("time-c.nist.gov", 6000)) {
                    SharedPreferences pref = null;
                    try {
                        pref = getGMTPref();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(pref != null) {
                        pref.edit().putLong("key_time_offset", (client.getNtpTime() - SystemClock.elapsedRealtime())).commit();
                    }
                }
        });
        executor.shutdown();
    }


    private SharedPreferences getGMTPref() {
        if (sSharedPref == null) {
            sSharedPref = new SdkSharedPreferences("sdkpref_gmt_time");
        }
        return sSharedPref;
    }
}
