/*
 * Wraps the java.util.Calendar day-of-week constants in an enum so code can move between Calendar
 * ints and named days and step around the week. Each constant stores its Calendar value, and
 * fromCalendarDow maps back either from an int or by reading DAY_OF_WEEK from a Calendar. nextDay
 * and prevDay wrap around the Monday-to-Sunday cycle.
 */
package com.torrino.eworldtech.whendidi.constants;

import java.util.Calendar;

public enum DayOfWeek {
    MONDAY(Calendar.MONDAY),
    TUESDAY(Calendar.TUESDAY),
    WEDNESDAY(Calendar.WEDNESDAY),
    THURSDAY(Calendar.THURSDAY),
    FRIDAY(Calendar.FRIDAY),
    SATURDAY(Calendar.SATURDAY),
    SUNDAY(Calendar.SUNDAY);

    /**
     * Calendar value such as Calendar.SUNDAY (1) or Calendar.MONDAY (2), set once by the
     * constructor.
     */
    private int m_calDow;
    DayOfWeek(int calDow) {
        m_calDow = calDow;
    }
    public int getCalendarDow() {
        return m_calDow;
    }
    /**
     * Maps a Calendar day number back to its constant; any value outside Calendar's 1..7 range,
     * for example 0 or 8, falls through to MONDAY instead of failing.
     */
    public static DayOfWeek fromCalendarDow(int calDow) {
        DayOfWeek dow = MONDAY;
        switch (calDow) {
            case Calendar.MONDAY:
                dow = MONDAY;
                break;
            case Calendar.TUESDAY:
                dow = TUESDAY;
                break;
            case Calendar.WEDNESDAY:
                dow = WEDNESDAY;
                break;
            case Calendar.THURSDAY:
                dow = THURSDAY;
                break;
            case Calendar.FRIDAY:
                dow = FRIDAY;
                break;
            case Calendar.SATURDAY:
                dow = SATURDAY;
                break;
            case Calendar.SUNDAY:
                dow = SUNDAY;
                break;
            default:
                dow = MONDAY;
                break;
        }
        return dow;
    }

    public DayOfWeek nextDay() {
        // valueOf on the constant's own name just yields this constant, so the switch runs on
        // this.
        DayOfWeek current = DayOfWeek.valueOf(this.name());
        DayOfWeek next = MONDAY;
        switch (current) {
            case MONDAY:
                next = TUESDAY;
                break;
            case TUESDAY:
                next = WEDNESDAY;
                break;
            case WEDNESDAY:
                next = THURSDAY;
                break;
            case THURSDAY:
                next = FRIDAY;
                break;
            case FRIDAY:
                next = SATURDAY;
                break;
            case SATURDAY:
                next = SUNDAY;
                break;
            // Sunday wraps forward to Monday, closing the week.
            case SUNDAY:
                next = MONDAY;
                break;
            default:
                next = MONDAY;
                break;
        }
        return next;
    }

    public DayOfWeek prevDay() {
        DayOfWeek current = DayOfWeek.valueOf(this.name());
        DayOfWeek prev = MONDAY;
        switch (current) {
            // Monday wraps back to Sunday, the reverse of nextDay.
            case MONDAY:
                prev = SUNDAY;
                break;
            case TUESDAY:
                prev = MONDAY;
                break;
            case WEDNESDAY:
                prev = TUESDAY;
                break;
            case THURSDAY:
                prev = WEDNESDAY;
                break;
            case FRIDAY:
                prev = THURSDAY;
                break;
            case SATURDAY:
                prev = FRIDAY;
                break;
            case SUNDAY:
                prev = SATURDAY;
                break;
            default:
                prev = MONDAY;
                break;
        }
        return prev;
    }

    public static DayOfWeek fromCalendarDow(Calendar cal) {
        // The day comes from the Calendar's current time as seen in its own time zone.
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        return fromCalendarDow(dow);
    }
}
