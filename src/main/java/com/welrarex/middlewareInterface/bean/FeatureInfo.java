package com.welrarex.middlewareInterface.bean;

/**
 * One learned feature of a sku and the picture it came from.
 */
public class FeatureInfo {
    public String id;
    public String file;
    public String sku;
    public boolean isFast;
}
