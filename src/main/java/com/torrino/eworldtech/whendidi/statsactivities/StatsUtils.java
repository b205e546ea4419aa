package com.torrino.eworldtech.whendidi.statsactivities;

import java.util.Calendar;

/**
 * Calendar helpers shared by the stats screens.
 */
public class StatsUtils {

    /**
     * Moves the supplied date back to the first day of its week, using the
     * first day of week configured by the Calendar for the locality.
     *
     * @param currentCal the date to start from
     * @return a new Calendar at 00:00:00 on the first day of the week
     */
    public static Calendar toFirstDayOfWeek(final Calendar currentCal) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentCal.getTime());

        int firstDayOfWeek = currentCal.getFirstDayOfWeek();
        int dayNumberOfWeek = currentCal.get(Calendar.DAY_OF_WEEK);
        // A positive difference means the week start lies ahead, so seven days are taken off; for
        // example a Monday start and Sunday date gives 2 minus 1 equals 1, becoming minus 6.
        int daysToAdd = firstDayOfWeek - dayNumberOfWeek;
        if(daysToAdd>0){ daysToAdd = daysToAdd - 7;}
        cal.add(Calendar.DAY_OF_MONTH, daysToAdd);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        // Calendar.set leaves the milliseconds unchanged, so the result is not exactly midnight.
        cal.set(year, month, dayOfMonth, 0,0,0);  //set the time to 00:00:00
        return cal;
    }

}
