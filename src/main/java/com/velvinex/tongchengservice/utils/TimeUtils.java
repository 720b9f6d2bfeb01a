package com.velvinex.tongchengservice.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time texts for the lists.
 */
public class TimeUtils {

    /** The time of day of the given moment as "HH:mm:ss", e.g. the last refresh of a list. */
    public static String getShowTime(long millis) {
        return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(millis));
    }
}
