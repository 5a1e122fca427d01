package com.welrarex.middleware.http.call;

import com.welrarex.middleware.bean.OsDeviceResult;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Asks the server for the device's licence and settings. Without a listener the request is still
 * sent and the answer ignored.
 */
public class DeviceInfoCall extends HttpCall {
    private final Map<String, String> body = new LinkedHashMap<>();
    private DeviceInfoListener listener;

    public DeviceInfoCall(String deviceSerial, String appVersion, String vid, String pid) {
        body.put("deviceSerial", deviceSerial);
        body.put("appVersion", appVersion);
        body.put("vid", vid);
        body.put("pid", pid);
    }

    public void setHttpCallback(DeviceInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void run() {
        report("/api/device/info", body, listener);
    }

    public interface DeviceInfoListener {
        void onResult(OsDeviceResult deviceResult);

        void onError(HttpCall.ErrorType errorType);
    }
}
