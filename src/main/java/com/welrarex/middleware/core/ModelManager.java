/*
 * Chooses which feature-model file the engine loads and keeps it current. Server model details
 * reach modelInfo through applyDeviceResult. prepareModel then picks a saved, downloaded or
 * built-in asset model and records its path and version in ConfigStore. downloadModelIfNeeded
 * fetches a newer model, and the download's completion comes back through the DownloadManager
 * callback registered in the constructor. A remote file is recorded only when its MD5 matches
 * modelInfo.md5. saveModelVersion writes MODEL_VERSION so that needsVersionUpdate can tell when
 * the recorded latest version has changed.
 */
package com.welrarex.middleware.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.welrarex.middleware.BuildConfig;
import com.welrarex.middleware.bean.ModelInfo;
import com.welrarex.middleware.bean.OsDeviceResult;
import com.welrarex.middleware.config.ConfigStore;
import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.manager.DownloadManager;
import com.welrarex.middleware.utils.CryptoUtils;
import com.welrarex.middleware.utils.FileUtils;

import java.io.File;

public class ModelManager {

    /**
     * Created lazily by getInstance; the constructor registers the download callback, so
     * registration happens once per instance.
     */
    private static ModelManager instance;

    private String modelPath;

    private final ModelInfo modelInfo = new ModelInfo();

    private ModelCallback callback;

    private final DownloadManager.DownloadCallback downloadCallback;


    private ModelManager() {
        // Results go through callback, which must implement MiddlewareCore.ModelDownloadHandler;
        // downloads with any identifier other than "MODEL" are ignored.
        downloadCallback = new DownloadManager.DownloadCallback() {
            @Override
            public void onDownloadFile(boolean success, String savePath, String identifier) {
                int status = 0;
                if (TextUtils.equals("MODEL", identifier)) {
                    if (success) {
                        String fileMd5 = CryptoUtils.fileMd5(savePath);
                        // The path and version are saved before success is reported, so the
                        // handler already sees the new model recorded.
                        if (TextUtils.equals(fileMd5, modelInfo.md5)) {
                            String path = ConfigStore.getString("MODEL_PATH");
                            LogcatManager.printLogcat("ModelManager" + "new model:" + savePath + ", old model:" + path);
                            ConfigStore.putString("MODEL_PATH", savePath);
                            ConfigStore.putLong("MODEL_LATEST_VERSION", modelInfo.version);
                            ((MiddlewareCore.ModelDownloadHandler) callback).onModelDownloaded(true, savePath, status);
                            return;
                        }
                        status = 11; //md5不匹配
                        Log.e("ModelManager", "md5不匹配, fileMd5 : " + fileMd5 + ", serverMd5:" + modelInfo.md5);
                    } else {
                        status = 10; //下载失败
                        Log.e("ModelManager", "下载失败");
                    }
                    ((MiddlewareCore.ModelDownloadHandler) callback).onModelDownloaded(false, null, status);
                }
            }

            @Override
            public void onEstimatedTimeChange(String identifier, long time) {

            }
        };
        DownloadManager.getInstance().addDownloadCallback(downloadCallback);
    }

    public static ModelManager getInstance() {
        if (instance == null) {
            instance = new ModelManager();
        }
        return instance;
    }


    /**
     * Order of preference: a saved model file (name containing the engine suffix, present on disk)
     * is kept when its version is above the built-in FeatureExtractor.version() or useNewModel is
     * false. With no saved file, a downloaded remote model is used if it is newer and its MD5
     * matches. Otherwise the built-in asset is used. Example: saved version 5, built-in 7 and
     * useNewModel true fall through to the built-in model without looking for downloads.
     */
    public void prepareModel(Context context, boolean useNewModel) {
        File file = new File(ConfigStore.getString("MODEL_PATH", ""));
        //已保存的模型文件存在
        if (file.getName().contains(BuildConfig.engine.fileSuffix) && file.exists()) {
            //已保存模型版本高于内置版本，或不使用新模型时，沿用已保存模型
            if ((ConfigStore.getInt("MODEL_LATEST_VERSION", 0) > FeatureExtractor.version()) || !useNewModel) {
                modelPath = file.getPath();
                return;
            }
        } else {
            //有更新的远程模型, 尝试使用已下载的模型文件
            if (!TextUtils.isEmpty(modelInfo.md5) && modelInfo.version > FeatureExtractor.version()) {
                // Only the URL's last path segment names the local file, so a URL ending in
                // /m/model.bin maps to AI_model/model.bin.
                File f = new File(modelInfo.url);
                File targetFile = new File(context.getExternalFilesDir("AI_model"), f.getName());
                if (targetFile.exists()) {
                    String fileMd5 = CryptoUtils.fileMd5(targetFile);
                    if (TextUtils.equals(fileMd5, modelInfo.md5)) {
                        modelPath = targetFile.getPath();
                        ConfigStore.putString("MODEL_PATH", modelPath);
                        ConfigStore.putLong("MODEL_LATEST_VERSION", modelInfo.version);
                        return;
                    }
                }
            }
        }
        //使用内置模型
        modelPath = getModelFile(context, FeatureExtractor.getModelName());
        ConfigStore.putString("MODEL_PATH", modelPath);
        ConfigStore.putLong("MODEL_LATEST_VERSION", FeatureExtractor.version());
    }

    /**
     * Copies the asset out again when it is missing or its upper-cased MD5 differs from
     * BuildConfig.assetsModelMd5; the path is returned either way.
     */
    public String getModelFile(Context context, String assetsName) {
        File path = new File(context.getExternalFilesDir(null), "AI_model");
        FileUtils.mkdirs(path.getPath());
        File targetFile = new File(path, assetsName);
        if (!targetFile.exists() || !TextUtils.equals(BuildConfig.assetsModelMd5, CryptoUtils.fileMd5(targetFile).toUpperCase())) {
            LogcatManager.printLogcat("模型库不存在或md5不一致");
            FileUtils.copyAsset(context, assetsName, targetFile.getPath());
        }
        return targetFile.getPath();
    }

    /**
     * Compares against modelPath, so prepareModel should run first. Returns false when there is no
     * server MD5, when the current file already matches it, or when the server version is not
     * above the recorded one.
     */
    public boolean downloadModelIfNeeded(Context context) {
        if (TextUtils.isEmpty(modelInfo.md5)) return false;
        String modelMd5 = CryptoUtils.fileMd5(modelPath);
        int latestVersion = ConfigStore.getInt("MODEL_LATEST_VERSION", 0);
        if (!TextUtils.equals(modelInfo.md5, modelMd5) && (modelInfo.version > latestVersion)) {
            File f = new File(modelInfo.url);
            File targetFile = new File(context.getExternalFilesDir("AI_model"), f.getName());
            // A previously downloaded file with the right MD5 is saved as the model, as a download
            // is, and reported as done with status 0 and no new download. Otherwise the result
            // arrives later through downloadCallback.
            if (targetFile.exists()) {
                String fileMd5 = CryptoUtils.fileMd5(targetFile.getPath());
                if (TextUtils.equals(fileMd5, modelInfo.md5)) {
                    ConfigStore.putString("MODEL_PATH", targetFile.getPath());
                    ConfigStore.putLong("MODEL_LATEST_VERSION", modelInfo.version);
                    ((MiddlewareCore.ModelDownloadHandler) callback).onModelDownloaded(true, targetFile.getPath(), 0);
                    return true;
                }
            }
            DownloadManager.getInstance().downloadFile(modelInfo.url, targetFile.getPath(), "MODEL");
            return true;
        }
        return false;
    }

    public void applyDeviceResult(OsDeviceResult deviceResult) {
        modelInfo.applyResult(deviceResult);
        // Each flag is stored as true only when the server field is exactly "1".
        ConfigStore.putBoolean("MODEL_OPTIMIZING", TextUtils.equals(deviceResult.data.model_optimizing, "1"));
        ConfigStore.putBoolean("DATA_COLLECTION", TextUtils.equals(deviceResult.data.data_collection, "1"));
    }

    /**
     * Defaults to true until a reply is stored, whereas data collection defaults to false.
     */
    public boolean isModelOptimizing() {
        return ConfigStore.getBoolean("MODEL_OPTIMIZING", true);
    }

    public boolean isDataCollectionEnabled() {
        return ConfigStore.getBoolean("DATA_COLLECTION", false);
    }

    public String getModelPath() {
        return modelPath;
    }

    public static int getModelDimensions() {
        return FeatureExtractor.getDimensions();
    }

    public void setCallback(ModelCallback callback) {
        this.callback = callback;
    }

    public ModelInfo getModelInfo() {
        return modelInfo;
    }

    public interface ModelCallback {


    }

    /**
     * True when no valid saved model file exists, or when its recorded version is below the
     * built-in one.
     */
    public boolean needsUpdate() {
        File file = new File(ConfigStore.getString("MODEL_PATH", ""));
        //已保存的模型文件存在
        if (file.getName().contains(BuildConfig.engine.fileSuffix) && file.exists()) {
            //已保存模型版本低于内置版本时需要更新
            return (ConfigStore.getInt("MODEL_LATEST_VERSION", 0) < FeatureExtractor.version());
        } else {
            return true;
        }
    }

    public boolean needsVersionUpdate(boolean useNewModel) {
        int latestVersion = ConfigStore.getInt("MODEL_LATEST_VERSION");
        // The -1 default means that before saveModelVersion has run, any latest version differs,
        // and an update is reported whenever useNewModel is true.
        int savedVersion = ConfigStore.getInt("MODEL_VERSION", -1);
        // A stored 6 is compared as 230423, so a device that stored 6 needs no update when the
        // latest version is 230423.
        if (savedVersion == 6) savedVersion = 230423;
        boolean update = useNewModel && (latestVersion != savedVersion);
        Log.e("ModelManager", String.format("old=%d,cur=%d,update=%s", savedVersion, latestVersion, update));
        return update;
    }

    public int getLatestVersion() {
        return ConfigStore.getInt("MODEL_LATEST_VERSION");
    }

    /**
     * Acknowledges the current latest version, so needsVersionUpdate returns false until
     * MODEL_LATEST_VERSION changes.
     */
    public void saveModelVersion() {
        ConfigStore.putLong("MODEL_VERSION", getLatestVersion());
    }

}
