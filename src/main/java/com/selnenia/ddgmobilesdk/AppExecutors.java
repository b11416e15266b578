/*
 * A single process-wide holder, created lazily under the lock of getInstance, supplies a fixed
 * pool for blocking work and an executor that hands tasks to the main looper.
 */
package com.selnenia.ddgmobilesdk;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide executors: a pool for server calls and the main (UI) thread.
 */
public class AppExecutors {
    private static AppExecutors sInstance;

    /**
     * At most three tasks run at once; further ones wait in the pool's queue.
     */
    private final ExecutorService mNetworkIO = Executors.newFixedThreadPool(3);
    private final Executor mMainThread = new Executor() {
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            // Posting queues the task even when called on the main thread, so it runs later, never
            // inline.
            mHandler.post(command);
        }
    };

    private AppExecutors() {
    }

    public static synchronized AppExecutors getInstance() {
        if (sInstance == null) {
            sInstance = new AppExecutors();
        }
        return sInstance;
    }

    public ExecutorService networkIO() {
        return mNetworkIO;
    }

    public Executor mainThread() {
        return mMainThread;
    }
}
