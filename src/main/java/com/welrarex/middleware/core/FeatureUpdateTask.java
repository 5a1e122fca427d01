/*
 * Stores one learned image feature and, optionally, uploads the full photo; callers set the fields
 * with the setters before the task runs. When learning is on and features were set, run() joins
 * the vector into a comma-separated string, saves it through FeatureDatabase with score 0, and
 * adds a FeatureRecord keyed by the returned row id to the core's feature store. It then passes
 * that id and SKU to sendFeature and uploads if asked. With learning off it only uploads, and the
 * core always comes from the Middleware singleton cast to MiddlewareCore.
 */
package com.welrarex.middleware.core;

import android.text.TextUtils;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.FeatureRecord;
import com.welrarex.middleware.database.FeatureDatabase;
import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.upload.PictureUploader;
import com.welrarex.middleware.upload.UploadCallback;

/**
 * Feature update task
 */
class FeatureUpdateTask implements Runnable {

    /**
     * SKU
     */
    private String sku;

    /**
     * Float array image feature
     */
    private float[] features;

    /**
     * Image path
     */
    private String imagePath;

    /**
     * Is upload image
     */
    private boolean upload;

    /**
     * Is learn
     */
    private boolean learn;

    /**
     * Name appended to the SKU for the upload
     */
    private String featureName;

    /**
     * Upload image
     *
     * @param core core
     */
    private void uploadImage(MiddlewareCore core) {
        // The millisecond timestamp keeps names distinct per SKU folder, e.g. SKU A1 at 1000 gives
        // .../AI_untrimmed/A1/1000.png.
        String destinationPath = String.format("%s/%s/%d.png",
                core.getContext().getExternalFilesDir("AI_untrimmed"),
                sku, System.currentTimeMillis());
        // Save original image, no crop
        core.saveWholePhoto(destinationPath);
        // Build upload name from SKU and feature name
        if (!TextUtils.isEmpty(featureName)) {
            // Overwrites the field with the prefixed form, e.g. SKU A1 and name apple become
            // A1_apple.
            featureName = sku + "_" + featureName;
        } else {
            // Try to recover name from SQL
            featureName = FeatureDatabase.getInstance().getName(sku);
            // With no stored name either, the upload name falls back to the bare SKU.
            if (!TextUtils.isEmpty(featureName)) {
                featureName = sku + "_" + featureName;
            } else {
                featureName = sku;
            }
        }
        // The callback receives the same local path that the photo was saved to.
        PictureUploader.upload(featureName, core.getDeviceSerial(),
                destinationPath, false, new UploadCallback(destinationPath));
    }

    public void setFeatures(float[] features) {
        // A null argument leaves the field unchanged, so run() in learn mode logs a failure if no
        // copy was ever stored.
        if (features != null) {
            this.features = new float[features.length];
            System.arraycopy(features, 0, this.features, 0, features.length);
        }
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setUpload(boolean upload) {
        this.upload = upload;
    }

    public void setLearn(boolean learn) {
        this.learn = learn;
    }

    public void setFeatureName(String featureName) {
        this.featureName = featureName;
    }

    @Override
    public void run() {
        long nowTime = System.currentTimeMillis();
        MiddlewareCore core = (MiddlewareCore) Middleware.getInstance();
        CoreConfig config = core.getFeatureStore();
        if (learn) {
            // Feature image
            if (features != null) {
                // E.g. {0.5, 1.25} becomes "0.5,1.25"; an empty array gives an empty string.
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < features.length; i++) {
                    if (i > 0) {
                        builder.append(",");
                    }
                    builder.append(features[i]);
                }
                // The row id returned by the insert becomes the in-memory record's id, linking
                // both copies.
                long rid = FeatureDatabase.getInstance().addFeature(sku, imagePath, builder.toString(), 0.0F);
                FeatureRecord featureRecord = new FeatureRecord(sku, features, String.valueOf(rid));
                config.addFeature(featureRecord, false, 0);
                core.sendFeature(featureRecord.getId(), featureRecord.getSku());
                if (upload) {
                    // The upload starts only after the feature is stored and sent.
                    uploadImage(core);
                }
                LogcatManager.printLogcat("update path=%s, time = %dms", imagePath, System.currentTimeMillis() - nowTime);
            } else {
                LogcatManager.printLogcat("update fail, feature illegal");
            }
        } else {
            // Only upload image
            if (upload) {
                uploadImage(core);
            }
        }
    }

}
