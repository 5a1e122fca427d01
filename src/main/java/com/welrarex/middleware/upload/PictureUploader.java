/*
 * Sends a picture file's bytes to the server's upload endpoint on a worker thread and reports
 * success or failure to an optional callback. send builds the query from the URL-encoded name and
 * device serial plus the distinct flag, and success needs the JSON answer's data.code to be "200".
 */
package com.welrarex.middleware.upload;

import com.welrarex.middleware.bean.OsDeviceResult;
import com.welrarex.middleware.http.call.HttpCall;
import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.utils.JsonUtil;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;

/**
 * Uploads learned pictures to the server on a worker thread. The upload counts as successful when
 * the server answers code "200"; a missing file is not sent and counts as a failure.
 */
public class PictureUploader {

    public static void upload(String name, String deviceSerial, String path, boolean distinct, UploadCallback callback) {
        // The callback runs on the same worker task, after send returns.
        ThreadPoolExecutorUtils.executeOnOther(() -> {
            boolean success = send(name, deviceSerial, path, distinct);
            if (callback != null) {
                callback.onUploaded(success);
            }
        });
    }

    private static boolean send(String name, String deviceSerial, String path, boolean distinct) {
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile()) {
            LogcatManager.printLogcat("upload: no file %s", path);
            return false;
        }
        try {
            // The whole file is held in memory and posted as one octet-stream body.
            byte[] bytes = Files.readAllBytes(file.toPath());
            String url = HttpCall.baseUrl() + "/api/picture/upload?name=" + encode(name)
                    + "&device=" + encode(deviceSerial) + "&distinct=" + distinct;
            String answer = HttpCall.postBytes(url, "application/octet-stream", bytes);
            // An answer that is not JSON of this type yields null, so it counts as a failure.
            OsDeviceResult result = JsonUtil.fromJson(answer, OsDeviceResult.class);
            boolean success = result != null && result.data != null && "200".equals(result.data.code);
            LogcatManager.printLogcat("upload %s: %s", path, success);
            return success;
        } catch (IOException | HttpCall.HttpException e) {
            LogcatManager.printLogcat("upload %s failed: %s", path, e.getMessage());
            return false;
        }
    }


    /**
     * UnsupportedEncodingException is an IOException, so a failure here is caught in send; a null
     * text becomes an empty parameter.
     */
    private static String encode(String text) throws UnsupportedEncodingException {
        return URLEncoder.encode(text == null ? "" : text, "UTF-8");
    }
}
