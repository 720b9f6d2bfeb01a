package com.velvinex.tongchengservice.utils;

import java.util.Locale;

/**
 * Route texts: distances and durations.
 */
public class AMapUtil {

    /** Below 1000 metres "N米", else kilometres with one decimal, e.g. "1.5公里". */
    public static String getFriendlyLength(int metres) {
        if (metres < 1000) {
            return metres + "米";
        }
        return String.format(Locale.US, "%.1f公里", metres / 1000.0);
    }

    /**
     * Whole minutes (seconds left over are dropped), e.g. "25分钟"; over an hour "1小时5分钟";
     * below a minute the seconds, e.g. "40秒".
     */
    public static String getFriendlyTime(int seconds) {
        if (seconds > 3600) {
            return seconds / 3600 + "小时" + seconds % 3600 / 60 + "分钟";
        }
        if (seconds >= 60) {
            return seconds / 60 + "分钟";
        }
        return seconds + "秒";
    }
}
