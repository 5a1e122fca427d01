/*
 * Holds the sku a picture belongs to and the picture's path; PictureInfo adds the feature id and
 * score.
 */
package com.welrarex.middleware.bean;

/**
 * A row of the picture table.
 */
public class Picture {
    protected String sku;
    protected String path;

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
