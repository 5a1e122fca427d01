package com.welrarex.middleware.upload;

import com.welrarex.middleware.log.LogcatManager;

import java.io.File;

/**
 * Deletes the temporary copy saved only for an upload once the upload has succeeded. After a
 * failure the copy is kept.
 */
public class UploadCallback {
    private final String path;

    public UploadCallback(String path) {
        this.path = path;
    }

    public void onUploaded(boolean success) {
        if (success && path != null) {
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                LogcatManager.printLogcat("could not delete %s", path);
            }
        }
    }
}
