package com.torrino.eworldtech.whendidi.chart;

import android.content.Context;

import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.data.MeasurementFormatType;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.prefs.Preferences;
import com.torrino.eworldtech.whendidi.utils.ConversionUtils;
import com.torrino.eworldtech.whendidi.utils.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ChartUtils {

    /**
     * Java string date format for daily keys: 8 digits, with leading zero for month, day.
     * 1999/05/23 -> 19990523
     * 2010/10/23 -> 20101023
     */
    public static final String DAILY_KEY_FORMAT = "yyyyMMdd";
    /**
     * "ww" is the week of the year and depends on the default locale's first day of week, and
     * "yyyy" is the calendar year rather than the week year. Keys are therefore made by
     * ConversionUtils.toJulianWeekYear, which keys a late-December date in week 01 to the new year;
     * parsing week 01 of that year gives back the week's first day.
     */
    public static final String WEEKLY_KEY_FORMAT = "yyyyww";
    public static final String MONTHLY_KEY_FORMAT = "yyyyMM";


    /**
     * Create a list of labels for the given Chart Data types.
     * @param context the Application or Activity context for resource lookups.
     * @return list of labels, in the order of the given ChartDataTypes.
     */
    public static List<String> createDataTypeLabels(Context context, List<ChartDataType> chartTypesList) {
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < chartTypesList.size(); i++) {
            ChartDataType chartDataType = chartTypesList.get(i);
            String label = getDataLabel(context, chartDataType);
            labels.add(label);
        }
        return labels;
    }

    /**
     * One label per ChartDateType, in the order of the given list.
     */
    public static List<String> createDateTypeLabels(Context context, List<ChartDateType> chartDateTypesList) {
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < chartDateTypesList.size(); i++) {
            ChartDateType chartDateType = chartDateTypesList.get(i);
            String label = getDateLabel(context, chartDateType);
            labels.add(label);
        }
        return labels;
    }

    /**
     * Convert a ChartDateType to its label, as specified in strings.xml.
     * @param context the Application or Activity context for resource lookups.
     * @param type the ChartDateType of interest.
     * @return String with the proper i18n label for the ChartDateType.
     */
    public static String getDateLabel(Context context, ChartDateType type) {
        // "unknown" stays only if a new enum value is added without a case here; a null type
        // throws in the switch.
        String chartTypeLabel = "unknown";
        switch (type) {
            case DAILY:
                chartTypeLabel = context.getString(R.string.daily); // i.e. 'Daily'
                break;
            case DAILY_ASC:
                chartTypeLabel = context.getString(R.string.daily_asc);
                break;
            case WEEKLY:
                chartTypeLabel = context.getString(R.string.weekly);
                break;
            case WEEKLY_ASC:
                chartTypeLabel = context.getString(R.string.weekly_asc);
                break;
            case MONTHLY:
                chartTypeLabel = context.getString(R.string.monthly);
                break;
            case MONTHLY_ASC:
                chartTypeLabel = context.getString(R.string.monthly_asc);
                break;
            case YEARLY:
                chartTypeLabel = context.getString(R.string.yearly);
                break;
            case YEARLY_ASC:
                chartTypeLabel = context.getString(R.string.yearly_asc);
                break;
            case HOURS_AGGREGATE:
                chartTypeLabel = context.getString(R.string.hours_aggregate);
                break;
            case DAY_OF_WEEK_AGGREGATE:
                chartTypeLabel = context.getString(R.string.day_of_week_aggregate);
                break;
        }
        return chartTypeLabel;
    }

    /**
     * Convert a ChartDataType to its label, as specified in strings.xml.
     * @param context the Application or Activity context for resource lookups.
     * @param dataType the ChartDataType of interest.
     * @return String with the proper i18n label for the ChartDataType.
     */
    public static String getDataLabel(Context context, ChartDataType dataType) {
        // "unknown" stays only for an enum value with no case; NONE has its own label.
        String chartTypeLabel = "unknown";
        switch (dataType) {
            case COUNT_TOTAL:
                chartTypeLabel = context.getString(R.string.count_total); // i.e. 'Count Total'
                break;
            case QUANTITY_AVERAGE:
                chartTypeLabel = context.getString(R.string.quantity_average);
                break;
            case QUANTITY_TOTAL:
                chartTypeLabel = context.getString(R.string.quantity_total);
                break;
            case QUANTITY_MAX:
                chartTypeLabel = context.getString(R.string.quantity_max);
                break;
            case PRICE_AVERAGE:
                chartTypeLabel = context.getString(R.string.cost_average);
                break;
            case PRICE_TOTAL:
                chartTypeLabel = context.getString(R.string.cost_total);
                break;
            case PRICE_MAX:
                chartTypeLabel = context.getString(R.string.cost_max);
                break;
            case NONE:
                chartTypeLabel = context.getString(R.string.none);
                break;
        }
        return chartTypeLabel;
    }


    /**
     * Utility method to get applicable ChartDataType's available for the user to select in configuring the Chart.
     * @param topic with the flags to enable/disable various ChartDataType's.
     * @return list of ChartDataType for the Topic.
     */
    public static List<ChartDataType> getChartDataTypes(Topic topic) {
        // COUNT_TOTAL is always first; quantity and price types follow only when the Topic enables
        // them, in that order.
        List<ChartDataType> chartTypesList = new ArrayList<ChartDataType>();
        chartTypesList.add(ChartDataType.COUNT_TOTAL);
        if (topic.hasQuantity()) {
            chartTypesList.add(ChartDataType.QUANTITY_AVERAGE);
            chartTypesList.add(ChartDataType.QUANTITY_TOTAL);
            chartTypesList.add(ChartDataType.QUANTITY_MAX);
        }
        if (topic.hasPrice()) {
            chartTypesList.add(ChartDataType.PRICE_AVERAGE);
            chartTypesList.add(ChartDataType.PRICE_TOTAL);
            chartTypesList.add(ChartDataType.PRICE_MAX);
        }
        return chartTypesList;
    }

    /**
     * NONE is never in this list.
     */
    public static List<ChartDataType> getAllChartDataTypes() {
        List<ChartDataType> chartTypesList = new ArrayList<ChartDataType>();
        chartTypesList.add(ChartDataType.COUNT_TOTAL);
        chartTypesList.add(ChartDataType.QUANTITY_AVERAGE);
        chartTypesList.add(ChartDataType.QUANTITY_TOTAL);
        chartTypesList.add(ChartDataType.QUANTITY_MAX);
        chartTypesList.add(ChartDataType.PRICE_AVERAGE);
        chartTypesList.add(ChartDataType.PRICE_TOTAL);
        chartTypesList.add(ChartDataType.PRICE_MAX);
        return chartTypesList;
    }

    public static List<ChartDataType> getChartDataTypes(ChartType chartType, Topic topic) {
        List<ChartDataType> chartTypesList;
        // Pie charts offer every data type whatever the Topic's flags; other charts are limited by
        // the Topic.
        if (chartType == ChartType.PIE_CHART) {
            chartTypesList = getAllChartDataTypes();
        }
        else {
            chartTypesList = getChartDataTypes(topic);
        }
        return chartTypesList;
    }

    public static List<ChartDateType> getChartDateTypes(ChartType chartType) {
        List<ChartDateType> chartTypesList = new ArrayList<ChartDateType>();
        chartTypesList.add(ChartDateType.DAILY);
        chartTypesList.add(ChartDateType.DAILY_ASC);
        chartTypesList.add(ChartDateType.WEEKLY);
        chartTypesList.add(ChartDateType.WEEKLY_ASC);
        chartTypesList.add(ChartDateType.MONTHLY);
        chartTypesList.add(ChartDateType.MONTHLY_ASC);
        chartTypesList.add(ChartDateType.YEARLY);
        chartTypesList.add(ChartDateType.YEARLY_ASC);
        // Pie charts never get the hour or day-of-week aggregates.
        if (chartType != ChartType.PIE_CHART) {
            chartTypesList.add(ChartDateType.HOURS_AGGREGATE);
            chartTypesList.add(ChartDateType.DAY_OF_WEEK_AGGREGATE);
        }
        return chartTypesList;
    }

    /**
     * Special handling for converting a duration quantity to the Preferences
     * time units (e.g. seconds, minutes, etc.)
     */
    public static double convertDurationQuantity(double totalQuantity, Measurement measurement, Context context) {
        // Zero returns at once, so no Preferences are read and the measurement is not looked at.
        if (totalQuantity == 0.0) {
            return 0.0; // do nothing! special case.
        }

        double converted;
        // are we dealing with a Measurement type of Duration?
        if (measurement.getMeasurementType().isDuration()) {
            MeasurementFormatType measurementFormat = measurement.getMeasurementFormat();

            // See what the user has specified in Preferences.
            Preferences.DurationType durationType = null;
            Preferences prefs = new Preferences(context);
            // HH and MM have fixed units; the three combined formats follow the user's
            // preferences; any other format is left in seconds.
            switch (measurementFormat) {
                case DURATION_HH:
                    durationType = Preferences.DurationType.hours;
                    break;
                case DURATION_MM:
                    durationType = Preferences.DurationType.minutes;
                    break;
                case DURATION_HHMM:
                    durationType = prefs.getDurationConversion();
                    break;
                case DURATION_HHMMSS:
                    durationType = prefs.getElapsedTimeConversion();
                    break;
                case DURATION_MMSS:
                    durationType = prefs.getDurationShortConversion();
                    break;
                default:
                    durationType = Preferences.DurationType.seconds;
                    break;
            }

            // Add as hours
            if (durationType == Preferences.DurationType.hours) {
                converted = ConversionUtils.secondsToHours(totalQuantity);
            }
            else if (durationType == Preferences.DurationType.minutes) {
                converted = ConversionUtils.secondsToMinutes(totalQuantity);
            }
            else {
                converted = totalQuantity; // leave alone
            }
        }
        else {
            converted = totalQuantity; // no conversion
        }

        return converted;
    }


    /**
     * Given starting and ending Calendar values, calculate the number of calendar years spanned.
     * @param endCal end time: calendar
     * @param startCal start time: Calendar
     * @return number of calendar years implied.
     */
    public static int calcElapsedYears(Calendar endCal, Calendar startCal) {
        int endYear = endCal.get(Calendar.YEAR);
        int startYear = startCal.get(Calendar.YEAR);

        // always show at least ONE year
        int numYears = endYear - startYear + 1; // inclusive
        return numYears;
    }

    /**
     * Given the starting and ending Calendar values, calculate the number of calendar months spanned.
     * @param endCal end Calendar
     * @param startCal start Calendar
     * @return number of calendar months implied.
     */
    public static int calcElapsedMonths(Calendar endCal, Calendar startCal) {
        int endMonth = endCal.get(Calendar.MONTH); // zero-based
        int endYear = endCal.get(Calendar.YEAR);
        int startMonth = startCal.get(Calendar.MONTH);
        int startYear = startCal.get(Calendar.YEAR);

        int numMonths;
        // Months are zero-based, but the differences make the count inclusive. Example: Nov 2019
        // (10) to Feb 2021 (1) gives (11-10+1) + (1+1) + 12 = 2 + 2 + 12 = 16.
        if (startYear == endYear) {
            // just add the difference plus one!
            numMonths = endMonth - startMonth + 1; // inclusive
        }
        else {
            // Start with the ending year's months!
            int yearsDiff = endYear - startYear;
            int addMonths = 0;
            // Only the full years strictly between start and end add 12 months each; next-year
            // spans add none.
            if (yearsDiff > 1) {
                int fullYears = yearsDiff - 1;
                addMonths = fullYears * 12; //  add in months covered by the intevening years
            }

            // add in months in from end of startYear -- to the last possible month of that year.
            int fromStartYear = 11 - startMonth + 1; // inclusive

            // add in months in the last year to the end of the months of end year.
            int toEndYear = endMonth + 1; // inclusive of the ending month

            numMonths = fromStartYear + toEndYear + addMonths;
        }

        return numMonths;
    }

    /**
     * Utility method to convert an epoch timestamp (e.g. System.currentTimeMillis())
     * to a Julian date -- just an 8-digit representation of yyyymmdd.
     *
     * @param timestamp a Unix epoch time in milliseconds.
     * @return the 'yyyyMMdd' key for the timestamp.
     */
    public static String toJulianDailyKey(long timestamp) {
        // The key is formatted in the default time zone, so the same timestamp can give a
        // different day on another device.
        Date date = new Date();
        date.setTime(timestamp);
        SimpleDateFormat formatter = new SimpleDateFormat(DAILY_KEY_FORMAT);
        String julianDate = formatter.format(date);
        return julianDate;
    }

    /**
     * Utility method to convert the 8-digit Julian date back to a Calendar date: yyyymmdd
     * @param dailyKeyJulianDate string with string 'yyyymmdd' others return null.
     * @return Calendar date initialized at the start of the day. Null if unable to parse.
     */
    public static Calendar fromJulianDailyKey(String dailyKeyJulianDate) {
        Calendar calendar = null;
        SimpleDateFormat formatter = new SimpleDateFormat(DAILY_KEY_FORMAT);
        try {
            // A key like "19990523" parses to midnight local time. Lenient parsing may accept
            // out-of-range fields such as month 13 by rolling them over instead of throwing.
            Date date = formatter.parse(dailyKeyJulianDate);

            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(date.getTime());
        }
        catch (ParseException ex) {
            // A parse failure is only logged and the method returns null, so callers must check
            // for it.
            Logger.logDebug("Failed to parse " + dailyKeyJulianDate, ex);
        }
        return calendar;
    }

    /**
     * Utility method to convert an epoch timestamp (e.g. System.currentTimeMillis())
     * to a Julian date -- just a 6-digit representation of yyyyww, where ww==week number in the year
     *
     * @param timestamp a Unix epoch time in milliseconds.
     * @return the 'yyyyww' key for the timestamp.
     */
    public static String toJulianWeeklyKey(long timestamp) {
        return String.valueOf(ConversionUtils.toJulianWeekYear(timestamp));
    }

    /**
     * Utility method to convert the 6-digit Julian date back to a Calendar date: yyyyww
     * @param weeklyKeyJulianDate string with string 'yyyyww' others return null.
     * @return Calendar date initialized at the start of the week. Null if unable to parse.
     */
    public static Calendar fromJulianWeeklyKey(String weeklyKeyJulianDate) {
        Calendar calendar = null;
        SimpleDateFormat formatter = new SimpleDateFormat(WEEKLY_KEY_FORMAT);
        try {
            // Parsing "yyyyww" sets the year and week; the day within that week comes from the
            // locale's calendar settings.
            Date date = formatter.parse(weeklyKeyJulianDate);

            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(date.getTime());
        }
        catch (ParseException ex) {
            Logger.logDebug("Failed to parse " + weeklyKeyJulianDate, ex);
        }
        return calendar;
    }

    /**
     * Utility method to convert an epoch timestamp (e.g. System.currentTimeMillis())
     * to a Julian date -- just a 6-digit representation of yyyymm
     *
     * @param timestamp a Unix epoch time in milliseconds.
     * @return the 'yyyyMM' key for the timestamp.
     */
    public static String toJulianMonthlyKey(long timestamp) {
        Date date = new Date();
        date.setTime(timestamp);
        SimpleDateFormat formatter = new SimpleDateFormat(MONTHLY_KEY_FORMAT);
        String julianDate = formatter.format(date);
        return julianDate;
    }

    /**
     * Utility method to convert the 6-digit Julian date back to a Calendar date: yyyymm
     * @param monthlyKeyJulianDate string with string 'yyyymm' others return null.
     * @return Calendar date initialized at the first of the month. Null if unable to parse.
     */
    public static Calendar fromJulianMonthlyKey(String monthlyKeyJulianDate) {
        Calendar calendar = null;
        SimpleDateFormat formatter = new SimpleDateFormat(MONTHLY_KEY_FORMAT);
        try {
            // A key like "201010" parses to the first of that month at midnight local time.
            Date date = formatter.parse(monthlyKeyJulianDate);

            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(date.getTime());
        }
        catch (ParseException ex) {
            Logger.logDebug("Failed to parse " + monthlyKeyJulianDate, ex);
        }
        return calendar;
    }
}
