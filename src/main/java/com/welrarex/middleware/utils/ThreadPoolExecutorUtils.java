/*
 * Holds three executors that live for the whole process and are created once, when the class
 * loads. Feature work goes to a single thread, so its tasks run one after another in submission
 * order. Other work goes to a cached pool that adds threads as needed. Periodic tasks share one
 * scheduler thread. Every thread is a daemon, so none of them keeps the JVM alive.
 */
package com.welrarex.middleware.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The middleware's threads: one core thread for feature work (so it runs in order), a pool for
 * other work, and a scheduler for periodic tasks. All are daemon threads.
 */
public class ThreadPoolExecutorUtils {
    private static final ExecutorService core = Executors.newSingleThreadExecutor(factory("mw-core"));
    private static final ExecutorService other = Executors.newCachedThreadPool(factory("mw-other"));
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, factory("mw-scheduler"));

    /**
     * Each thread made by one factory gets the same fixed name, so all the threads of the cached
     * pool are named "mw-other".
     */
    private static ThreadFactory factory(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    public static void executeOnCore(Runnable runnable) {
        core.execute(runnable);
    }

    public static void executeOnOther(Runnable runnable) {
        other.execute(runnable);
    }

    /**
     * All periodic tasks share the one scheduler thread, so a slow run delays every other task. A
     * run that throws cancels that task's later runs.
     */
    public static ScheduledFuture<?> scheduleAtFixedRate(Runnable runnable, long initialDelay, long period, TimeUnit unit) {
        return scheduler.scheduleAtFixedRate(runnable, initialDelay, period, unit);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets callers and their loops see the interruption after
            // the sleep ends early.
            Thread.currentThread().interrupt();
        }
    }
}
