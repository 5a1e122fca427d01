/*
 * Builds one FeatureBatch by counting the stored features, then reading them in pages of 1000 by
 * offset and reporting progress after each page.
 */
package com.welrarex.middleware.database;

import com.welrarex.middleware.bean.FeatureBatch;
import com.welrarex.middleware.callback.StoreInfoCallback;

/**
 * Reads every stored feature of the current model version, a page at a time.
 */
public class FeatureLoader {
    private static final int PAGE = 1000;

    public FeatureBatch load(StoreInfoCallback progress) {
        FeatureBatch batch = new FeatureBatch();
        FeatureDatabase database = FeatureDatabase.getInstance();
        int total = database.countFeatures();
        // For 2500 features the pages are 1000 at 0, 1000 at 1000 and 500 at 2000, with progress
        // 1000, 2000 and 2500 of 2500; with none, the batch stays empty and progress is never
        // called.
        for (int start = 0; start < total; start += PAGE) {
            database.queryFeatures(batch, Math.min(PAGE, total - start), start);
            if (progress != null) {
                progress.notifyModelLoadProgress(Math.min(start + PAGE, total), total);
            }
        }
        return batch;
    }
}
