/*
 * A process-wide entry point whose static initialize overloads all funnel into one config-based
 * overload. That overload creates a single MiddlewareCore, keeps it in a static field, and
 * getInstance hands it out afterwards. The shorter overloads fill in defaults: no callback, sync
 * port 40064, a null storage path, pid "03" and the camera opened. These pass through
 * ConfigBuilder, whose build validates and completes the settings. The abstract methods, covering
 * camera control, recognition, learning, feature packing, the server channel and store data, are
 * implemented by subclasses such as MiddlewareCore, and release clears the static instance so the
 * next initialize builds a new one.
 */
package com.welrarex.middleware;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;
import android.view.Surface;

import com.welrarex.middleware.callback.MiddlewareEventCallback;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.core.MiddlewareCore;
import com.welrarex.middlewareInterface.bean.CropArea;
import com.welrarex.middlewareInterface.bean.FeatureInfo;
import com.welrarex.middlewareInterface.bean.MiddlewareInfo;
import com.welrarex.middlewareInterface.bean.Product;
import com.welrarex.middlewareInterface.bean.RecognizeConfig;
import com.welrarex.middlewareInterface.bean.StoreInfo;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class Middleware {

    /**
     * The single shared instance; it is null before the first initialize and after release.
     */
    private static Middleware middleware;

    public static Middleware initialize(Context context, String vid) {
        return initialize(context, vid, null);
    }

    /**
     * Uses port 40064, the same value build falls back to for an out-of-range port.
     */
    public static Middleware initialize(Context context, String vid, MiddlewareEventCallback callback) {
        return initialize(context, vid, 40064, callback);
    }

    public static Middleware initialize(Context context, String vid, int port, MiddlewareEventCallback callback) {
        return initialize(context, vid, null, port, callback);
    }

    /**
     * build replaces the null path with the app's external files directory.
     */
    public static Middleware initialize(Context context, String vid, String path, int port, MiddlewareEventCallback callback) {
        return initialize(context, vid, path, "03", port, true, callback);
    }

    /**
     * Every shorter overload ends here; build throws NullPointerException for a null context or an
     * empty vid before any instance exists.
     */
    public static Middleware initialize(Context context, String vid, String path, String pid, int port, boolean openCamera, MiddlewareEventCallback callback) {
        return initialize(new ConfigBuilder().setContext(context).setVid(vid).setPath(path).setPid(pid).setSyncPort(port).setOpenCamera(openCamera).setCallback(callback).build());
    }

    /**
     * Only the first call uses the config, to construct MiddlewareCore. Later calls ignore every
     * setting except the callback, which is added to the existing instance as is, even when null.
     * Using a different vid or port therefore requires release first.
     */
    public static Middleware initialize(MiddlewareConfig config) {
        if (middleware == null) {
            middleware = new MiddlewareCore(config);
        } else {
            middleware.addMiddlewareEventCallback(config.callback);
        }
        return middleware;
    }

    /**
     * Returns null until initialize has run, and again after release.
     */
    public static Middleware getInstance() {
        return middleware;
    }

    /**
     * Can be called before initialize; it returns false instead of throwing.
     */
    public static boolean isReady() {
        return middleware != null && middleware.ready();
    }

    public abstract Context getContext();

    /**
     * Activates with an empty store name, location and description.
     */
    public void activationDevice(String code) {
        activationDevice(code, "", "", "");
    }

    /**
     * 设备激活
     *
     * @param code     激活码
     * @param name     门店名
     * @param location 门店地理位置
     * @param desc     门店其他描述信息
     */
    public abstract void activationDevice(String code, String name, String location, String desc);

    /**
     * initialize calls this with the callback of each call after the first.
     */
    public abstract void addMiddlewareEventCallback(MiddlewareEventCallback callback);

    public abstract void removeMiddlewareEventCallback(MiddlewareEventCallback callback);

    public abstract String getDeviceSerial();

    /**
     * 设置曝光度
     */
    public abstract void setCameraBrightness(int value);

    /**
     * 获取曝光度
     */
    public abstract int getCameraBrightness();

    public abstract void zoomCamera();

    public abstract void shrinkCamera();

    public abstract int getCameraMaxZoom();

    public abstract boolean setCameraSelectionRule(CameraManager.SelectionRule rule);

    /**
     * 连接拍照设备
     */
    public abstract boolean setCameraDevice(UsbDevice device);

    /**
     * 获取授权过期时间
     */
    public abstract void getDeviceExpireTime();

    /**
     * 引擎是否已经准备好
     */
    protected abstract boolean ready();

    /**
     * Uses RecognizeConfig.DEFAULT; the same default backs recognizeBitmap(Bitmap) and
     * recognizeFile(String).
     */
    public String[] recognize() {
        return recognize(RecognizeConfig.DEFAULT);
    }

    /**
     * 从相机拍照识别
     */
    public abstract String[] recognize(RecognizeConfig config);

    public String[] recognizeBitmap(Bitmap bitmap) {
        return recognizeBitmap(bitmap, RecognizeConfig.DEFAULT);
    }

    /**
     * @param bitmap 传入的图片
     * @return sku数组
     */
    public abstract String[] recognizeBitmap(Bitmap bitmap, RecognizeConfig config);

    public String[] recognizeFile(String path) {
        return recognizeFile(path, RecognizeConfig.DEFAULT);
    }

    public abstract String[] recognizeFile(String path, RecognizeConfig config);

    /**
     * 获取本次识别结果状态
     */
    public abstract String[] getResults();

    /**
     * 保存最近一次的推理图片
     *
     * @param path 保存的文件路径
     */
    public abstract boolean saveRecognizedPicture(String path);

    /**
     * 更新识别结果
     */
    public void update(String result) {
        // Passes a null name to the two-argument form.
        update(result, null);
    }

    /**
     * @param result 识别结果sku
     * @param name   商品名称，上传图片名为 sku_名称
     */
    public abstract void update(String result, String name);

    /**
     * 获取sku列表
     */
    public abstract Set<String> getSkuList();

    /**
     * 学习商品
     *
     * @param sku     商品条码
     * @param picture 学习图片文件
     * @return true:成功，false:失败
     */
    public abstract boolean learnPicture(String sku, File picture, boolean distinct);

    public abstract boolean learnBitmap(String sku, Bitmap bitmap, boolean distinct);

    /**
     * 批量学习
     */
    public abstract void batchLearn();

    public abstract void preLearn(List<Product> products);

    /**
     * 批量学习
     */
    public abstract void batchLearnByPicture();

    /**
     * 删除某件商品
     *
     * @param sku 商品条码
     */
    public abstract void delete(String sku);

    /**
     * 修改sku
     */
    public abstract boolean reviseSku(String sku, String raw);

    public abstract boolean setCorpArea(CropArea area);

    public abstract CropArea getCorpArea();

    public abstract MiddlewareInfo getMiddlewareInfo();

    /**
     * 撤销学习
     *
     * @param sku 识别条码
     * @return false：无法撤销，true:撤销成功
     */
    public abstract boolean revoke(String sku);

    /**
     * 撤销并退出学习
     */
    public abstract void complete();

    public abstract String getModelVersion();

    public abstract Bitmap snapshot();

    public abstract Map<String, Boolean> getDistinctMap();

    public abstract boolean snapshot(Bitmap bitmap);

    public abstract boolean setPreviewDisplay(Surface surface);

    public abstract boolean isCameraOpen();

    public abstract void clearFeature();

    /**
     * 重新加载特征库
     */
    protected abstract boolean reloadFeature();

    /**
     * 打包特征库
     *
     * @return 打包文件所在磁盘位置
     */
    public abstract File packFile();

    /**
     * 解包特征库文件
     */
    public abstract int unpack(File file);

    public abstract boolean packFeature(File target);

    public abstract int unpackFeature(File target,boolean incremental);

    /**
     * 模型是否需要更新
     *
     * @return true:需要，false:不需要
     */
    public abstract boolean upgradeModel();

    /**
     * 获取当前代理权限的二维码
     */
    public abstract Bitmap getAgentQRCode();

    /**
     * 获取当前用户的二维码
     */
    public abstract Bitmap getUserQRCode();

    public abstract void unbind();

    /**
     * 获取门店信息
     */
    public abstract StoreInfo getStoreInfo();

    /**
     * 启动服务通道
     *
     * @param auto 之后每次特征加载成功后是否自动启动
     */
    public abstract void startServer(boolean auto);

    public abstract void stopServer();

    public abstract boolean isServerStartup();

    /**
     * 获取sku的特征
     */
    public abstract List<FeatureInfo> getSkuFeature(String sku);

    /**
     * 删除某个特征
     */
    public abstract void deleteFeature(FeatureInfo featureInfo);

    /**
     * 获取快速学习缓存列表
     */
    public abstract List<String> getFastLearnList();

    /**
     * 删除快速学习缓存中的商品
     */
    public abstract void deleteFastLearn(String sku);

    /**
     * 增强模型
     *
     * @param newest 是否强制更新所有适配器
     */
    public abstract void configureModel(boolean newest);

    /**
     * 设置门店名称、联系人和联系电话
     */
    public abstract int setStoreInfo(String storeName, String contactPerson, String contactTel);

    /**
     * The base implementation only drops the static reference, so the next initialize constructs a
     * fresh MiddlewareCore.
     */
    public void release() {
        middleware = null;
    }

    /**
     * Collects settings into a single MiddlewareConfig; build returns that same object, so setters
     * called after build change the config already returned.
     */
    public static class ConfigBuilder {

        private final MiddlewareConfig config;

        public ConfigBuilder() {
            this.config = new MiddlewareConfig();
        }

        public ConfigBuilder setContext(Context context) {
            config.context = context;
            return this;
        }

        public ConfigBuilder setVid(String vid) {
            config.vid = vid;
            return this;
        }

        public ConfigBuilder setPid(String pid) {
            config.pid = pid;
            return this;
        }

        public ConfigBuilder setPath(String path) {
            config.path = path;
            return this;
        }

        public ConfigBuilder setOpenCamera(boolean open) {
            config.camera = open;
            return this;
        }

        public ConfigBuilder setCallback(MiddlewareEventCallback callback) {
            config.callback = callback;
            return this;
        }

        public ConfigBuilder setSyncPort(int port) {
            config.port = port;
            return this;
        }

        /**
         * Checks context first, then vid, throwing NullPointerException with a message for either.
         * Only then does it fill defaults: an empty pid becomes "03", a null path becomes the
         * external files directory, and a port outside 1 to 65535 becomes 40064, for example 0 or
         * 70000.
         */
        public MiddlewareConfig build() {
            if (config.context != null) {
                if (!TextUtils.isEmpty(config.vid)) {
                    if (TextUtils.isEmpty(config.pid)) {
                        config.pid = "03";
                    }
                    // Only null triggers the default; an empty path string is kept.
                    if (config.path == null) {
                        config.path = config.context.getExternalFilesDir(null).toString();
                    }
                    // The port stays 0 if setSyncPort is never called, so an unset port also ends
                    // up as 40064.
                    if (config.port < 1 || config.port > 65535) {
                        config.port = 40064;
                    }
                } else {
                    throw new NullPointerException("vid is null");
                }
            } else {
                throw new NullPointerException("context is null");
            }
            return config;
        }

    }

    /**
     * The protected constructor limits direct creation to this package and subclasses, so
     * instances normally come from ConfigBuilder; the fields stay public and mutable after build.
     */
    public static class MiddlewareConfig {

        public Context context;
        public String vid;
        public String pid;
        public String path;
        /**
         * False unless setOpenCamera is called, while the initialize overloads without that
         * parameter pass true.
         */
        public boolean camera;
        /**
         * May be null; initialize passes it on unchanged.
         */
        public MiddlewareEventCallback callback;
        public int port;

        protected MiddlewareConfig() {
        }
    }
}
