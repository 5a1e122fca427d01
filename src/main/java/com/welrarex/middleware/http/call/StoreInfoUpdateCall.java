/*
 * Builds the store-update body in the constructor. On the worker thread it posts that body with
 * HttpCall.request and reduces the outcome to one boolean for the callback.
 */
package com.welrarex.middleware.http.call;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.OsDeviceResult;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends the store's name and contact to the server. The callback gets true only when the server
 * answers code "200".
 */
public class StoreInfoUpdateCall extends HttpCall {
    private final Map<String, String> body = new LinkedHashMap<>();
    private HttpCallback callback;

    public StoreInfoUpdateCall(String storeName, String contactPerson, String contactTel) {
        // The device serial is read now, not when the request runs, and is null before Middleware
        // exists.
        Middleware middleware = Middleware.getInstance();
        body.put("deviceSerial", middleware == null ? null : middleware.getDeviceSerial());
        body.put("storeName", storeName);
        body.put("contactPerson", contactPerson);
        body.put("contactTel", contactTel);
    }

    public void setHttpCallback(HttpCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void run() {
        boolean result;
        try {
            OsDeviceResult answer = request("/api/store/update", body);
            // Any other code, such as "500", gives false.
            result = "200".equals(answer.data.code);
        } catch (HttpException e) {
            // Connection, timeout, HTTP and parse failures all give false, so the callback cannot
            // tell them apart.
            result = false;
        }
        // Called on the worker thread that ran the request.
        if (callback != null) {
            callback.onStoreInfoUpdated(result);
        }
    }

    public interface HttpCallback {
        void onStoreInfoUpdated(boolean result);
    }
}
