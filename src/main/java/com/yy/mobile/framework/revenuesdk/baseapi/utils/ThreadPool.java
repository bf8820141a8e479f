/*
 * Gives process-wide access to one executor that runs tasks on the main thread.
 */
package com.yy.mobile.framework.revenuesdk.baseapi.utils;

import android.os.Handler;
import android.os.Looper;

public class ThreadPool {

    private static final ThreadPool DEFAULT = new ThreadPool();
    private final MainThreadExecutor mainThreadIO = new MainThreadExecutor();

    public static ThreadPool getDefault() {
        return DEFAULT;
    }

    public MainThreadExecutor mainThreadIO() {
        return mainThreadIO;
    }

    /**
     * Runs tasks on the main thread through one Handler of the main Looper.
     */
    public static class MainThreadExecutor {
        /**
         * The Handler is bound to the main Looper explicitly, so the executor can be built on any
         * thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        public void postDelay(Runnable task, long delayMillis) {
            handler.postDelayed(task, delayMillis);
        }

        /**
         * Removes only pending posts of that same Runnable object, so a caller keeps the instance
         * it posted.
         */
        public void removeCallback(Runnable task) {
            handler.removeCallbacks(task);
        }
    }
}
