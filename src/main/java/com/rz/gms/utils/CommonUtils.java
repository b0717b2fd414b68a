/*
 * Formats today's date in the device's default time zone as an eight-digit yyyyMMdd string.
 */
package com.rz.gms.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonUtils {

    /**
     * 当天日期，如 20210615
     */
    public static String getCurrentDayTime() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }
}
