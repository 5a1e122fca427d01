/*
 * Sends messages to Android's log under one tag. printLogcat is static and works without init,
 * while printMiddlewareInfo prefixes the package name once init has supplied a context.
 */
package com.welrarex.middleware.log;

import android.content.Context;
import android.util.Log;

import com.welrarex.middlewareInterface.bean.MiddlewareInfo;

import java.util.IllegalFormatException;

/**
 * Writes the middleware's messages to Android's log.
 */
public class LogcatManager {
    private static final String TAG = "Middleware";
    private static final LogcatManager instance = new LogcatManager();
    private Context context;

    public static LogcatManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    public static void printLogcat(String format, Object... args) {
        String message;
        try {
            // With no args the format is logged as it is, so a literal % is not interpreted; a bad
            // format, such as "%d" given a string, falls back to the raw format.
            message = args == null || args.length == 0 ? format : String.format(format, args);
        } catch (IllegalFormatException e) {
            message = format;
        }
        Log.i(TAG, String.valueOf(message));
    }

    public void printMiddlewareInfo(MiddlewareInfo info) {
        Log.i(TAG, (context == null ? "" : context.getPackageName() + " ") + info);
    }
}
