package com.welrarex.middleware.callback;

/**
 * The app's listener for middleware events.
 */
public interface MiddlewareEventCallback {
    /**
     * 0 when the engine is ready, otherwise the reason it is not.
     */
    void onInit(int code);

    void onBeginLoadFeature();

    /**
     * @param type 0 model, 1 feature load, 2 feature import
     */
    void onLoadProgressChange(int progress, int type);

    /**
     * Asked when stored features were made by an older model.
     *
     * @return 1 keeps the current model, 2 defers until configureModel, anything else updates
     */
    int onModelUpdate(long estimatedTime);

    void onBatchLearn();

    void onPreLearn(int code);

    void onClearFeature();

    void onUnbindDevice(boolean result, int reason);

    void onUpgradeModel(boolean result, int errCode);

    void onUpdateStoreInfoResult(boolean result);
}
