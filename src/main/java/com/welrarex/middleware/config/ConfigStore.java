/*
 * Keeps key/value settings in one static Properties shared by the whole process. init picks the
 * folder and loads the file, each put or remove rewrites the whole file, and the getters only read
 * memory. Before init, changes stay in memory only, because save has no file to write. The typed
 * getters parse the stored text and return the default when it is missing or does not parse.
 */
package com.welrarex.middleware.config;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Settings kept in a properties file under the folder given to init, written on every change so
 * they survive a restart. Numbers are stored as text, so a value put with putLong reads back with
 * getInt.
 */
public class ConfigStore {
    private static final Properties values = new Properties();
    private static File file;

    public static synchronized void init(Context context, String dir) {
        // A null dir uses the app's external files folder.
        File folder = dir != null ? new File(dir) : context.getExternalFilesDir(null);
        folder.mkdirs();
        file = new File(folder, "middleware_config.properties");
        // Clearing first means a second init with another folder keeps no keys from the first
        // file.
        values.clear();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Its callers hold the class lock, so file writes never overlap; an IO failure is only printed
     * and the in-memory change stays.
     */
    private static void save() {
        if (file == null) {
            return;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            values.store(out, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static synchronized void putString(String key, String value) {
        // A null value deletes the key, so a later get returns the default.
        if (value == null) {
            values.remove(key);
        } else {
            values.setProperty(key, value);
        }
        save();
    }

    public static void putLong(String key, long value) {
        putString(key, String.valueOf(value));
    }

    public static void putBoolean(String key, boolean value) {
        putString(key, String.valueOf(value));
    }

    public static synchronized void remove(String key) {
        values.remove(key);
        save();
    }

    public static synchronized String getString(String key, String def) {
        return values.getProperty(key, def);
    }

    public static String getString(String key) {
        return getString(key, null);
    }

    public static String readString(String key) {
        return getString(key);
    }

    public static long getLong(String key, long def) {
        try {
            // A missing key passes null to Long.parseLong, which throws NumberFormatException, so
            // a missing value and a non-numeric value both return def; "12" gives 12 and "abc"
            // gives def.
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static long getLong(String key) {
        return getLong(key, 0);
    }

    public static int getInt(String key, int def) {
        return (int) getLong(key, def);
    }

    public static int getInt(String key) {
        return getInt(key, 0);
    }

    public static int readInt(String key) {
        return getInt(key);
    }

    public static boolean getBoolean(String key, boolean def) {
        String value = getString(key);
        // Any text other than "true", ignoring case, reads as false; only a missing key returns
        // def.
        return value == null ? def : Boolean.parseBoolean(value);
    }
}
