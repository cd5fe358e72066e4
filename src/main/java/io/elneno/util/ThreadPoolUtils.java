/*
 * Holds one lazily created scheduled executor shared by callers. dispose shuts it down and clears
 * it, so the next getInstance builds a fresh one.
 */
package io.elneno.util;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

/**
 * 线程池
 */
public class ThreadPoolUtils {

    private static ScheduledThreadPoolExecutor executor;

    public synchronized static ScheduledThreadPoolExecutor getInstance() {
        if (executor != null) {
            return executor;
        }
        ThreadFactory threadFactory = new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable r) {
                final Thread thread = new Thread(r);
                // The name is taken literally, with no formatting, so every pool thread carries
                // the same name.
                thread.setName("elneno-%d");
                return thread;
            }
        };
        executor = new ScheduledThreadPoolExecutor(3, threadFactory);
        executor.setMaximumPoolSize(5);
        return executor;
    }

    public static void dispose() {
        if (executor == null) {
            return;
        }
        // shutdownNow cancels queued and periodic tasks and interrupts running ones.
        executor.shutdownNow();
        executor = null;
    }

}
