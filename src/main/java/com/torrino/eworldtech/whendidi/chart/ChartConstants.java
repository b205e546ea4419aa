/*
 * Holds constants shared by the chart package: millisecond lengths of a day and a week, short
 * month and weekday labels keyed by java.util.Calendar field values, and a Monday-first weekday
 * ordering.
 */
package com.torrino.eworldtech.whendidi.chart;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChartConstants {

    /**
     * 86,400,000 ms fits in an int. A week is 604,800,000 and still fits, but 30 days would be
     * 2,592,000,000, which overflows int.
     */
    static final int MS_IN_DAYS = 1000 * 60 * 60 * 24;
    static final int MS_IN_WEEK = MS_IN_DAYS * 7;

    /**
     * Keys are Calendar month constants, running from JANUARY = 0 to DECEMBER = 11.
     */
    @SuppressLint("UseSparseArrays")
    static final Map<Integer, String> MONTHS_DISPLAY_NAME = new HashMap<>();

    static final Map<Integer, String> DAY_OF_WEEK_NAME = new HashMap<>();
    /**
     * Calendar numbers SUNDAY as 1 through SATURDAY as 7, so iterating this list instead gives
     * Monday through Sunday, and each entry can be used as a key into DAY_OF_WEEK_NAME.
     */
    static final List<Integer> DOW_ORDER = new ArrayList<>();

    static {
        MONTHS_DISPLAY_NAME.put(Calendar.JANUARY, "Jan");
        MONTHS_DISPLAY_NAME.put(Calendar.FEBRUARY, "Feb");
        MONTHS_DISPLAY_NAME.put(Calendar.MARCH, "Mar");
        MONTHS_DISPLAY_NAME.put(Calendar.APRIL, "Apr");
        MONTHS_DISPLAY_NAME.put(Calendar.MAY, "May");
        MONTHS_DISPLAY_NAME.put(Calendar.JUNE, "Jun");
        MONTHS_DISPLAY_NAME.put(Calendar.JULY, "Jul");
        MONTHS_DISPLAY_NAME.put(Calendar.AUGUST, "Aug");
        MONTHS_DISPLAY_NAME.put(Calendar.SEPTEMBER, "Sep");
        MONTHS_DISPLAY_NAME.put(Calendar.OCTOBER, "Oct");
        MONTHS_DISPLAY_NAME.put(Calendar.NOVEMBER, "Nov");
        MONTHS_DISPLAY_NAME.put(Calendar.DECEMBER, "Dec");

        // Week order starting on Monday
        DAY_OF_WEEK_NAME.put(Calendar.MONDAY, "Mon");
        DAY_OF_WEEK_NAME.put(Calendar.TUESDAY, "Tue");
        DAY_OF_WEEK_NAME.put(Calendar.WEDNESDAY, "Wed");
        DAY_OF_WEEK_NAME.put(Calendar.THURSDAY, "Thu");
        DAY_OF_WEEK_NAME.put(Calendar.FRIDAY, "Fri");
        DAY_OF_WEEK_NAME.put(Calendar.SATURDAY, "Sat");
        DAY_OF_WEEK_NAME.put(Calendar.SUNDAY, "Sun");
        DOW_ORDER.add(Calendar.MONDAY);
        DOW_ORDER.add(Calendar.TUESDAY);
        DOW_ORDER.add(Calendar.WEDNESDAY);
        DOW_ORDER.add(Calendar.THURSDAY);
        DOW_ORDER.add(Calendar.FRIDAY);
        DOW_ORDER.add(Calendar.SATURDAY);
        DOW_ORDER.add(Calendar.SUNDAY);
    }
}
