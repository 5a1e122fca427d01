package com.welrarex.middleware.bean;

/**
 * The newest model the server offers to this device.
 */
public class ModelInfo {
    public String md5;
    public int version;
    public String url;

    public void applyResult(OsDeviceResult result) {
        if (result == null || result.data == null) {
            return;
        }
        md5 = result.data.model_md5;
        version = result.data.model_version;
        url = result.data.model_url;
    }
}
