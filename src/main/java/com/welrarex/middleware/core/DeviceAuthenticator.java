/*
 * Checks this device's activation with a server and turns each reply into a numeric status for the
 * callback. Each public request builds a fresh DeviceInfoCall, ActivationCall or UnbindCall from
 * the serial, app version, vid and pid, and all of them share one HttpResultHandler. That handler
 * decodes the token, stores an expiry through FeatureExtractor's native setter and records in
 * ConfigStore the time of the last accepted reply. On a failed request or a non-"200" code,
 * isOfflineAllowed uses that stored time to decide whether the device may carry on. Once
 * startPeriodicRefresh is called, PeriodicRefreshTask repeats the device-info check every hour.
 */
package com.welrarex.middleware.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.OsDeviceResult;
import com.welrarex.middleware.config.ConfigStore;
import com.welrarex.middleware.http.call.ActivationCall;
import com.welrarex.middleware.http.call.DeviceInfoCall;
import com.welrarex.middleware.http.call.HttpCall;
import com.welrarex.middleware.http.call.UnbindCall;
import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.utils.CryptoUtils;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;
import com.welrarex.middleware.utils.TimeUtil;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DeviceAuthenticator {

    private final String vid;
    private final String pid;
    /**
     * Declared as the empty ActivationCallback, but every result is delivered by casting it to
     * MiddlewareCore.DeviceStatusHandler, so the object passed to setCallback must implement that
     * interface and be set before any reply arrives.
     */
    private ActivationCallback callback;
    private final HttpResultHandler httpResultHandler = new HttpResultHandler();
    private final String deviceSerial;
    private final String appVersion;

    public DeviceAuthenticator(Context context, String deviceSerial, String vid, String pid) {
        this.deviceSerial = deviceSerial;
        this.vid = vid;
        this.pid = pid;
        this.appVersion = getAppVersion(context);
    }

    /**
     * Returns the installed package's versionName, or the fixed fallback "3.3.5" when the package
     * name is empty or the lookup throws NameNotFoundException.
     */
    private String getAppVersion(Context context) {
        String realPackageName = context.getPackageName();
        if (!TextUtils.isEmpty(realPackageName)) {
            PackageManager packageManager = context.getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                return packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return "3.3.5";
    }

    /**
     * pid "03" is always allowed; otherwise the window is OFFLINE_MAX_DAY days (default 1),
     * counted from OFFLINE_TIME, the moment the last token was accepted.
     */
    private boolean isOfflineAllowed() {
        if ("03".equals(pid)) return true;
        // The long literal makes the product a long, so a large day count cannot overflow int; the
        // default of 1 gives 86,400,000 ms, and a stored 0 disables the check.
        long offlineTime = ConfigStore.getInt("OFFLINE_MAX_DAY", 1) * 86400000L;
        if (offlineTime != 0) {
            long time = ConfigStore.getLong("OFFLINE_TIME");
            LogcatManager.printLogcat("上次通信时间%d, 允许离线使用%d,当前时间%d", time, offlineTime, System.currentTimeMillis());
            // Example: last accepted reply at T with a one-day window allows offline use until
            // just before T + 86,400,000 ms.
            return (time + offlineTime) > System.currentTimeMillis();
        }
        return true;
    }

    public void setCallback(ActivationCallback callback) {
        this.callback = callback;
    }

    public void queryDeviceInfo() {
        DeviceInfoCall deviceInfoHttpCall = new DeviceInfoCall(deviceSerial, appVersion, vid, pid);
        deviceInfoHttpCall.setHttpCallback(httpResultHandler);
        deviceInfoHttpCall.execute();
    }

    /**
     * Sets no listener, so the reply never reaches HttpResultHandler and this class changes
     * neither the stored expiry nor the callback status.
     */
    public void queryDeviceInfoSilently() {
        DeviceInfoCall deviceInfoHttpCall = new DeviceInfoCall(deviceSerial, appVersion, vid, pid);
        deviceInfoHttpCall.execute();
    }

    public String getPid() {
        return pid;
    }

    /**
     * These details are saved before the request is sent, so they stay even if activation fails; a
     * later "200" reply overwrites them with the server's values.
     */
    public void activate(String code, String store, String person, String contactTel) {
        ConfigStore.putString("STORE_NAME", store);
        ConfigStore.putString("USER_NAME", person);
        ConfigStore.putString("PHONE_NUMBER", contactTel);
        ActivationCall activationHttpCall = new ActivationCall(deviceSerial, code, store, contactTel, person, appVersion, pid, vid);
        activationHttpCall.setHttpCallback(httpResultHandler);
        activationHttpCall.execute();
    }

    public void unbind() {
        UnbindCall unbindHttpCall = new UnbindCall(deviceSerial, appVersion, vid, pid);
        unbindHttpCall.setHttpCallback(httpResultHandler);
        unbindHttpCall.execute();
    }

    private class HttpResultHandler implements ActivationCall.ActivationListener, UnbindCall.UnbindListener, DeviceInfoCall.DeviceInfoListener {

        @Override
        public void onResult(OsDeviceResult deviceResult) {
            int status = 0;
            if (TextUtils.equals("200", deviceResult.data.code)) {
                ConfigStore.putString("STORE_NAME", deviceResult.data.store_name);
                ConfigStore.putString("USER_NAME", deviceResult.data.store_contact);
                ConfigStore.putString("PHONE_NUMBER", deviceResult.data.store_mobile);
                // A missing token, or a local clock earlier than the server's date, is handled
                // like an invalid token: the expiry is cleared and status becomes 1.
                if (!TextUtils.isEmpty(deviceResult.data.token) && (System.currentTimeMillis() >= TimeUtil.toMillis(deviceResult.data.server_date))) {
                    // The token is upper-cased and digested, and the Base64 of that digest is
                    // handed to native code; reading it back gives 0 when it cannot be parsed,
                    // which counts as expired.
                    byte[] digest = CryptoUtils.digest(deviceResult.data.token.toUpperCase());
                    FeatureExtractor.setExpireTime(Base64.encodeToString(digest, Base64.NO_WRAP));
                    if (FeatureExtractor.getExpireTime() < System.currentTimeMillis()) {
                        status = 1;
                    } else {
                        // Only an accepted, unexpired token restarts the offline window and passes
                        // the model fields on to ModelManager.
                        ConfigStore.putLong("OFFLINE_TIME", System.currentTimeMillis());
                        //设置模型信息
                        ModelManager.getInstance().applyDeviceResult(deviceResult);
                    }
                } else {
                    FeatureExtractor.clearExpireTime();
                    status = 1;
                }
            } else {
                //返回不正常尝试离线使用
                if (!isOfflineAllowed()) {
                    FeatureExtractor.clearExpireTime();
                    status = 14;
                }
            }
            ((MiddlewareCore.DeviceStatusHandler) callback).onStatus(status);
        }

        @Override
        public void onUnbindResult(boolean success, int code) {
            if (success) {
                FeatureExtractor.clearExpireTime();
            }
            ((MiddlewareCore.DeviceStatusHandler) callback).onUnbindResult(success, code);
        }

        @Override
        public void onError(HttpCall.ErrorType errorType) {
            //请求失败尝试离线使用
            if (!isOfflineAllowed()) {
                FeatureExtractor.clearExpireTime();
                ((MiddlewareCore.DeviceStatusHandler) callback).onStatus(14);
            } else {
                // Depends on the declaration order of HttpCall.ErrorType: its first two constants
                // give status 3 and all others give 4, so reordering the enum changes what is
                // reported.
                switch (errorType.ordinal()) {
                    case 0:
                    case 1:
                        ((MiddlewareCore.DeviceStatusHandler) callback).onStatus(3);
                        break;
                    default:
                        ((MiddlewareCore.DeviceStatusHandler) callback).onStatus(4);
                        break;
                }
            }
        }

        @Override
        public void onStatus(int status) {
            ((MiddlewareCore.DeviceStatusHandler) callback).onStatus(status);
        }
    }

    public interface ActivationCallback {

    }

    private ScheduledFuture<?> refreshFuture = null;


    public void startPeriodicRefresh() {
        if (refreshFuture == null) {
            refreshFuture = ThreadPoolExecutorUtils.scheduleAtFixedRate(new PeriodicRefreshTask(), 1, 1, TimeUnit.HOURS);
        }
    }

    public void stopPeriodicRefresh() {
        if (refreshFuture != null) {
            // false lets a check that is already running finish; clearing the field lets
            // startPeriodicRefresh schedule again.
            refreshFuture.cancel(false);
            refreshFuture = null;
        }
    }

    /**
     * Runs on the scheduler thread, first one hour after scheduling. A token that was already
     * valid and is still valid produces no callback.
     */
    public class PeriodicRefreshTask implements Runnable, DeviceInfoCall.DeviceInfoListener {

        @Override
        public void run() {
            DeviceInfoCall deviceInfoHttpCall = new DeviceInfoCall(deviceSerial, appVersion, vid, pid);
            deviceInfoHttpCall.setHttpCallback(this);
            deviceInfoHttpCall.execute();
        }

        @Override
        public void onResult(OsDeviceResult deviceResult) {
            int status = 0;
            // Read before this reply stores a new expiry, so it shows whether the device was
            // expired going into this check.
            boolean tokenExpired = Middleware.getInstance().getMiddlewareInfo().getExpireTime() < System.currentTimeMillis();
            if (TextUtils.equals("200", deviceResult.data.code)) {
                ConfigStore.putString("STORE_NAME", deviceResult.data.store_name);
                ConfigStore.putString("USER_NAME", deviceResult.data.store_contact);
                ConfigStore.putString("PHONE_NUMBER", deviceResult.data.store_mobile);
                if (!TextUtils.isEmpty(deviceResult.data.token) && (System.currentTimeMillis() >= TimeUtil.toMillis(deviceResult.data.server_date))) {
                    byte[] digest = CryptoUtils.digest(deviceResult.data.token.toUpperCase());
                    FeatureExtractor.setExpireTime(Base64.encodeToString(digest, Base64.NO_WRAP));
                    if (FeatureExtractor.getExpireTime() < System.currentTimeMillis()) {
                        status = 1;
                    } else {
                        ConfigStore.putLong("OFFLINE_TIME", System.currentTimeMillis());
                        // Unlike HttpResultHandler, this does not apply model fields; status 0 is
                        // reported only when the previous expiry had lapsed and this token
                        // restores it.
                        if (!tokenExpired) return;
                    }
                } else {
                    FeatureExtractor.clearExpireTime();
                    status = 1;
                }
            } else {
                //返回不正常尝试离线使用
                if (!isOfflineAllowed()) {
                    FeatureExtractor.clearExpireTime();
                    status = 14;
                }
            }
            ((MiddlewareCore.DeviceStatusHandler) callback).onStatus(status);
        }

        /**
         * A failed periodic request reports nothing and leaves the expiry and OFFLINE_TIME
         * unchanged, so the offline window keeps running down until a later check succeeds.
         */
        @Override
        public void onError(HttpCall.ErrorType errorType) {

        }
    }

}
