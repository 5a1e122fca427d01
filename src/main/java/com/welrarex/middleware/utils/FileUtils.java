/*
 * Small file helpers: asset and file copies that first create the target's parent folders and
 * report an IO failure as false after printing the stack trace, PNG bitmap saving, deletion of
 * single files and whole trees, and reading and writing of "key = value" config files.
 */
package com.welrarex.middleware.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * File helpers. Every delete and make-directory helper takes null or missing paths quietly.
 */
public class FileUtils {
    /**
     * The root of the middleware's files.
     */
    private static File rootDir;

    public static void setRootDir(File dir) {
        rootDir = dir;
    }

    public static boolean copyAsset(Context context, String assetName, String targetPath) {
        File target = new File(targetPath);
        mkdirs(target.getParent());
        // The asset is opened before the target, so a missing asset leaves an existing target
        // untouched; whichever streams were opened are closed on every path.
        try (InputStream in = context.getAssets().open(assetName); OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies the whole stream.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Neither stream is closed here; the callers' try-with-resources own them.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    public static boolean copyFile(String from, String to) {
        File target = new File(to);
        mkdirs(target.getParent());
        // Same ordering as copyAsset: an unreadable source fails before the target is opened and
        // truncated, and otherwise an existing target is overwritten.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean saveBitmap(Bitmap bitmap, String path) {
        mkdirs(new File(path).getParent());
        try (OutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality of 100 has no effect; the result is false when
            // compress fails.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void removeFile(File file) {
        // Only regular files are deleted; directories are left alone and a failed delete is
        // ignored.
        if (file != null && file.isFile()) {
            file.delete();
        }
    }

    public static void deleteFile(String path) {
        removeFile(path == null ? null : new File(path));
    }

    public static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // Children are deleted first because File.delete fails on a non-empty directory; listFiles
        // gives null for a plain file, which then goes straight to the delete below.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    public static void deleteDirectory(String path) {
        deleteRecursively(path == null ? null : new File(path));
    }

    public static void mkdirs(String path) {
        if (path != null) {
            new File(path).mkdirs();
        }
    }

    /**
     * Reads "key = value" lines with whole-number values; other lines are skipped.
     */
    public static Map<String, Integer> readConfig(File file) {
        Map<String, Integer> map = new HashMap<>();
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                int eq = line.indexOf('=');
                // Skips lines with no '=' (-1) and lines starting with '=' (0), which would give
                // an empty key.
                if (eq <= 0) {
                    continue;
                }
                try {
                    // Splits at the first '=': "width = 640" stores width as 640, while "a=b=3"
                    // tries to parse "b=3" and is skipped; a repeated key keeps its last value.
                    map.put(line.substring(0, eq).trim(), Integer.parseInt(line.substring(eq + 1).trim()));
                } catch (NumberFormatException e) {
                    // not a number: skipped
                }
            }
        } catch (IOException e) {
            // On a read failure the entries read so far are still returned, which may be none.
            e.printStackTrace();
        }
        return map;
    }

    public static void writeConfig(File file, String[] lines) {
        try {
            // Each line is written followed by the platform line separator, and the file is
            // created or truncated.
            Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
