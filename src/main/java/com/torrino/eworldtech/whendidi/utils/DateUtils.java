package com.torrino.eworldtech.whendidi.utils;

import android.content.Context;

import com.torrino.eworldtech.whendidi.alerts.DaysLeft;
import com.torrino.eworldtech.whendidi.constants.DayOfWeek;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Calendar helpers in the device time zone. Day based results are the start of that day (00:00).
 */
public class DateUtils {
    /**
     * The 1000L makes the arithmetic long.
     */
    private static final long MS_IN_MINUTE = 60 * 1000L;
    public static final long MS_IN_HOUR = 60 * MS_IN_MINUTE;
    /**
     * This is a fixed 24 hours. Days with a daylight saving change last 23 or 25 hours.
     */
    public static final long MS_IN_DAY = 24 * MS_IN_HOUR;

    public static long toStartOfDay(long timeMs) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMs);
        // HOUR_OF_DAY, not HOUR, so afternoon times also go to 00:00.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public static Calendar copy(Calendar cal) {
        // This returns a clone, so callers can add to it without moving the original.
        return (Calendar) cal.clone();
    }

    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isSameDay(long timeMs, Calendar cal) {
        Calendar other = Calendar.getInstance();
        other.setTimeInMillis(timeMs);
        return isSameDay(other, cal);
    }

    public static boolean isToday(long timeMs) {
        return isSameDay(timeMs, Calendar.getInstance());
    }

    /**
     * True when when falls on the day after now.
     */
    public static boolean isTommorrow(Calendar now, Calendar when) {
        Calendar tomorrow = copy(now);
        // Calendar rolls over month and year ends. For example, 31 Dec gives 1 Jan.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        return isSameDay(tomorrow, when);
    }

    public static boolean isInThePast(long timeMs) {
        return timeMs < System.currentTimeMillis();
    }

    /**
     * Whole calendar days from the day of fromMs to the day of toMs; negative when toMs is earlier.
     */
    private static int calendarDaysBetween(long fromMs, long toMs) {
        // Rounded rather than truncated, because a day across a daylight saving change is 23 or 25
        // hours. For example, 23h / 24h rounds to 1.
        return (int) Math.round((toStartOfDay(toMs) - toStartOfDay(fromMs)) / (double) MS_IN_DAY);
    }

    private static DaysLeft createDaysLeft(long diffMs, boolean overdue, int actualDays) {
        long absMs = Math.abs(diffMs);
        DaysLeft daysLeft = new DaysLeft();
        // The split works like this: 90061000 ms gives 1 day, 1 hour, 1 minute and 1 second.
        daysLeft.setDays((int) (absMs / MS_IN_DAY));
        daysLeft.setHours((int) ((absMs % MS_IN_DAY) / MS_IN_HOUR));
        daysLeft.setMinutes((int) ((absMs % MS_IN_HOUR) / MS_IN_MINUTE));
        daysLeft.setSeconds((int) ((absMs % MS_IN_MINUTE) / 1000));
        daysLeft.setOverdue(overdue);
        daysLeft.setActualDays(actualDays);
        return daysLeft;
    }

    /**
     * Time from now until targetMs, overdue when targetMs has passed. The actual days are the
     * calendar days between both dates, counted either way (1 is tomorrow, or yesterday when
     * overdue).
     */
    public static DaysLeft daysLeft(Calendar now, long targetMs) {
        long diffMs = targetMs - now.getTimeInMillis();
        // Days are counted by calendar day, so 23:00 to 01:00 the next day counts as 1 even though
        // less than a day has passed.
        int actualDays = Math.abs(calendarDaysBetween(now.getTimeInMillis(), targetMs));
        return createDaysLeft(diffMs, diffMs < 0, actualDays);
    }

    /**
     * Time from previousMs to currentMs, overdue (elapsed) when previousMs is not after currentMs.
     * The actual days are the calendar days from previousMs to currentMs, negative when previousMs
     * is later.
     */
    public static DaysLeft daysElapsed(long currentMs, long previousMs) {
        long diffMs = currentMs - previousMs;
        // A difference of 0 counts as elapsed.
        return createDaysLeft(diffMs, diffMs >= 0, calendarDaysBetween(previousMs, currentMs));
    }

    /**
     * Years, months and days between the day of eventMs and today, flagged as in the future when
     * eventMs is later than now.
     */
    public static ElapsedPeriod calcYearsMonthsDaysDiff(long eventMs) {
        long nowMs = System.currentTimeMillis();
        boolean inFuture = eventMs > nowMs;
        Calendar from = Calendar.getInstance();
        Calendar to = Calendar.getInstance();
        // from is always the earlier day. Both are set to 00:00 so the time of day does not change
        // the count.
        from.setTimeInMillis(toStartOfDay(inFuture ? nowMs : eventMs));
        to.setTimeInMillis(toStartOfDay(inFuture ? eventMs : nowMs));

        int years = to.get(Calendar.YEAR) - from.get(Calendar.YEAR);
        int months = to.get(Calendar.MONTH) - from.get(Calendar.MONTH);
        int days = to.get(Calendar.DAY_OF_MONTH) - from.get(Calendar.DAY_OF_MONTH);
        // When the day of month went back, a month is borrowed. The days become to's date plus the
        // days left in the previous month after from's date, floored at 0. For example, 31 Jan to
        // 1 Mar in a non leap year gives months 2 and days -30. That becomes 1 month and 1 +
        // max(0, 28 - 31) = 1 day.
        if (days < 0) {
            months--;
            Calendar previousMonth = copy(to);
            previousMonth.add(Calendar.MONTH, -1);
            days = to.get(Calendar.DAY_OF_MONTH) + Math.max(0, previousMonth.getActualMaximum(Calendar.DAY_OF_MONTH) - from.get(Calendar.DAY_OF_MONTH));
        }
        // When the month went below zero, a year is borrowed. For example, Nov to Feb gives 1 - 10
        // = -9, which becomes 3 months.
        if (months < 0) {
            years--;
            months += 12;
        }
        return new ElapsedPeriod(years, months, days, inFuture);
    }

    /**
     * Start of the first day, from the day of cal onwards, whose weekday is in the set.
     */
    public static long calcNextDateFromDowSet(Calendar cal, Set<DayOfWeek> dowSet) {
        return findDay(cal, 1, 7, dowSet, null);
    }

    /**
     * Start of the last day, from the day of cal backwards, whose weekday is in the set.
     */
    public static long calcPreviousDateFromDowSet(Calendar cal, Set<DayOfWeek> dowSet) {
        return findDay(cal, -1, 7, dowSet, null);
    }

    /**
     * Start of the first day, from the day of cal onwards, whose day of month is in the set. Months
     * without that date are skipped.
     */
    public static long calcNextDateFromDatesSet(Calendar cal, Set<Integer> datesSet) {
        // 366 steps cover a full year, so a date such as 31 is found even after months without it.
        return findDay(cal, 1, 366, null, datesSet);
    }

    /**
     * Start of the last day, from the day of cal backwards, whose day of month is in the set.
     */
    public static long calcPreviousDateFromDatesSet(Calendar cal, Set<Integer> datesSet) {
        return findDay(cal, -1, 366, null, datesSet);
    }

    /**
     * Steps day by day from cal, up to maxDays; falls back to the day of cal when nothing matches.
     */
    private static long findDay(Calendar cal, int step, int maxDays, Set<DayOfWeek> dowSet, Set<Integer> datesSet) {
        Calendar day = copy(cal);
        day.setTimeInMillis(toStartOfDay(cal.getTimeInMillis()));
        long start = day.getTimeInMillis();
        for (int i = 0; i < maxDays; i++) {
            // dowSet is used when it is non-null; otherwise datesSet must be non-null. An empty
            // set never matches.
            boolean matches = (dowSet != null) ? dowSet.contains(DayOfWeek.fromCalendarDow(day))
                    : datesSet.contains(day.get(Calendar.DAY_OF_MONTH));
            if (matches) {
                return day.getTimeInMillis();
            }
            day.add(Calendar.DAY_OF_MONTH, step);
        }
        // When nothing matches within maxDays, the result is the starting day's 00:00 rather than
        // an error.
        return start;
    }

    /**
     * The coming midnight: the start of tomorrow.
     */
    public static long getMidnightTimeMs() {
        Calendar cal = Calendar.getInstance();
        // Adding one calendar day to 00:00, rather than adding MS_IN_DAY, keeps the result on
        // midnight across daylight saving changes.
        cal.setTimeInMillis(toStartOfDay(cal.getTimeInMillis()));
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return cal.getTimeInMillis();
    }

    /**
     * Milliseconds left until the start of the next minute.
     */
    public static long calcMillisecondToMinute() {
        // The result ranges from 1 to 60000. Exactly on a minute gives a full 60000.
        return MS_IN_MINUTE - (System.currentTimeMillis() % MS_IN_MINUTE);
    }

    public static DateFormat createDateFormat(DateFormatType dateFormatType, Context context) {
        switch (dateFormatType) {
            case SYSTEM_SHORT:
                return android.text.format.DateFormat.getDateFormat(context);
            case SYSTEM_LONG:
                return android.text.format.DateFormat.getLongDateFormat(context);
            case DAY_OF_WEEK_MONTH_DATE:
                // The pattern's day and month names follow the default locale.
                return new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
            case DAY_OF_WEEK_MONTH_DATE_YEAR:
                return new SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault());
            case SYSTEM_MEDIUM:
            default:
                return android.text.format.DateFormat.getMediumDateFormat(context);
        }
    }

    /**
     * Today's date in every format, in DateFormatType order; the first entry is the default.
     */
    public static Map<DateFormatType, String> createAllDateStrings(Context context) {
        // LinkedHashMap keeps the DateFormatType order.
        Map<DateFormatType, String> dateStrings = new LinkedHashMap<DateFormatType, String>();
        Date now = new Date();
        for (DateFormatType type : DateFormatType.values()) {
            dateStrings.put(type, createDateFormat(type, context).format(now));
        }
        return dateStrings;
    }

    public static String toDateString(long timeMs) {
        // Locale.US keeps this fixed format and ASCII digits whatever the device locale.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(timeMs));
    }
}
