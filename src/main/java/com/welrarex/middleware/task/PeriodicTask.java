/*
 * Deletes recognition records whose stored time is more than 30 days before the moment the task
 * runs.
 */
package com.welrarex.middleware.task;

import com.welrarex.middleware.database.FeatureDatabase;

/**
 * Upkeep run every 30 minutes: drops recognition records older than 30 days.
 */
public class PeriodicTask implements Runnable {
    /**
     * The L keeps this in long arithmetic; in int, 2,592,000,000 would overflow.
     */
    private static final long KEEP_MILLIS = 30L * 24 * 60 * 60 * 1000;

    @Override
    public void run() {
        FeatureDatabase database = FeatureDatabase.getInstance();
        if (database != null) {
            database.deleteRecordsBefore(String.valueOf(System.currentTimeMillis() - KEEP_MILLIS));
        }
    }
}
