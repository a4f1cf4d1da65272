/*
 * Returns midnight on the first or last day of a month given as a year and a 1-based month.
 */
package kd.taxc.rdesd.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 分摊比例工具类：按年月取当月首日、末日（零点）
 */
public class ApportionRatioUtils {

    /**
     * 当月第一天
     */
    public static Date getFirstDay(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time, so hours and smaller fields are zero.
        calendar.clear();
        // Calendar months are 0-based, hence month - 1.
        calendar.set(year, month - 1, 1);
        return calendar.getTime();
    }

    /**
     * 当月最后一天
     */
    public static Date getLastDay(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        // For example, 2024 and 2 give day 29, while 2023 and 2 give 28.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar.getTime();
    }
}
