/*
 * Implements the middleware API around a feature extractor (engine), an in-memory feature index
 * (featureStore), a feature database, the camera manager and a sync server. The constructor works
 * out the device serial, prepares storage and, if asked, the camera, then hands the serial to
 * DeviceAuthenticator. Its status callback drives initAlgorithm, which creates the engine; on a
 * worker thread loadFeatures then loads the model and the index, and onInitResult reports the
 * final code to the registered listeners. Recognition extracts a feature into the engine cache,
 * searches the index and keeps the ranked SKUs in results, which update later reads to count hits
 * and decide whether to learn. ready(), meaning an engine exists and the index is loaded, gates
 * most learning, import and server calls.
 */
package com.welrarex.middleware.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.google.gson.reflect.TypeToken;
import com.welrarex.middleware.BuildConfig;
import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.ValueRunnable;
import com.welrarex.middleware.bean.FeatureRecord;
import com.welrarex.middleware.callback.MiddlewareEventCallback;
import com.welrarex.middleware.callback.StoreInfoCallback;
import com.welrarex.middleware.camera.CameraBase;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.config.ConfigStore;
import com.welrarex.middleware.database.FeatureDatabase;
import com.welrarex.middleware.database.PreDatabase;
import com.welrarex.middleware.http.call.StoreInfoUpdateCall;
import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.manager.DownloadManager;
import com.welrarex.middleware.sync.SyncCallback;
import com.welrarex.middleware.sync.SyncServer;
import com.welrarex.middleware.task.PeriodicTask;
import com.welrarex.middleware.upload.PictureUploader;
import com.welrarex.middleware.utils.CryptoUtils;
import com.welrarex.middleware.utils.DeviceInfo;
import com.welrarex.middleware.utils.FileUtils;
import com.welrarex.middleware.utils.JsonUtil;
import com.welrarex.middleware.utils.QrCodeUtil;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;
import com.welrarex.middleware.utils.ZipUtil;
import com.welrarex.middlewareInterface.bean.CropArea;
import com.welrarex.middlewareInterface.bean.FeatureInfo;
import com.welrarex.middlewareInterface.bean.FeatureResult;
import com.welrarex.middlewareInterface.bean.MiddlewareInfo;
import com.welrarex.middlewareInterface.bean.Product;
import com.welrarex.middlewareInterface.bean.RecognizeConfig;
import com.welrarex.middlewareInterface.bean.StoreInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 中间件代码实现
 */
public final class MiddlewareCore extends Middleware implements StoreInfoCallback, StoreInfoUpdateCall.HttpCallback {
    /**
     * In-memory feature index. Recognition searches it; loading, learning, sync and import fill
     * it. Its isLoaded() is one half of ready().
     */
    private final CoreConfig featureStore = new CoreConfig();

    private final Context context;
    /**
     * Worked out once in the constructor and final afterwards. It is passed to the activator,
     * saved to ConfigStore after a successful activation or engine init, and put into uploads,
     * sync requests and QR codes.
     */
    private final String deviceSerial;
    /**
     * Copy-on-write set, so worker threads can iterate it while listeners are added or removed.
     * addMiddlewareEventCallback never inserts null.
     */
    private final Set<MiddlewareEventCallback> callbacks;
    /**
     * Null until an activation status leads initAlgorithm to create it. It is set back to null on
     * expiry (code 1), failed model or feature load, unbind and release. Most public calls check
     * it first.
     */
    private FeatureExtractor engine;

    /**
     * Handle of the 30-minute PeriodicTask. The first init result 0 creates it. Code 1 and release
     * cancel it and null it, so at most one schedule is live.
     */
    private ScheduledFuture<?> scheduledTask = null;
    private final SyncServer syncServer;
    private final DeviceAuthenticator activator;
    /**
     * SKUs of the last successful extraction, in ranked order. It is cleared only when an
     * extraction returns 0, so a failed call keeps the earlier ranking. getResults and update read
     * it.
     */
    private final List<String> results;

    /**
     * The two anonymous callbacks are assigned before the fields they read. They can only fire
     * after the activator and sync server are built at the end of the constructor, and by then
     * context and deviceSerial are set.
     */
    public MiddlewareCore(MiddlewareConfig middlewareConfig) {
        this.callbacks = new CopyOnWriteArraySet<>();
        this.results = new ArrayList<>();

        // Turns the activator's status into the next step. Status 0 saves identity and starts the
        // engine. Statuses 2, 3 and 4 still start it while a stored expiry time lies in the
        // future. Every other status goes straight to onInitResult.
        activationCallback = new DeviceStatusHandler() {
            @Override
            public void onStatus(int err_code) {
                LogcatManager.printLogcat("%s err_code = %d", "Middleware", err_code);
                switch (err_code) {
                    case 0:
                        // Saving both MAC addresses next to the serial lets a later start recover
                        // this serial when the computed one changes but either MAC still matches.
                        ConfigStore.putString("BLUETOOTH_MAC", DeviceInfo.getBluetoothMac(context));
                        ConfigStore.putString("WLAN0_MAC", DeviceInfo.getWlan0Mac());
                        ConfigStore.putString("ACTIVATION_SERIAL", deviceSerial);
                        initAlgorithm();
                        break;
                    case 2:
                    case 3:
                    case 4:
                        // Example: an expiry one day ahead starts the engine despite status 3. A
                        // past expiry reports 1, which tears everything down. An expiry of 0
                        // passes status 3 on unchanged.
                        long expireTime = FeatureExtractor.getExpireTime();
                        if (expireTime != 0) {
                            if (System.currentTimeMillis() > expireTime) {
                                onInitResult(1);
                            } else {
                                initAlgorithm();
                            }
                        } else {
                            onInitResult(err_code);
                        }
                        break;
                    default:
                        onInitResult(err_code);
                        break;
                }
            }

            @Override
            public void onUnbindResult(boolean result, int failReason) {
                // Dropping the engine makes ready() false, so engine-gated calls stop working.
                // Listeners then get the unbind result and reason.
                engine = null;

                for (MiddlewareEventCallback callback : callbacks) {
                    callback.onUnbindDevice(result, failReason);
                }
            }
        };

        // Handles peer sync. A SKU is accepted only when the peer's model version equals the local
        // one and the index has dynamic room for it. Received vectors are stored. Stored vectors
        // are served by database id.
        syncCallback = new SyncCallback() {
            @Override
            public boolean checkSync(String sku, String modelVersion) {
                // Vectors from a different model cannot be compared with local ones, so a version
                // mismatch refuses the SKU before any data is taken.
                if (!TextUtils.equals(getModelVersion(), modelVersion)) {
                    LogcatManager.printLogcat("同步失败,模型不一致");
                    return false;
                }

                if (!featureStore.canAddDynamic(sku)) {
                    LogcatManager.printLogcat("同步失败,%s特征值已满", sku);
                    return false;
                }

                return true;
            }

            @Override
            public void onReceiveFeature(FeatureResult featureResult) {
                // The vector arrives as comma-separated floats. A vector whose length differs from
                // the model dimension is dropped without any report. Example: four values for a
                // four-dimension model are parsed, written to the database with score 0, and added
                // to the index as non-distinct.
                String[] fs = featureResult.feature.split(",");
                LogcatManager.printLogcat("添加%s特征值 %d", featureResult.sku, fs.length);
                if (fs.length == ModelManager.getModelDimensions()) {
                    float[] arr = new float[fs.length];
                    for (int j = 0; j < fs.length; j++) {
                        arr[j] = Float.parseFloat(fs[j]);
                    }
                    // The new database row id becomes the index record's id, so later removal by
                    // id can find both the record and its row.
                    long id = FeatureDatabase.getInstance().addFeature(featureResult.sku, "", featureResult.feature, 0);
                    FeatureRecord feature = new FeatureRecord(featureResult.sku, arr, String.valueOf(id));
                    featureStore.addFeature(feature, false, 1);
                }
            }

            @Override
            public FeatureResult getFeature(String sku, String id) {
                // When no stored row has this id, the sync server gets null instead of a
                // FeatureResult.
                String featureData = FeatureDatabase.getInstance().getFeatureData(id);
                if (featureData != null) {
                    LogcatManager.printLogcat("发送特征值");
                    FeatureResult fr = new FeatureResult();
                    fr.feature = featureData;
                    fr.sku = sku;

                    return fr;
                } else {
                    LogcatManager.printLogcat("get Feature null");
                }
                return null;
            }
        };

        // This local context shadows the field until the field is assigned; both refer to the
        // object passed in the config.
        Context context = middlewareConfig.context;
        this.context = context;
        LogcatManager.getInstance().init(context);

        LogcatManager.printLogcat("====== Middleware =======");
        // ConfigStore has to be initialised before any preference read below, including the stored
        // serial and the camera settings.
        ConfigStore.init(context, middlewareConfig.path);
        String deviceSerial;
        // While a stored activation is still valid, the bare device id is used. Otherwise the pid
        // is put in front, so the same hardware gets a different serial per product.
        if (DeviceInfo.hasValidActivation(context, FeatureExtractor.getExpireTime())) {
            deviceSerial = CryptoUtils.getDeviceId();
        } else {
            deviceSerial = middlewareConfig.pid + CryptoUtils.getDeviceId();
        }

        // With no stored serial, the default equals the computed serial and this block is skipped.
        // If the two differ, the stored serial is kept when the Bluetooth MAC, or else the WLAN
        // MAC, equals the one saved at activation. This keeps an activated device's identity
        // stable.
        if (!deviceSerial.equals(ConfigStore.getString("ACTIVATION_SERIAL", deviceSerial))) {
            String bluetoothMac = DeviceInfo.getBluetoothMac(middlewareConfig.context);
            String wlan0Mac = DeviceInfo.getWlan0Mac();
            if (bluetoothMac != null && TextUtils.equals(bluetoothMac, ConfigStore.readString("BLUETOOTH_MAC"))) {
                deviceSerial = ConfigStore.readString("ACTIVATION_SERIAL");
            } else if (wlan0Mac != null && TextUtils.equals(wlan0Mac, ConfigStore.readString("WLAN0_MAC"))) {
                deviceSerial = ConfigStore.readString("ACTIVATION_SERIAL");
            }

            // A serial of 26 or more characters, whether computed or restored, triggers
            // DeviceInfo.handleLongSerial for this package name.
            if (deviceSerial.length() >= 26) {
                DeviceInfo.handleLongSerial(middlewareConfig.context.getPackageName());
            }
        }
        this.deviceSerial = deviceSerial;
        LogcatManager.printLogcat(deviceSerial);

        // The database and the AI_Pic_Backup directory are prepared before activation can start
        // init, because loading, learning and packing write there.
        DownloadManager.init(context);
        FeatureDatabase.init(context);
        FileUtils.setRootDir(context.getExternalFilesDir(null));
        FileUtils.mkdirs(new File(context.getExternalFilesDir(null), "AI_Pic_Backup").getPath());

        // The camera opens only when the config asks for it. It uses the saved selection rule,
        // brightness (default 50) and USB vendor and product ids (-1 when none was saved).
        if (middlewareConfig.camera) {
            CameraManager.getInstance().setRule(CameraManager.SelectionRule.from(ConfigStore.getInt("CAMERA_TYPE", CameraManager.SelectionRule.AUTO.code)));
            CameraManager.getInstance().setBrightness(ConfigStore.getInt("BRIGHTNESS", 50));
            CameraManager.getInstance().open(context, ConfigStore.getInt("CAMERA_VID", -1), ConfigStore.getInt("CAMERA_PID", -1));
        }

        // The listener from the config is registered before the activator exists, so it receives
        // the first onInit code.
        addMiddlewareEventCallback(middlewareConfig.callback);

        // The activator and the sync server are created last. From here on, their callbacks drive
        // initialisation and sync.
        activator = new DeviceAuthenticator(middlewareConfig.context, deviceSerial, middlewareConfig.vid, middlewareConfig.pid);
        activator.setCallback(activationCallback);

        syncServer = new SyncServer(middlewareConfig.context, middlewareConfig.port);
        syncServer.setCallback(syncCallback);
    }

    /**
     * Creates the engine when the expiry time has not passed, then loads features unless the index
     * is already loaded. If an engine already exists, or features are already loaded, it reports 0
     * directly. A past expiry reports 1, and API levels below 21 report 6 before anything is
     * created.
     */
    private void initAlgorithm() {
        if (Build.VERSION.SDK_INT < 21) {
            onInitResult(6);
            return;
        }

        // Uses the same monitor as the synchronized recognize methods, so creating the engine
        // cannot overlap a recognition call.
        synchronized (this) {
            boolean expire = System.currentTimeMillis() > FeatureExtractor.getExpireTime();
            LogcatManager.printLogcat("init > expire = %s", expire);
            if (!expire) {
                if (engine == null) {
                    engine = new FeatureExtractor();

                    if (!featureStore.isLoaded()) {
                        boolean useNewModel = true;
                        int count = FeatureDatabase.getInstance().countFeatures();
                        // Listeners are asked only when stored features exist and a model update
                        // is pending. The argument is count × 300, e.g. 1000 features gives
                        // 300000. The last listener's answer decides: 1 keeps the current model, 2
                        // returns with the engine created but nothing loaded, leaving
                        // configureModel to load later, and anything else loads the new model.
                        if (count != 0 && ModelManager.getInstance().needsUpdate()) {
                            int response = 0;
                            for (MiddlewareEventCallback callback : callbacks) {
                                response = callback.onModelUpdate(count * 300L);
                            }

                            if (response == 1) {
                                useNewModel = false;
                                LogcatManager.printLogcat("使用当前模型");
                            } else if (response == 2) {
                                LogcatManager.printLogcat("询问后决定");
                                return;
                            }
                        }

                        loadFeatures(useNewModel);
                    } else {
                        onInitResult(0);
                    }
                } else {
                    onInitResult(0);
                }
            } else {
                onInitResult(1);
            }
        }
    }

    /**
     * Returns at once without an engine. Otherwise it tells listeners loading has begun and, on
     * the core executor, prepares the model, initialises the engine, reapplies the crop and loads
     * the index. The outcome reaches listeners through onInitResult with code 0, 5 or 8.
     */
    void loadFeatures(boolean useNewModel) {
        LogcatManager.printLogcat("useNewModel %s", useNewModel);
        if (engine == null) {
            return;
        }

        for (MiddlewareEventCallback callback : callbacks) {
            callback.onBeginLoadFeature();
        }

        ThreadPoolExecutorUtils.executeOnCore(new ValueRunnable<Boolean>(useNewModel) {
            @Override
            public void run() {
                ModelManager.getInstance().prepareModel(context, value);
                PreDatabase.getInstance().init(context);

                // Example: 1 available processor gives 1 engine thread; 4 or 8 give 2.
                int cores = Runtime.getRuntime().availableProcessors() == 1 ? 1 : 2;
                int ret = engine.init(ModelManager.getInstance().getModelPath(), cores);

                if (ret == 0) {
                    // Identity is saved again only after the engine accepts the model, the same
                    // three keys the activation handler saves for status 0.
                    ConfigStore.putString("BLUETOOTH_MAC", DeviceInfo.getBluetoothMac(context));
                    ConfigStore.putString("WLAN0_MAC", DeviceInfo.getWlan0Mac());
                    ConfigStore.putString("ACTIVATION_SERIAL", deviceSerial);

                    // Decided from the model choice before loading. It is passed into the index
                    // load and, on success, triggers a silent device-info query.
                    boolean changeVersion = ModelManager.getInstance().needsVersionUpdate(value);
                    // The crop saved by setCorpArea is applied to the freshly initialised engine
                    // here, including one saved while no engine existed.
                    setCorpArea(CropArea.parse(ConfigStore.readString("CROP")));
                    featureStore.init(context);
                    // The model version is saved only after features load. On failure the engine
                    // is released and dropped so ready() stays false.
                    if (featureStore.loadFeatures(changeVersion, 0, MiddlewareCore.this)) {
                        ModelManager.getInstance().saveModelVersion();

                        if (changeVersion) {
                            activator.queryDeviceInfoSilently();
                        }
                        // Code 0 schedules the periodic task and starts the activator's refresh.
                        // The sync server restarts only if startServer saved auto start as true.
                        onInitResult(0);
                        if (ConfigStore.getBoolean("AUTO_START_SYNC", false)) {
                            syncServer.start();
                        }
                    } else {
                        engine.unInit();
                        engine = null;
                        onInitResult(5);
                    }
                } else {
                    // Dropped, so the next activation result creates and inits an engine again.
                    engine = null;
                    onInitResult(8);
                }
            }
        });
    }

    /**
     * Applies the side effects of the code, then notifies every listener and logs a status
     * summary. Code 0 schedules the periodic task if none is running and starts periodic refresh.
     * Code 1 releases the engine, stops the sync server and the periodic task, and releases the
     * index, so ready() becomes false. Other codes only notify.
     */
    void onInitResult(int code) {
        LogcatManager.printLogcat("InitCallback code = %d", code);
        switch (code) {
            case 0:
                if (this.scheduledTask == null) {
                    this.scheduledTask = ThreadPoolExecutorUtils.scheduleAtFixedRate(new PeriodicTask(), 0, 30, TimeUnit.MINUTES);
                }
                activator.startPeriodicRefresh();
                break;
            case 1:
                if (engine != null) {
                    engine.unInit();
                    engine = null;
                }

                if (syncServer.isRunning()) {
                    syncServer.stop();
                }

                if (scheduledTask != null) {
                    scheduledTask.cancel(false);
                    scheduledTask = null;
                }

                if (featureStore.isLoaded()) {
                    featureStore.release();
                }
                break;
        }

        // Each listener is called inside its own try block, so one throwing listener does not stop
        // the rest from receiving the code.
        for (MiddlewareEventCallback callback : callbacks) {
            try {
                callback.onInit(code);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        LogcatManager.getInstance().printMiddlewareInfo(getMiddlewareInfo());
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Returns null when the engine is missing or the camera is closed. Returns an empty array when
     * extraction fails or the search finds nothing, so callers can tell "cannot run" apart from
     * "no match".
     */
    @Override
    public synchronized String[] recognize(RecognizeConfig config) {
        if (engine == null) {
            LogcatManager.printLogcat("算法未激活");
            return null;
        }

        if (!CameraManager.getInstance().isOpen()) {
            LogcatManager.printLogcat("摄像头未开启");
            return null;
        }

        long startTime = System.currentTimeMillis();

        int topK;
        boolean sv;
        boolean accurate;

        // A null config means top 5 results, sv on and no frame stabilisation.
        if (config == null) {
            topK = 5;
            sv = true;
            accurate = false;
        } else {
            topK = config.getTop_k();
            sv = config.isSv();
            accurate = config.isAccurate();
        }

        String[] result = null;
        byte[] data;

        // Accurate mode polls frames until two in a row pass the engine's optical-flow check,
        // sleeping 40 ms after each failing frame. Example: pass, fail, pass, pass makes the count
        // 1, 0, 1, 2, and the fourth frame is used. The loop ends only after two consecutive
        // passes.
        if (accurate) {
            // wait until two consecutive frames pass the optical flow check
            int count = 0;
            while (true) {
                data = CameraManager.getInstance().getFrameData();
                if (engine.opticalFlow(data)) {
                    count++;

                    if (count < 2) {
                        continue;
                    }

                    break;
                }

                count = 0;
                ThreadPoolExecutorUtils.sleep(40);
            }

            // The engine's optical-flow state is reset once a stable frame has been chosen, before
            // feature extraction.
            engine.resetOpticalFlow();
        } else {
            data = CameraManager.getInstance().getFrameData();
        }
        // Camera frames are passed as 640×480, the same bounds setCorpArea checks crop areas
        // against.
        int code = engine.getFeature(data, 640, 480);
        LogcatManager.printLogcat("get feature ret = %d, time=%dms", code, System.currentTimeMillis() - startTime);

        // Result code 2 makes the camera reconnect and the call return an empty array. Only code 0
        // goes on to a search.
        if (code == 2) {
            CameraManager.getInstance().reconnect();
        } else if (code == 0) {
            float[] fs = engine.getCache();
            // results is cleared only on a successful extraction. If the cache is null or the
            // search returns null, it stays empty and update then treats every SKU as unranked.
            results.clear();
            if (fs != null) {
                result = featureStore.search(fs, sv, topK);
            }

            if (result != null) {
                results.addAll(Arrays.asList(result));
            }
        }

        LogcatManager.printLogcat("search time : %dms", System.currentTimeMillis() - startTime);
        return result == null ? new String[]{} : result;
    }

    /**
     * Follows recognize, but extracts from a bitmap, with no accurate mode and no camera
     * reconnect. A null or recycled bitmap returns null.
     */
    @Override
    public synchronized String[] recognizeBitmap(Bitmap bitmap, RecognizeConfig config) {
        if (engine == null) {
            LogcatManager.printLogcat("算法未激活");
            return null;
        }

        if (bitmap == null || bitmap.isRecycled()) {
            LogcatManager.printLogcat("无效bitmap");
            return null;
        }

        long startTime = System.currentTimeMillis();

        int topK;
        boolean sv;

        if (config == null) {
            topK = 5;
            sv = true;
        } else {
            topK = config.getTop_k();
            sv = config.isSv();
        }

        String[] result = null;
        int code = engine.getFeature(bitmap);
        LogcatManager.printLogcat("get feature ret = %d, time=%dms", code, System.currentTimeMillis() - startTime);

        if (code == 0) {
            float[] fs = engine.getCache();
            results.clear();
            if (fs != null) {
                result = featureStore.search(fs, sv, topK);
            }

            if (result != null) {
                results.addAll(Arrays.asList(result));
            }
        }

        LogcatManager.printLogcat("search time : %dms", System.currentTimeMillis() - startTime);
        return result == null ? new String[]{} : result;
    }

    /**
     * Follows recognize, but extracts from an image file. It returns null for an empty path or a
     * file that fails any of the three checks, and the error sum is logged.
     */
    @Override
    public synchronized String[] recognizeFile(String path, RecognizeConfig config) {
        if (engine == null) {
            LogcatManager.printLogcat("算法未激活");
            return null;
        }

        if (TextUtils.isEmpty(path)) {
            LogcatManager.printLogcat("文件路径为空");
            return null;
        }

        File file = new File(path);
        // bit flags: 1 missing, 2 unreadable, 4 not a regular file
        int err = (!file.exists() ? 1 : 0) + (!file.canRead() ? 2 : 0) + (!file.isFile() ? 4 : 0);
        if (err != 0) {
            LogcatManager.printLogcat("文件异常" + err);
            return null;
        }

        long startTime = System.currentTimeMillis();

        int topK;
        boolean sv;

        if (config == null) {
            topK = 5;
            sv = true;
        } else {
            topK = config.getTop_k();
            sv = config.isSv();
        }

        String[] result = null;
        int code = engine.getFeature(path);
        LogcatManager.printLogcat("get feature ret = %d, time=%dms", code, System.currentTimeMillis() - startTime);

        if (code == 0) {
            float[] fs = engine.getCache();
            results.clear();
            if (fs != null) {
                result = featureStore.search(fs, sv, topK);
            }

            if (result != null) {
                results.addAll(Arrays.asList(result));
            }
        }

        LogcatManager.printLogcat("search time : %dms", System.currentTimeMillis() - startTime);
        return result == null ? new String[]{} : result;
    }

    /**
     * Returns a new array built from the last ranking, so changing it does not affect what update
     * sees.
     */
    @Override
    public String[] getResults() {
        return this.results.toArray(new String[]{});
    }

    /**
     * Needs both an engine and a non-null cached feature before delegating to savePhoto.
     */
    @Override
    public boolean saveRecognizedPicture(String path) {
        if (engine == null || engine.getCache() == null) {
            return false;
        }

        return savePhoto(path);
    }

    /**
     * Counters that update increments: TRC when the SKU is in the index, TSRC when it appears in
     * the last results.
     */
    public int getRecognizeCount() {
        return ConfigStore.readInt("TRC");
    }

    public int getCorrectRecognizeCount() {
        return ConfigStore.readInt("TSRC");
    }

    /**
     * Takes the SKU chosen for the last recognition. It updates the counters and database records,
     * lets the index collect the ranking, and may save the current photo and queue a
     * FeatureUpdateTask to learn the cached feature, to upload, or both. It does nothing until the
     * engine and the index are both ready.
     */
    @Override
    public void update(String sku, String name) {
        if (engine == null || !featureStore.isLoaded()) {
            LogcatManager.printLogcat("update fail");
            return;
        }

        if (TextUtils.isEmpty(sku)) {
            return;
        }

        if (featureStore.containsSku(sku)) {
            ConfigStore.putLong("TRC", getRecognizeCount() + 1);
            FeatureDatabase.getInstance().deleteAllRecords();
        }

        // index is the SKU's rank in the last results, or -1 if it is absent. clearRecords gets
        // whether it ranked first and whether it was the only result.
        int index = results.indexOf(sku);
        if (index >= 0) {
            ConfigStore.putLong("TSRC", getCorrectRecognizeCount() + 1);
            FeatureDatabase.getInstance().clearRecords(index == 0, results.size() == 1);
        }

        LogcatManager.printLogcat("update sku=%s index=%d", sku, index);
        // The index collects the search results for this SKU only when at least two candidates
        // were returned and the SKU was among them.
        if (results.size() >= 2 && index >= 0) {
            featureStore.collectSearchResults(sku);
        }

        boolean upload = ModelManager.getInstance().isModelOptimizing();
        // Learning happens when the SKU was not ranked first or the index still has dynamic room
        // for it. Example: rank 0, no room and no model optimisation queues nothing. Rank 2 saves
        // a <millis>.png under the SKU folder and queues learning.
        boolean learn = index != 0 || featureStore.canAddDynamic(sku);

        if (learn || upload) {
            String path = null;
            if (learn) {
                // skuBackupDir returns null for a SKU that would resolve outside AI_Pic_Backup,
                // for example one containing "../", and then nothing is written.
                File dir = skuBackupDir(sku);
                if (dir == null) {
                    LogcatManager.printLogcat("update fail");
                    return;
                }
                path = new File(dir.getPath(), System.currentTimeMillis() + ".png").getPath();
                FileUtils.mkdirs(dir.getPath());
                savePhoto(path);
            }

            FeatureUpdateTask task = new FeatureUpdateTask();
            task.setUpload(upload);
            task.setLearn(learn);
            // The vector taken is whatever the engine cached last, so update belongs directly
            // after the recognition it refers to.
            task.setFeatures(learn ? getFeatureCache() : null);
            task.setImagePath(path);
            task.setSku(sku);
            task.setFeatureName(name);

            ThreadPoolExecutorUtils.executeOnCore(task);
        } else {
            LogcatManager.printLogcat("!update & !learn sku=%s", sku);
        }
    }

    /**
     * Returns null, not an empty set, while the index is not loaded.
     */
    @Override
    public Set<String> getSkuList() {
        return featureStore.isLoaded() ? featureStore.getAllSkus() : null;
    }

    /**
     * Rebuilds the index on the other executor: it clears all features, reloads them with mode
     * argument 2 (batchLearnByPicture passes 1), then notifies onBatchLearn.
     */
    @Override
    public void batchLearn() {
        if (engine == null || !featureStore.isLoaded()) {
            return;
        }

        ThreadPoolExecutorUtils.executeOnOther(() -> {
            featureStore.clearAllFeatures();
            featureStore.loadFeatures(true, 2, this);

            for (MiddlewareEventCallback callback : callbacks) {
                callback.onBatchLearn();
            }
        });
    }

    /**
     * Reports 0 for a null or empty list, -1 when not ready, -2 when the PreLearner cannot begin,
     * and otherwise the code learn returns. Every outcome reaches listeners through onPreLearn.
     */
    @Override
    public void preLearn(List<Product> pluList) {
        if (pluList == null || pluList.isEmpty()) {
            for (MiddlewareEventCallback callback : callbacks) {
                callback.onPreLearn(0);
            }
            return;
        }

        if (!ready()) {
            for (MiddlewareEventCallback callback : callbacks) {
                callback.onPreLearn(-1);
            }
            return;
        }

        Runnable runnable = new ValueRunnable<List<Product>>(pluList) {
            @Override
            public void run() {
                PreLearner preLearner = new PreLearner();
                if (!preLearner.beginLearn()) {
                    for (MiddlewareEventCallback callback : callbacks) {
                        callback.onPreLearn(-2);
                    }
                    return;
                }

                int code = preLearner.learn(value);

                for (MiddlewareEventCallback callback : callbacks) {
                    callback.onPreLearn(code);
                }
            }
        };

        // On the main thread the work moves to the other executor. On any other thread it runs
        // inline, so that caller blocks until learning ends.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ThreadPoolExecutorUtils.executeOnOther(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Like batchLearn, but reloads with mode argument 1 and clears the index only if it is still
     * loaded when the task runs.
     */
    @Override
    public void batchLearnByPicture() {
        if (engine == null || !featureStore.isLoaded()) {
            return;
        }

        ThreadPoolExecutorUtils.executeOnOther(() -> {
            if (featureStore.isLoaded()) {
                featureStore.clearAllFeatures();
            }

            featureStore.loadFeatures(true, 1, this);
            for (MiddlewareEventCallback callback : callbacks) {
                callback.onBatchLearn();
            }
        });
    }

    /**
     * Learns one image file for a SKU. The steps are: extract the vector, resolve the SKU folder,
     * round the values, insert the database row (score 1 if distinct, else 0), add the index
     * record, copy the image into the folder, start the upload, and resize the copy. Returns false
     * if extraction fails or the folder is rejected.
     */
    @Override
    public boolean learnPicture(String sku, File path, boolean distinct) {
        if (engine == null || !featureStore.isLoaded() || TextUtils.isEmpty(sku) || path == null) {
            return false;
        }

        long startTime = System.currentTimeMillis();

        float[] features = new float[ModelManager.getModelDimensions()];
        if (!extractPhotoFeature(features, path.getPath())) {
            LogcatManager.printLogcat("learn fail");
            return false;
        }

        File skuDir = skuBackupDir(sku);
        if (skuDir == null) {
            LogcatManager.printLogcat("learn fail");
            return false;
        }
        String skuDirPath = skuDir.getPath();
        // File names are the start time in milliseconds, with _HQ added for distinct pictures.
        // deleteFastLearn later removes files by that marker.
        String imagePath = new File(skuDirPath, String.format("%d%s.png", startTime, distinct ? "_HQ" : "")).getPath();
        FileUtils.mkdirs(skuDirPath);
        StringBuilder feature = new StringBuilder();
        for (int i = 0; i < features.length; i++) {
            if (i > 0) {
                feature.append(",");
            }
            // Example: 0.12345678 × 1000000 = 123456.78, which rounds to 123457 and becomes
            // 0.123457. The rounded value goes into both the array and the string, so the index
            // and the database hold the same numbers.
            features[i] = Math.round(features[i] * 1000000) / 1000000f;
            feature.append(features[i]);
        }
        // The row id becomes the record id, tying the index entry to its database row and stored
        // picture.
        long fid = FeatureDatabase.getInstance().addFeature(sku, imagePath, feature.toString(), distinct ? 1F : 0F);
        featureStore.addFeature(new FeatureRecord(sku, features, String.valueOf(fid)), distinct, 0);
        FileUtils.copyFile(path.getPath(), imagePath);

        String uploadName = FeatureDatabase.getInstance().getName(sku);
        // The upload name is the SKU alone when no name is stored for it; otherwise it is
        // sku_name.
        uploadName = TextUtils.isEmpty(uploadName) ? sku : sku + "_" + uploadName;
        PictureUploader.upload(uploadName, getDeviceSerial(), imagePath, distinct, null);
        LogcatManager.printLogcat("update path=%s, time = %dms", imagePath, System.currentTimeMillis() - startTime);
        FeatureExtractor.resize(imagePath);
        return true;
    }

    /**
     * Unlike learnPicture, the bitmap is first saved into the SKU folder and the vector is
     * extracted from that saved file. If extraction fails, the file is deleted so no picture is
     * left without a feature.
     */
    @Override
    public boolean learnBitmap(String sku, Bitmap bitmap, boolean distinct) {
        if (engine == null || !featureStore.isLoaded() || TextUtils.isEmpty(sku) || bitmap == null || bitmap.isRecycled()) {
            return false;
        }

        float[] features = new float[ModelManager.getModelDimensions()];
        File skuDir = skuBackupDir(sku);
        if (skuDir == null) {
            return false;
        }
        String skuDirPath = skuDir.getPath();
        String imagePath = new File(skuDirPath, String.format("%d%s.png", System.currentTimeMillis(), distinct ? "_HQ" : "")).getPath();
        FileUtils.mkdirs(skuDirPath);
        FileUtils.saveBitmap(bitmap, imagePath);

        if (extractPhotoFeature(features, imagePath)) {
            StringBuilder feature = new StringBuilder();
            for (int i = 0; i < features.length; i++) {
                if (i > 0) {
                    feature.append(",");
                }
                features[i] = Math.round(features[i] * 1000000) / 1000000f;
                feature.append(features[i]);
            }

            long fid = FeatureDatabase.getInstance().addFeature(sku, imagePath, feature.toString(), distinct ? 1F : 0F);
            FeatureRecord fr = new FeatureRecord(sku, features, String.valueOf(fid));
            featureStore.addFeature(fr, distinct, 0);

            String uploadName = FeatureDatabase.getInstance().getName(sku);
            uploadName = TextUtils.isEmpty(uploadName) ? sku : sku + "_" + uploadName;
            PictureUploader.upload(uploadName, getDeviceSerial(), imagePath, distinct, null);

            FeatureExtractor.resize(imagePath);
            return true;
        }

        FileUtils.deleteFile(imagePath);
        return false;
    }

    /**
     * The activator reports the activation outcome later through activationCallback.onStatus.
     */
    @Override
    public void activationDevice(String code, String storeName, String contactPerson, String phoneNumber) {
        LogcatManager.printLogcat("activation device code = %s", code);
        activator.activate(code, storeName, contactPerson, phoneNumber);
    }

    @Override
    public void removeMiddlewareEventCallback(MiddlewareEventCallback callback) {
        this.callbacks.remove(callback);
    }

    @Override
    public String getDeviceSerial() {
        return deviceSerial;
    }

    /**
     * Saved to ConfigStore, so the constructor applies this brightness on the next start.
     */
    @Override
    public void setCameraBrightness(int current) {
        ConfigStore.putLong("BRIGHTNESS", current);
        CameraManager.getInstance().setBrightness(current);
    }

    @Override
    public int getCameraBrightness() {
        return CameraManager.getInstance().getBrightness();
    }

    /**
     * Raises the zoom by one step; shrinkCamera lowers it by one. Nothing happens when no camera
     * is available.
     */
    @Override
    public void zoomCamera() {
        CameraBase camera = CameraManager.getInstance().getCamera();
        if (camera != null) {
            int cur = camera.getZoom();
            camera.setZoom(cur + 1);
        }
    }

    @Override
    public void shrinkCamera() {
        CameraBase camera = CameraManager.getInstance().getCamera();
        if (camera != null) {
            int cur = camera.getZoom();
            camera.setZoom(cur - 1);
        }
    }

    @Override
    public int getCameraMaxZoom() {
        CameraBase camera = CameraManager.getInstance().getCamera();
        return camera == null ? 0 : camera.getMaxZoom();
    }

    /**
     * A changed rule is saved, set, and applied by closing and reopening the camera with the
     * stored USB ids. Returns true only in that case.
     */
    @Override
    public boolean setCameraSelectionRule(CameraManager.SelectionRule rule) {
        if (CameraManager.getInstance().getRule() != rule) {
            ConfigStore.putLong("CAMERA_TYPE", rule.code);
            CameraManager.getInstance().setRule(rule);
            CameraManager.getInstance().close();
            CameraManager.getInstance().open(context, ConfigStore.getInt("CAMERA_VID", -1), ConfigStore.getInt("CAMERA_PID", -1));
            return true;
        }
        return false;
    }

    /**
     * Compares the device with the stored ids. null removes them and counts as a change only if
     * both ids were set. A different device stores its ids. Under the ANDROID rule the ids are
     * still saved, but the camera is not reopened and false is returned. Example: nothing stored
     * and a new USB device saves its ids, reopens the camera and returns true.
     */
    @Override
    public boolean setCameraDevice(UsbDevice device) {
        int storedPid = ConfigStore.getInt("CAMERA_PID", -1);
        int storedVid = ConfigStore.getInt("CAMERA_VID", -1);
        boolean change;

        if (device == null) {
            ConfigStore.remove("CAMERA_PID");
            ConfigStore.remove("CAMERA_VID");

            change = storedPid != -1 && storedVid != -1;
        } else if (device.getVendorId() == storedVid && device.getProductId() == storedPid) {
            change = false;
        } else {
            ConfigStore.putLong("CAMERA_PID", device.getProductId());
            ConfigStore.putLong("CAMERA_VID", device.getVendorId());

            change = true;
        }

        change &= CameraManager.getInstance().getRule() != CameraManager.SelectionRule.ANDROID;
        Log.e("Middleware", "change = " + change);
        if (change) {
            CameraManager.getInstance().close();
            CameraManager.getInstance().open(context, ConfigStore.getInt("CAMERA_VID", -1), ConfigStore.getInt("CAMERA_PID", -1));
        }

        return change;
    }

    /**
     * Returns nothing; the activator reports the device information through its callback.
     */
    @Override
    public void getDeviceExpireTime() {
        activator.queryDeviceInfo();
    }

    /**
     * @return 中间件是否处于可用状态
     */
    @Override
    protected boolean ready() {
        // Both parts are needed: while loadFeatures runs on its worker thread, the engine exists
        // but the index is not loaded yet.
        return engine != null && featureStore.isLoaded();
    }

    /**
     * null is ignored, and adding the same listener twice keeps one entry.
     */
    @Override
    public void addMiddlewareEventCallback(MiddlewareEventCallback callback) {
        if (callback != null) {
            this.callbacks.add(callback);
        }
    }

    /**
     * Dereferences engine with no check; update checks the engine before it can reach this.
     */
    float[] getFeatureCache() {
        return engine.getCache();
    }

    /**
     * Writes the photo's vector into the caller's array; true only when the engine returns 0.
     */
    boolean extractPhotoFeature(float[] features, String path) {
        return engine.getPhotoFeature(path, features) == 0;
    }

    /**
     * Returns AI_Pic_Backup/<sku> only when its canonical path lies strictly below the base
     * folder's canonical path. Any IOException while resolving also returns null. Learning,
     * update, delete and deleteFastLearn all go through this check.
     */
    private File skuBackupDir(String sku) {
        File base = new File(context.getExternalFilesDir(null), "AI_Pic_Backup");
        File dir = new File(base, sku);
        try {
            if (!dir.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return dir;
    }

    public CoreConfig getFeatureStore() {
        return featureStore;
    }

    /**
     * Creates only the immediate parent directory with mkdir, so a path whose grandparent is
     * missing returns false before the engine is called.
     */
    public boolean savePhoto(String path) {
        if (engine == null) {
            return false;
        } else if (TextUtils.isEmpty(path)) {
            return false;
        }

        File parent = new File(path).getParentFile();
        if (parent == null) {
            return false;
        } else if (!parent.exists() && !parent.mkdir()) {
            return false;
        }

        return engine.savePhoto(path);
    }

    /**
     * Same checks as savePhoto, but the engine saves the whole photo.
     */
    public boolean saveWholePhoto(String path) {
        if (engine == null) {
            return false;
        } else if (TextUtils.isEmpty(path)) {
            return false;
        }

        File parent = new File(path).getParentFile();
        if (parent == null) {
            return false;
        } else if (!parent.exists() && !parent.mkdir()) {
            return false;
        }

        return engine.saveWholePhoto(path);
    }

    /**
     * Work runs on the core executor, which loading and learning also use. The index entry, the
     * database rows and the backup folder are removed in that order.
     */
    @Override
    public void delete(String sku) {
        if (TextUtils.isEmpty(sku)) {
            return;
        }

        ThreadPoolExecutorUtils.executeOnCore(new Runnable() {
            @Override
            public void run() {
                featureStore.removeSku(sku);
                FeatureDatabase.getInstance().deleteSku(sku);
                File dir = skuBackupDir(sku);
                if (dir != null) {
                    FileUtils.deleteDirectory(dir.getPath());
                }
            }
        });
    }

    /**
     * Renaming is possible only once the index is loaded; the result is whatever renameSku
     * reports.
     */
    @Override
    public boolean reviseSku(String newSKU, String oldSKU) {
        return featureStore.isLoaded() && featureStore.renameSku(newSKU, oldSKU);
    }

    /**
     * null removes the saved crop and resets the engine to the full 640×480 frame. With an engine,
     * the area needs a non-negative origin and size and must fit in 640×480 before it is saved and
     * applied. Example: x 600 and w 50 give 650 > 640, so the call returns false and nothing is
     * saved. Without an engine the area is saved unchecked and applied by the next loadFeatures.
     */
    @Override
    public boolean setCorpArea(CropArea area) {
        if (area == null) {
            LogcatManager.printLogcat("set corp area : null");
            ConfigStore.remove("CROP");
            if (engine != null) {
                return engine.setCropArea(0, 0, 640, 480);
            }
            return true;
        }

        LogcatManager.printLogcat("set corp area : %s", area.toString());
        if (engine != null) {
            if (area.getX() < 0 || area.getY() < 0) {
                return false;
            } else if (area.getW() < 0 || area.getH() < 0) {
                return false;
            } else if (area.getX() + area.getW() > 640) {
                return false;
            } else if (area.getY() + area.getH() > 480) {
                return false;
            } else if (area.getX() + area.getW() < 0 || area.getY() + area.getH() < 0) {
                return false;
            }

            ConfigStore.putString("CROP", area.toString());
            return engine.setCropArea(area.getX(), area.getY(), area.getW(), area.getH());
        } else {
            ConfigStore.putString("CROP", area.toString());
        }

        return true;
    }

    @Override
    public CropArea getCorpArea() {
        LogcatManager.printLogcat("get corp area");
        return CropArea.parse(ConfigStore.readString("CROP"));
    }

    @Override
    public MiddlewareInfo getMiddlewareInfo() {
        MiddlewareInfo info = new MiddlewareInfo();

        info.setVer(String.valueOf(BuildConfig.VersionCode));
        info.setExpireTime(FeatureExtractor.getExpireTime());
        info.setDeviceSerial(deviceSerial);
        info.setSdk(String.valueOf(Build.VERSION.SDK_INT));
        info.setCpuArch(CryptoUtils.getCpuArch());
        info.setFirmware(Build.DISPLAY);
        info.setFeatureCount(String.valueOf(featureStore.getIndexSize()));

        return info;
    }

    @Override
    public synchronized boolean revoke(String sku) {
        if (featureStore.isLoaded()) {
            return featureStore.removeLatestDynamicFeature(sku);
        }
        return false;
    }

    @Override
    public void complete() {
        if (engine != null) {
            engine.recycle();
        }
    }

    @Override
    public Bitmap snapshot() {
        return CameraManager.getInstance().snapshot();
    }

    @Override
    public Map<String, Boolean> getDistinctMap() {
        return FeatureDatabase.getInstance().getPictureScores();
    }

    /**
     * A stored -1 means unset and becomes an empty string. Sync checks and unpackFeature compare
     * this string with the other side's version.
     */
    @Override
    public String getModelVersion() {
        int version = ConfigStore.getInt("MODEL_LATEST_VERSION", -1);
        return version == -1 ? "" : String.valueOf(version);
    }

    @Override
    public boolean snapshot(Bitmap bitmap) {
        return CameraManager.getInstance().snapshot(bitmap);
    }

    @Override
    public boolean setPreviewDisplay(Surface surface) {
        return CameraManager.getInstance().setPreviewDisplay(surface);
    }

    @Override
    public boolean isCameraOpen() {
        return CameraManager.getInstance().isOpen();
    }

    /**
     * On the core executor, clears the index if it is loaded, then empties the database, then
     * notifies onClearFeature.
     */
    @Override
    public void clearFeature() {
        ThreadPoolExecutorUtils.executeOnCore(new Runnable() {
            @Override
            public void run() {
                LogcatManager.printLogcat("start clear feature");

                if (featureStore.isLoaded()) {
                    featureStore.clearAllFeatures();
                }

                FeatureDatabase.getInstance().clearAll();
                LogcatManager.printLogcat("clear feature finish");

                for (MiddlewareEventCallback callback : callbacks) {
                    callback.onClearFeature();
                }
            }
        });
    }

    /**
     * Returns true once the reload is queued, not when it ends. The database is closed before the
     * index is cleared and reloaded.
     */
    @Override
    public boolean reloadFeature() {
        if (!ready()) {
            return false;
        }

        ThreadPoolExecutorUtils.executeOnCore(() -> {
            FeatureDatabase.getInstance().close();
            featureStore.clearAllFeatures();
            featureStore.loadFeatures(false, 0, MiddlewareCore.this);
        });

        return true;
    }

    /**
     * Saves the distinct map as JSON in distinctMap.txt, zips it with the AI_Pic_Backup folder
     * into <millis>.zip, and deletes the temporary map. Returns null when not ready, when the
     * index is empty, or when writing or zipping throws.
     */
    @Override
    public File packFile() {
        if (!ready()) {
            return null;
        }

        if (featureStore.getIndexSize() == 0) {
            return null;
        }

        try {
            File zip = new File(context.getExternalFilesDir(null), System.currentTimeMillis() + ".zip");
            File map = new File(context.getExternalFilesDir(null), "distinctMap.txt");
            CryptoUtils.writeText(map, JsonUtil.toJson(getDistinctMap()));
            ZipUtil.zip(Arrays.asList(map, context.getExternalFilesDir("AI_Pic_Backup")), zip);
            map.delete();
            return zip;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The reverse of packFile: unzips into a temporary timestamped folder, reads the distinct map
     * if one exists, and relearns each picture with learnPicture, using its folder name as the
     * SKU. Returns the number learned, -1 when not ready, -2 for a bad file, or -3 when unzipping
     * fails.
     */
    @Override
    public int unpack(File zipFile) {
        if (!ready()) {
            return -1;
        }

        if (zipFile == null || !zipFile.exists() || !zipFile.isFile()) {
            return -2;
        }

        File dir = new File(context.getExternalFilesDir(null), String.valueOf(System.currentTimeMillis()));
        FileUtils.mkdirs(context.getExternalFilesDir("AI_Pic_Backup").getPath());

        try {
            ZipUtil.unzip(zipFile, dir);
        } catch (IOException e) {
            e.printStackTrace();
            FileUtils.deleteRecursively(dir);
            return -3;
        }

        Map<String, Boolean> scores = null;
        File map = new File(dir, "distinctMap.txt");
        if (map.exists()) {
            String json = CryptoUtils.readText(map);
            if (!TextUtils.isEmpty(json)) {
                scores = JsonUtil.fromJson(json, new TypeToken<Map<String, Boolean>>() {
                }.getType());
            }
        }

        int count = 0;
        File[] files = new File(dir, "AI_Pic_Backup").listFiles();
        if (files != null) {
            for (File sku : files) {
                File[] pics = sku.listFiles();
                if (pics != null) {
                    for (File pic : pics) {
                        boolean distinct = false;
                        if (scores != null) {
                            // The map keys are picture file names, so a picture marked true in
                            // distinctMap.txt is learned again as distinct.
                            distinct = Boolean.TRUE.equals(scores.get(pic.getName()));
                        }

                        // learnPicture applies the SKU folder check, so a folder name that
                        // resolves outside the backup folder is skipped and not counted.
                        if (learnPicture(sku.getName(), pic, distinct)) {
                            count++;
                        }
                    }
                }
            }
        }

        FileUtils.deleteRecursively(dir);
        return count;
    }

    /**
     * Zips the app's middleware.db into the given file, replacing an existing file there. Fails if
     * the database is missing or the parent folder is not writable.
     */
    @Override
    public boolean packFeature(File file) {
        if (file == null || TextUtils.isEmpty(file.getPath())) {
            return false;
        }

        File db = getContext().getDatabasePath("middleware.db");
        if (!db.exists()) {
            LogcatManager.printLogcat("db不存在");
            return false;
        } else {
            File parent = file.getParentFile();
            if (parent == null || !parent.canWrite()) {
                LogcatManager.printLogcat("父目录是空或无权限写入");
                return false;
            }
        }

        if (file.exists() && file.isFile()) {
            file.delete();
        }

        try {
            ZipUtil.zip(Collections.singletonList(db), file);
            LogcatManager.printLogcat("打包成功%s", file);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Imports vectors from another database file, either given directly or as a zip containing
     * middleware.db. Returns -1 when not ready, -2 for bad input or an unopenable database, -3
     * when unzipping fails, -4 when no model version matches, 0 when the FRESH table is empty, and
     * otherwise the number of rows imported.
     */
    @Override
    public int unpackFeature(File sqlite, boolean append) {
        if (!ready()) {
            return -1;
        }

        if (sqlite == null) {
            return -2;
        } else if (!sqlite.exists()) {
            LogcatManager.printLogcat("文件不存在%s", sqlite.getPath());
            return -2;
        } else if (!sqlite.isFile()) {
            LogcatManager.printLogcat("%s不是文件", sqlite.getPath());
            return -2;
        } else if (!sqlite.canRead()) {
            LogcatManager.printLogcat("%s无权限访问", sqlite.getPath());
            return -2;
        }

        // Only a .zip extension is unzipped; any other name is opened as a SQLite file directly.
        // Example: features.zip is copied to <millis>.zip and unzipped into a timestamped folder,
        // and the middleware.db inside is opened.
        int dotIndex = sqlite.getName().lastIndexOf(".");
        String ext = dotIndex == -1 ? null : sqlite.getName().substring(dotIndex);
        File zip = null;
        File dir = null;
        File db = sqlite;

        if (TextUtils.equals(".zip", ext)) {
            zip = new File(getContext().getExternalFilesDir(null), System.currentTimeMillis() + ".zip");
            FileUtils.copyFile(sqlite.getPath(), zip.getPath());
            dir = new File(zip.getParent(), String.valueOf(System.currentTimeMillis()));
            dir.mkdir();
            try {
                ZipUtil.unzip(zip, dir);
            } catch (IOException e) {
                e.printStackTrace();
                zip.delete();
                return -3;
            }

            db = new File(dir, "middleware.db");
            if (!db.exists()) {
                FileUtils.deleteRecursively(dir);
                zip.delete();
                return -2;
            }
        }

        SQLiteDatabase database;
        try {
            // Flag value 0 opens the file read-write.
            database = SQLiteDatabase.openDatabase(db.getPath(), null, 0);
        } catch (Exception e) {
            return -2;
        }

        boolean modelMatched = false;
        // Lists the distinct VERSION values in FRESH. Import goes ahead only if one of them equals
        // the local model version, because vectors from another model cannot be compared.
        Cursor cursor = database.rawQuery("SELECT VERSION FROM FRESH GROUP BY VERSION", null);
        if (cursor.getCount() == 0) {
            cursor.close();
            database.close();
            FileUtils.removeFile(zip);
            return 0;
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            if (TextUtils.equals(cursor.getString(0), getModelVersion())) {
                modelMatched = true;
                break;
            }
            cursor.moveToNext();
        }
        cursor.close();

        if (!modelMatched) {
            database.close();
            FileUtils.deleteRecursively(dir);
            FileUtils.removeFile(zip);
            return -4;
        } else if (!append) {
            featureStore.clearAllFeatures();
            FeatureDatabase.getInstance().clearAll();
        }

        int count = 0;
        cursor = database.rawQuery("SELECT CATEGORY,FEATURE,ID,SCORES FROM FRESH WHERE VERSION = ?", new String[]{getModelVersion()});
        int max = cursor.getCount();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String sku = cursor.getString(0);
            String fs = cursor.getString(1);
            // A SCORES value of exactly 1.0 marks the row distinct, matching the 1 that
            // learnPicture stores for distinct pictures.
            float scores = cursor.getFloat(cursor.getColumnIndex("SCORES"));

            String[] f = fs.split(",");
            float[] arr = new float[f.length];
            for (int i = 0; i < f.length; i++) {
                arr[i] = Float.parseFloat(f[i]);
            }

            long id = FeatureDatabase.getInstance().addFeature(sku, "", fs, scores);
            FeatureRecord record = new FeatureRecord(sku, arr, String.valueOf(id));
            featureStore.addFeature(record, scores == 1.0F, 1);
            count++;

            for (MiddlewareEventCallback callback : callbacks) {
                // Example: with 250 rows, progress after row 50 is 50 / 250 × 100 = 20, sent with
                // second argument 2.
                callback.onLoadProgressChange(Math.min((int) (count * 1f / max * 100f), 100), 2);
            }

            cursor.moveToNext();
        }

        cursor.close();
        database.close();
        FileUtils.deleteRecursively(dir);
        FileUtils.removeFile(zip);
        return count;
    }

    /**
     * Registers the upgrade callback, then starts a model download if one is needed. Returns false
     * when not ready.
     */
    @Override
    public boolean upgradeModel() {
        if (ready()) {
            ModelManager.getInstance().setCallback(modelUpgradeCallback);
            return ModelManager.getInstance().downloadModelIfNeeded(context);
        }

        return false;
    }

    /**
     * Encodes the device serial and the activator's pid into a 400-pixel QR code; getUserQRCode
     * encodes the serial only.
     */
    @Override
    public Bitmap getAgentQRCode() {
        return QrCodeUtil.createQRCode(String.format("https://ucp.example/H5/#/activate?device_id=%s&softType=%s", getDeviceSerial(), activator.getPid()), 400, 0);
    }

    @Override
    public Bitmap getUserQRCode() {
        return QrCodeUtil.createQRCode(String.format("https://ucp.example/H5/#/nonLogin?device_id=%s", getDeviceSerial()), 400, 0);
    }

    /**
     * The activator reports the result through onUnbindResult, which drops the engine and notifies
     * listeners.
     */
    @Override
    public void unbind() {
        if (!ready()) {
            for (MiddlewareEventCallback callback : callbacks) {
                callback.onUnbindDevice(false, 1);
            }
        }

        activator.unbind();
    }

    @Override
    public StoreInfo getStoreInfo() {
        return new StoreInfo(ConfigStore.getString("STORE_NAME", ""),
                ConfigStore.getString("USER_NAME", ""),
                ConfigStore.getString("PHONE_NUMBER", ""));
    }

    /**
     * The auto flag is saved so that loadFeatures starts the server again after the next
     * successful init.
     */
    @Override
    public void startServer(boolean auto) {
        if (!ready()) {
            return;
        }

        ConfigStore.putBoolean("AUTO_START_SYNC", auto);
        syncServer.start();
    }

    /**
     * Clears the auto-start flag as well, so the next init does not restart the server.
     */
    @Override
    public void stopServer() {
        ConfigStore.putBoolean("AUTO_START_SYNC", false);
        syncServer.stop();
    }

    @Override
    public boolean isServerStartup() {
        return syncServer.isRunning();
    }

    @Override
    public List<FeatureInfo> getSkuFeature(String sku) {
        if (!ready()) {
            return null;
        }

        return FeatureDatabase.getInstance().getFeatures(sku);
    }

    /**
     * The picture path is looked up from the database row before the row is deleted, because the
     * lookup needs the row.
     */
    @Override
    public void deleteFeature(FeatureInfo info) {
        if (!ready() || info == null) {
            return;
        }

        FileUtils.deleteFile(FeatureDatabase.getInstance().getPicturePath(info.id));
        FeatureDatabase.getInstance().deleteFeatureById(info.id);
        featureStore.removeFixedFeature(info.sku, info.id);
    }

    @Override
    public List<String> getFastLearnList() {
        if (!ready()) {
            return null;
        }

        return FeatureDatabase.getInstance().getFastLearnList();
    }

    /**
     * Deletes the SKU's files whose names contain HQ, the marker given to distinct pictures, then
     * its fast-learn rows and its fixed index entries.
     */
    @Override
    public void deleteFastLearn(String sku) {
        if (!ready()) {
            return;
        }

        File dir = skuBackupDir(sku);
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().contains("HQ")) {
                    file.delete();
                }
            }
        }

        FeatureDatabase.getInstance().deleteFastLearn(sku);
        featureStore.removeAllFixed(sku);
    }

    /**
     * Completes the model question from initAlgorithm: after a listener answers 2, this call loads
     * features with the chosen model. It does nothing once features are loaded.
     */
    @Override
    public void configureModel(boolean useNew) {
        if (!featureStore.isLoaded()) {
            loadFeatures(useNew);
        }
    }

    /**
     * Checks the three fields in order and returns -1, -2 or -3 for the first empty one. Otherwise
     * it starts the request and returns 0; the result arrives later through onStoreInfoUpdated.
     */
    @Override
    public int setStoreInfo(String storeName, String contactPerson, String contactTel) {
        if (TextUtils.isEmpty(storeName)) {
            return -1;
        }

        if (TextUtils.isEmpty(contactPerson)) {
            return -2;
        }

        if (TextUtils.isEmpty(contactTel)) {
            return -3;
        }

        StoreInfoUpdateCall updateStoreInfo = new StoreInfoUpdateCall(storeName, contactPerson, contactTel);
        updateStoreInfo.setHttpCallback(this);
        updateStoreInfo.execute();
        return 0;
    }

    /**
     * Pushes a stored vector to peers through the sync server, tagged with the local model
     * version.
     */
    public void sendFeature(String fid, String sku) {
        LogcatManager.printLogcat("send Feature %s", sku);
        syncServer.sendFeature(fid, sku, getModelVersion());
    }

    /**
     * Tears down in this order: engine, camera, sync server, periodic task, listeners, index,
     * activator refresh, then the base class. Listeners are cleared before the index is released,
     * so none of them is told about the release.
     */
    @Override
    public void release() {
        if (engine != null) {
            engine.unInit();
            engine = null;
        }

        if (CameraManager.getInstance().isOpen()) {
            CameraManager.getInstance().release();
        }

        if (syncServer.isRunning()) {
            syncServer.stop();
        }

        if (scheduledTask != null) {
            scheduledTask.cancel(false);
            scheduledTask = null;
        }

        callbacks.clear();
        if (featureStore.isLoaded()) {
            featureStore.release();
        }

        activator.stopPeriodicRefresh();
        super.release();
    }

    /**
     * After a successful download it initialises the engine with the new model, queues batchLearn
     * to rebuild the index on another thread, and saves the new version number. Listeners get the
     * result and error code either way.
     */
    private final ModelManager.ModelCallback modelUpgradeCallback = new ModelDownloadHandler() {
        @Override
        public void onModelDownloaded(boolean result, String modelPath, int errCode) {
            if (result) {
                engine.init(modelPath, Runtime.getRuntime().availableProcessors() == 1 ? 1 : 2);
                batchLearn();

                ConfigStore.putLong("MODEL_VERSION", ModelManager.getInstance().getModelInfo().version);
            }

            for (MiddlewareEventCallback callback : callbacks) {
                callback.onUpgradeModel(result, errCode);
            }
        }
    };

    /**
     * What DeviceAuthenticator reports: a status for onInit, and the unbind result.
     */
    interface DeviceStatusHandler extends DeviceAuthenticator.ActivationCallback {
        void onStatus(int status);

        void onUnbindResult(boolean result, int failReason);
    }

    /**
     * What ModelManager reports when a model download ends.
     */
    interface ModelDownloadHandler extends ModelManager.ModelCallback {
        void onModelDownloaded(boolean result, String modelPath, int errCode);
    }

    /**
     * Both are assigned first thing in the constructor and handed to the activator and sync server
     * at its end.
     */
    private final DeviceAuthenticator.ActivationCallback activationCallback;
    private final SyncCallback syncCallback;

    /**
     * Maps upgrade progress onto the upper half of the bar with cur / total × 50 + 50, e.g. 3 of
     * 10 gives 65. notifyModelLoadProgress covers 0–50.
     */
    public void notifyUpgradeProgress(int cur, int total) {
        for (MiddlewareEventCallback callback : callbacks) {
            int progress = (int) (cur * 1.0F / total * 50.0F + 50.0F);
            callback.onLoadProgressChange(Math.min(progress, 100), 0);
        }
    }

    /**
     * Feature-load progress as a percentage capped at 100, sent with second argument 1; e.g. 30 of
     * 120 gives 25.
     */
    public void notifyLoadProgress(int cur, int total) {
        for (MiddlewareEventCallback callback : callbacks) {
            callback.onLoadProgressChange(Math.min((int) (cur * 1f / total * 100), 100), 1);
        }
    }

    /**
     * Fills the lower half of the bar, capped at 50; e.g. 4 of 10 gives 20.
     */
    public void notifyModelLoadProgress(int cur, int total) {
        for (MiddlewareEventCallback callback : callbacks) {
            float progress = cur * 1.0F / total * 50.0F;
            callback.onLoadProgressChange(Math.min((int) progress, 50), 0);
        }
    }

    /**
     * Passes the result of a setStoreInfo request on to every listener.
     */
    @Override
    public void onStoreInfoUpdated(boolean result) {
        for (MiddlewareEventCallback callback : callbacks) {
            callback.onUpdateStoreInfoResult(result);
        }
    }
}
