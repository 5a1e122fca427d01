package com.welrarex.middleware.http.call;

import com.welrarex.middleware.bean.OsDeviceResult;
import com.welrarex.middleware.config.ConfigStore;
import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.utils.FileUtils;
import com.welrarex.middleware.utils.JsonUtil;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * Base of the calls to the server. The address is read from the SERVER_URL setting each time a
 * request is made. execute() sends the request on a worker thread, and the listener is called on
 * that same thread.
 */
public abstract class HttpCall {
    public static final String SERVER_URL = "SERVER_URL";
    public static final String DEFAULT_SERVER_URL = "https://ucp.example";
    private static final int TIMEOUT_MS = 10000;

    /**
     * DeviceAuthenticator maps the first two (network failures) to status 3 and the others to 4,
     * so keep this order.
     */
    public enum ErrorType { CONNECT_FAILED, TIMEOUT, HTTP_ERROR, PARSE_ERROR }

    /**
     * A failed request and why it failed.
     */
    public static class HttpException extends Exception {
        private static final long serialVersionUID = 1L;
        private final ErrorType errorType;

        public HttpException(ErrorType errorType, String message) {
            super(message);
            this.errorType = errorType;
        }

        public ErrorType getErrorType() {
            return errorType;
        }
    }

    /**
     * The server address without a trailing "/".
     */
    public static String baseUrl() {
        String url = ConfigStore.getString(SERVER_URL, DEFAULT_SERVER_URL);
        if (url == null || url.trim().isEmpty()) {
            url = DEFAULT_SERVER_URL;
        }
        url = url.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    public void execute() {
        ThreadPoolExecutorUtils.executeOnOther(this::run);
    }

    /**
     * Sends the request and reports to the listener, on the worker thread.
     */
    protected abstract void run();

    /**
     * POSTs body as JSON to the server path and returns the answer's text.
     */
    protected String post(String path, Object body) throws HttpException {
        byte[] bytes = JsonUtil.toJson(body).getBytes(StandardCharsets.UTF_8);
        return postBytes(baseUrl() + path, "application/json; charset=utf-8", bytes);
    }

    /**
     * POSTs body as JSON and parses the answer; PARSE_ERROR when it is not an OsDeviceResult.
     */
    protected OsDeviceResult request(String path, Object body) throws HttpException {
        String answer = post(path, body);
        OsDeviceResult result = JsonUtil.fromJson(answer, OsDeviceResult.class);
        if (result == null || result.data == null) {
            LogcatManager.printLogcat("%s: unreadable answer %s", path, answer);
            throw new HttpException(ErrorType.PARSE_ERROR, "unreadable answer");
        }
        return result;
    }

    /**
     * Sends a licence request and hands the answer, or why it failed, to the listener (if any).
     */
    protected void report(String path, Object body, DeviceInfoCall.DeviceInfoListener listener) {
        OsDeviceResult result;
        try {
            result = request(path, body);
        } catch (HttpException e) {
            if (listener != null) {
                listener.onError(e.getErrorType());
            }
            return;
        }
        if (listener != null) {
            listener.onResult(result);
        }
    }

    /**
     * POSTs the bytes to the full url and returns the answer's text, or throws when the server
     * cannot be reached or answers with a status other than 2xx.
     */
    public static String postBytes(String url, String contentType, byte[] body) throws HttpException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new HttpException(ErrorType.HTTP_ERROR, "HTTP " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                FileUtils.copy(in, answer);
                return new String(answer.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (HttpException e) {
            LogcatManager.printLogcat("POST %s failed: %s", url, e.getMessage());
            throw e;
        } catch (ConnectException | NoRouteToHostException | UnknownHostException e) {
            LogcatManager.printLogcat("POST %s failed: %s", url, e);
            throw new HttpException(ErrorType.CONNECT_FAILED, String.valueOf(e));
        } catch (SocketTimeoutException e) {
            LogcatManager.printLogcat("POST %s failed: %s", url, e);
            throw new HttpException(ErrorType.TIMEOUT, String.valueOf(e));
        } catch (IOException | RuntimeException e) {
            LogcatManager.printLogcat("POST %s failed: %s", url, e);
            throw new HttpException(ErrorType.HTTP_ERROR, String.valueOf(e));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
