package com.welrarex.middlewareInterface.bean;

/**
 * A feature exchanged with a peer: its sku and its comma-separated values.
 */
public class FeatureResult {
    public String feature;
    public String sku;
}
