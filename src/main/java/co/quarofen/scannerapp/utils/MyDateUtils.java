/*
 * Turns epoch milliseconds into yyyy-MM-dd HH:mm:ss in the default time zone, building a fresh
 * formatter on every call.
 */
package co.quarofen.scannerapp.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class MyDateUtils {
    private MyDateUtils() {
    }

    public static String getStandardTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }
}
