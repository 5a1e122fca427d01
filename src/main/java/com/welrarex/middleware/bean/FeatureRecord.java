/*
 * Pairs a feature vector with its id and sku and exposes them to hnswlib through Item: id() and
 * vector() return the same fields as getId and getFeatures, and dimensions() is the array's
 * length.
 */
package com.welrarex.middleware.bean;

import com.github.jelmerk.hnswlib.core.Item;

/**
 * One feature vector of a sku, the item type of the nearest-neighbour index.
 */
public class FeatureRecord implements Item<String, float[]> {
    private String sku;
    /**
     * The array is stored and returned as given, not copied, so it is shared with whoever passed
     * it in or reads it.
     */
    private final float[] features;
    private final String id;
    /**
     * Set by FeatureBatch.add: false for features with score 1, true for all others.
     */
    private boolean dynamic;

    public FeatureRecord(String sku, float[] features, String id) {
        this.sku = sku;
        this.features = features;
        this.id = id;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public float[] getFeatures() {
        return features;
    }

    public String getId() {
        return id;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public float[] vector() {
        return features;
    }

    @Override
    public int dimensions() {
        return features.length;
    }
}
