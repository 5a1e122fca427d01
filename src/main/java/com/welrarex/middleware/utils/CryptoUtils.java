package com.welrarex.middleware.utils;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests, device identifiers, feature text and small file helpers.
 */
public class CryptoUtils {

    /**
     * Reads comma-separated floats, as features are stored. Null when the text is empty or any
     * value is not a number.
     */
    public static float[] parseFeature(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String[] parts = text.split(",");
        float[] values = new float[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                values[i] = Float.parseFloat(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return values;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    private static MessageDigest digester(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Upper-case hex MD5 of a file, or null when it cannot be read.
     */
    public static String fileMd5(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        MessageDigest md5 = digester("MD5");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                md5.update(buffer, 0, n);
            }
        } catch (IOException e) {
            return null;
        }
        return hex(md5.digest());
    }

    public static String fileMd5(String path) {
        return path == null ? null : fileMd5(new File(path));
    }

    /**
     * SHA-256 of the text's UTF-8 bytes.
     */
    public static byte[] digest(String text) {
        return digester("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 16 upper-case hex digits derived from the device's build identifiers.
     */
    public static String getDeviceId() {
        String ids = Build.BRAND + "|" + Build.MODEL + "|" + Build.DEVICE + "|" + Build.HARDWARE + "|" + Build.BOARD + "|" + Build.FINGERPRINT;
        return hex(digester("MD5").digest(ids.getBytes(StandardCharsets.UTF_8))).substring(0, 16);
    }

    public static String getCpuArch() {
        String[] abis = Build.SUPPORTED_ABIS;
        return abis != null && abis.length > 0 ? abis[0] : System.getProperty("os.arch");
    }

    /**
     * Space of the external storage, or null when it cannot be read.
     */
    public static StatFs getStatFs() {
        try {
            return new StatFs(Environment.getExternalStorageDirectory().getPath());
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static void writeText(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The file's text, or null when it cannot be read.
     */
    public static String readText(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
