package com.welrarex.middleware.callback;

import com.github.jelmerk.hnswlib.core.ProgressListener;

/**
 * Progress of a load, type 0: reading the stored features fills the first half
 * (notifyModelLoadProgress), adding them to the index, as its bulk-add listener, the second half
 * (notifyUpgradeProgress).
 */
public interface StoreInfoCallback extends ProgressListener {
    void notifyModelLoadProgress(int cur, int total);

    void notifyUpgradeProgress(int cur, int total);

    @Override
    default void updateProgress(int workDone, int max) {
        notifyUpgradeProgress(workDone, max);
    }
}
