package com.lanrilor.sdk.logger;

import android.content.Context;
import android.util.Log;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Process-wide singleton. All state is static, so every caller shares one timer and one pending
 * upload.
 */
public class TimedLogHandler {

    private static TimedLogHandler timedHandler = null;
    private static Timer timer = null;
    private static TimerTask myTimerTask;
    private static Context mCtx;
    private static long mTimeoutValue;
    private static boolean bIsRunning = false;

    private TimedLogHandler() {
    }

    /**
     * Every call reschedules the upload, even when the handler already exists.
     */
    public static TimedLogHandler getTimedLogHandler(Context context,int timeOut,int tick) {
        mCtx = context;

        if (timedHandler == null) {
            timedHandler = new TimedLogHandler();
        }
        scheduleTimerTask(context,timeOut,tick);
        return timedHandler;
    }

    public static void scheduleTimerTask(Context context,int timeOut,int tick){
        mCtx = context;
        mTimeoutValue = timeOut;
        AWLogCollection.getInstance(mCtx);
        // A cancelled Timer cannot schedule again and a TimerTask cannot be scheduled twice, so a
        // new Timer and a new task are always created below.
        if(bIsRunning)
        {
            if(timer != null)
            {
                timer.cancel();
                boolean cancelled = myTimerTask.cancel();
                if(!cancelled){
                    /**
                     * The previous task could not be cancelled,
                     * hence a new TimerTask is assigned and the timed writer is recreated
                     */
                    myTimerTask = timedHandler.new MyTimerTask();
                    AWLogCollection.createTimedWriter(tick);
                }

            }
        }

        timer = new Timer();
        // MyTimerTask is an inner class, so timedHandler must already exist. It is created here
        // if it does not.
        if (timedHandler == null) {
            timedHandler = new TimedLogHandler();
        }
        myTimerTask = timedHandler.new MyTimerTask();
        //Creating the timed writer for the given tick
        AWLogCollection.createTimedWriter(tick);
        //setting the duration of the timer in seconds
        timer.schedule(myTimerTask, mTimeoutValue*1000);
        bIsRunning = true;
    }

    /**
     * Runs once per schedule, not repeatedly. It reads mCtx when it fires, so it uses the most
     * recently passed context.
     */
    private class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            Log.i("LanriLorSDK", "LogPeriod timeout has expired. Uploading the captured logs now");
            try {
                // LanriLorSDKException is logged and dropped. Other runtime exceptions would end
                // the timer thread.
                SDKManager.init(mCtx.getApplicationContext()).uploadApplicationLogs();
            } catch (LanriLorSDKException e) {
                Log.e("LanriLorSDK", "Error:", e);
            }
        }
    }
}
