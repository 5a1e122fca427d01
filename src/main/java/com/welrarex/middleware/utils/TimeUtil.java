package com.welrarex.middleware.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Reads the server's date text.
 */
public class TimeUtil {

    /**
     * Millis of "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" or a plain millis number; 0 when there is no
     * date to read.
     */
    public static long toMillis(String text) {
        if (text == null) {
            return 0;
        }
        text = text.trim();
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            // a date text
        }
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(text).getTime();
            } catch (ParseException e) {
                // next pattern
            }
        }
        return 0;
    }
}
