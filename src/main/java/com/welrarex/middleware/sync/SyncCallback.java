package com.welrarex.middleware.sync;

import com.welrarex.middlewareInterface.bean.FeatureResult;

/**
 * What {@link SyncServer} asks of the middleware when a peer device offers or requests a feature.
 */
public interface SyncCallback {
    /**
     * Whether a feature of this sku, learned under this model version, may be taken.
     */
    boolean checkSync(String sku, String modelVersion);

    /**
     * Takes a feature a peer sent, after {@link #checkSync} allowed it.
     */
    void onReceiveFeature(FeatureResult featureResult);

    /**
     * The stored feature with this id, or null when there is none.
     */
    FeatureResult getFeature(String sku, String id);
}
