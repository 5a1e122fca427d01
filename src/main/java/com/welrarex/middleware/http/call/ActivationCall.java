/*
 * Builds the activation body once in the constructor. When run on the worker thread, it either
 * sends that body through HttpCall.report or reports status 7 without making a request.
 */
package com.welrarex.middleware.http.call;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Activates the device with an activation code and the store's details. An empty code is not
 * sent; the listener gets status 7 (invalid activation code) instead.
 */
public class ActivationCall extends HttpCall {
    /**
     * LinkedHashMap iterates the fields in the order they are put.
     */
    private final Map<String, String> body = new LinkedHashMap<>();
    /**
     * Kept apart from body so run can check it without reading the map.
     */
    private final String code;
    private ActivationListener listener;

    public ActivationCall(String deviceSerial, String code, String store, String contactTel, String person, String appVersion, String pid, String vid) {
        this.code = code;
        body.put("deviceSerial", deviceSerial);
        body.put("code", code);
        body.put("store", store);
        body.put("contactTel", contactTel);
        body.put("person", person);
        body.put("appVersion", appVersion);
        body.put("pid", pid);
        body.put("vid", vid);
    }

    public void setHttpCallback(ActivationListener listener) {
        this.listener = listener;
    }

    @Override
    protected void run() {
        // With no listener, an empty code is dropped with no report at all.
        if (code == null || code.isEmpty()) {
            if (listener != null) {
                listener.onStatus(7);
            }
            return;
        }
        report("/api/device/activate", body, listener);
    }

    /**
     * Extending DeviceInfoListener lets report deliver onResult and onError; onStatus carries only
     * the local empty-code case.
     */
    public interface ActivationListener extends DeviceInfoCall.DeviceInfoListener {
        void onStatus(int status);
    }
}
