package com.welrarex.middleware.callback;

import com.github.jelmerk.hnswlib.core.ProgressListener;

/**
 * Progress of loading features and the model; it is also the index's bulk-add listener.
 */
public interface StoreInfoCallback extends ProgressListener {
    void notifyModelLoadProgress(int cur, int total);

    void notifyUpgradeProgress(int cur, int total);

    @Override
    default void updateProgress(int workDone, int max) {
        notifyModelLoadProgress(workDone, max);
    }
}
