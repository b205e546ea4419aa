/*
 * Tests DateUtils against a fixed local "now" and, where a rule takes no time argument, against
 * the real clock. The helpers `at` and `day` build exact local Calendars and start-of-day millis.
 * Each test passes them in and compares the returned millis, DaysLeft fields or ElapsedPeriod with
 * values worked out by hand. It covers next and previous dates from weekday and day-of-month sets,
 * midnight, time left or elapsed, and year/month/day differences.
 */
package com.torrino.eworldtech.whendidi.utils;

import com.torrino.eworldtech.whendidi.alerts.DaysLeft;
import com.torrino.eworldtech.whendidi.constants.DayOfWeek;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.Period;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * "Now" is Wednesday 12 June 2024, 10:15, unless a rule reads the clock itself.
 */
@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest
{
    /**
     * Month is a 0-based Calendar constant such as Calendar.JUNE, not 1 to 12.
     */
    private static Calendar at(int year, int month, int day, int hour, int minute)
    {
        Calendar cal = Calendar.getInstance();
        // Without clear(), the seconds and milliseconds of the current time would remain and break
        // the exact millis comparisons.
        cal.clear();
        cal.set(year, month, day, hour, minute);
        return cal;
    }

    /**
     * Gives start-of-day millis in 2024, the form the next and previous date calculations are
     * expected to return.
     */
    private static long day(int month, int day)
    {
        return at(2024, month, day, 0, 0).getTimeInMillis();
    }

    private static final Calendar NOW = at(2024, Calendar.JUNE, 12, 10, 15);

    @Test
    public void nextAndPreviousDayFromWeekdaysIncludeToday()
    {
        // From Wednesday the 12th, the next Monday or Friday is Friday the 14th and the previous
        // is Monday the 10th.
        EnumSet<DayOfWeek> monFri = EnumSet.of(DayOfWeek.MONDAY, DayOfWeek.FRIDAY);
        assertEquals(day(Calendar.JUNE, 14), DateUtils.calcNextDateFromDowSet(NOW, monFri));
        assertEquals(day(Calendar.JUNE, 10), DateUtils.calcPreviousDateFromDowSet(NOW, monFri));
        // Today's own weekday returns the 12th both ways, so both searches count today.
        EnumSet<DayOfWeek> wed = EnumSet.of(DayOfWeek.WEDNESDAY);
        assertEquals(day(Calendar.JUNE, 12), DateUtils.calcNextDateFromDowSet(NOW, wed));
        assertEquals(day(Calendar.JUNE, 12), DateUtils.calcPreviousDateFromDowSet(NOW, wed));
        EnumSet<DayOfWeek> tue = EnumSet.of(DayOfWeek.TUESDAY);
        // Tuesday is six days ahead (the 18th) and one day back (the 11th).
        assertEquals(day(Calendar.JUNE, 18), DateUtils.calcNextDateFromDowSet(NOW, tue));
        assertEquals(day(Calendar.JUNE, 11), DateUtils.calcPreviousDateFromDowSet(NOW, tue));
    }

    @Test
    public void nextAndPreviousDayFromDatesSkipMonthsWithoutTheDate()
    {
        HashSet<Integer> fifthTwentieth = new HashSet<Integer>(Arrays.asList(5, 20));
        assertEquals(day(Calendar.JUNE, 20), DateUtils.calcNextDateFromDatesSet(NOW, fifthTwentieth));
        assertEquals(day(Calendar.JUNE, 5), DateUtils.calcPreviousDateFromDatesSet(NOW, fifthTwentieth));
        HashSet<Integer> twelfth = new HashSet<Integer>(Arrays.asList(12));
        assertEquals(day(Calendar.JUNE, 12), DateUtils.calcNextDateFromDatesSet(NOW, twelfth));
        assertEquals(day(Calendar.JUNE, 12), DateUtils.calcPreviousDateFromDatesSet(NOW, twelfth));
        // June has only 30 days, so the 31st is found in July going forward and in May going back.
        HashSet<Integer> thirtyFirst = new HashSet<Integer>(Arrays.asList(31));
        assertEquals(day(Calendar.JULY, 31), DateUtils.calcNextDateFromDatesSet(NOW, thirtyFirst));
        assertEquals(day(Calendar.MAY, 31), DateUtils.calcPreviousDateFromDatesSet(NOW, thirtyFirst));
        HashSet<Integer> fifth = new HashSet<Integer>(Arrays.asList(5));
        // From 20 December the next 5th crosses the year into 5 January 2025.
        assertEquals(at(2025, Calendar.JANUARY, 5, 0, 0).getTimeInMillis(),
                DateUtils.calcNextDateFromDatesSet(at(2024, Calendar.DECEMBER, 20, 9, 0), fifth));
    }

    @Test
    public void midnightIsTheStartOfTomorrow()
    {
        // getMidnightTimeMs takes no argument, so the bound is checked against the real clock.
        long now = System.currentTimeMillis();
        long midnight = DateUtils.getMidnightTimeMs();
        // The extra hour lets a 25-hour day at a daylight-saving change still pass.
        assertTrue(midnight > now && midnight <= now + DateUtils.MS_IN_DAY + DateUtils.MS_IN_HOUR);
        assertEquals(midnight, DateUtils.toStartOfDay(midnight));
        // Midnight is the boundary: it is already tomorrow, while one millisecond earlier is still
        // today.
        assertFalse(DateUtils.isToday(midnight));
        assertTrue(DateUtils.isToday(midnight - 1));
    }

    private static void assertDaysLeft(DaysLeft daysLeft, int days, int hours, int minutes, boolean overdue, int actualDays)
    {
        // Comparing lists reports all five fields at once when any one differs.
        assertEquals(Arrays.asList(days, hours, minutes, overdue, actualDays), Arrays.asList(daysLeft.getDays(),
                daysLeft.getHours(), daysLeft.getMinutes(), daysLeft.isOverdue(), daysLeft.getActualDays()));
    }

    @Test
    public void daysLeftAndElapsedCountTimeAndCalendarDays()
    {
        // 10:15 on the 12th to 09:00 on the 13th is 22h45m, yet the calendar date differs by one
        // day.
        assertDaysLeft(DateUtils.daysLeft(NOW, at(2024, Calendar.JUNE, 13, 9, 0).getTimeInMillis()), 0, 22, 45, false, 1);
        // 12:00 on the 9th is 2d22h15m before now, which spans three calendar days, so the result
        // is overdue.
        assertDaysLeft(DateUtils.daysLeft(NOW, at(2024, Calendar.JUNE, 9, 12, 0).getTimeInMillis()), 2, 22, 15, true, 3);
        assertDaysLeft(DateUtils.daysElapsed(NOW.getTimeInMillis(), at(2024, Calendar.JUNE, 11, 23, 0).getTimeInMillis()),
                0, 11, 15, true, 1);
        // Exactly two days ahead gives 2, 0, 0 with actualDays of -2, the opposite sign to
        // daysLeft.
        assertDaysLeft(DateUtils.daysElapsed(NOW.getTimeInMillis(), at(2024, Calendar.JUNE, 14, 10, 15).getTimeInMillis()),
                2, 0, 0, false, -2);
    }

    @Test
    public void yearsMonthsDaysMatchTheCalendarPeriodBothWays()
    {
        LocalDate today = LocalDate.now();
        // 800 days each way spans more than two years of month ends.
        for (int offset = -800; offset <= 800; offset++)
        {
            if (offset == 0)
            {
                continue;
            }
            LocalDate date = today.plusDays(offset);
            // Measuring from the earlier date keeps every component non-negative, and the offset >
            // 0 flag carries the direction.
            Period period = offset < 0 ? Period.between(date, today) : Period.between(today, date);
            // getMonthValue is 1-based, so subtract one for Calendar. Noon keeps a daylight-saving
            // shift from moving the date.
            long eventMs = at(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth(), 12, 0).getTimeInMillis();
            assertEquals(date.toString(), new ElapsedPeriod(period.getYears(), period.getMonths(), period.getDays(), offset > 0),
                    DateUtils.calcYearsMonthsDaysDiff(eventMs));
        }
    }
}
