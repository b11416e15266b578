package com.selnenia.ddpsl.fileexplore;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Bounded worker pools for the file explorer's background loads. A full queue rejects the task
 * with RejectedExecutionException, which the caller handles.
 */
public class DGThreadPoolExecutor {
    private static final int CORE_POOL_SIZE = 2;
    private static final int MAX_POOL_SIZE = 4;
    private static final int QUEUE_SIZE = 128;
    private static final long KEEP_ALIVE_SECONDS = 30;

    public static ThreadPoolExecutor getNewThreadPool() {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
                KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(QUEUE_SIZE));
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
