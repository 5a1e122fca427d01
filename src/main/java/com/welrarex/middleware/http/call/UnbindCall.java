package com.welrarex.middleware.http.call;

import com.welrarex.middleware.bean.OsDeviceResult;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Releases the device's licence. The listener gets (true, 0) when the server answers code "200",
 * (false, the server's code) for another answer, (false, 3) when the request fails and
 * (false, -1) when the answer cannot be read.
 */
public class UnbindCall extends HttpCall {
    private final Map<String, String> body = new LinkedHashMap<>();
    private UnbindListener listener;

    public UnbindCall(String deviceSerial, String appVersion, String vid, String pid) {
        body.put("deviceSerial", deviceSerial);
        body.put("appVersion", appVersion);
        body.put("vid", vid);
        body.put("pid", pid);
    }

    public void setHttpCallback(UnbindListener listener) {
        this.listener = listener;
    }

    @Override
    protected void run() {
        boolean success = false;
        int code;
        try {
            OsDeviceResult result = request("/api/device/unbind", body);
            if ("200".equals(result.data.code)) {
                success = true;
                code = 0;
            } else {
                code = toInt(result.data.code);
            }
        } catch (HttpException e) {
            code = e.getErrorType() == ErrorType.PARSE_ERROR ? -1 : 3;
        }
        if (listener != null) {
            listener.onUnbindResult(success, code);
        }
    }

    private static int toInt(String text) {
        try {
            return Integer.parseInt(text == null ? "" : text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public interface UnbindListener {
        void onUnbindResult(boolean success, int code);
    }
}
