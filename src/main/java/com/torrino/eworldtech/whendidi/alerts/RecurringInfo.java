/*
 * Holds the schedule of one recurring alert: a recurrence type, a list of alert end times,
 * per-weekday and per-day-of-month maps of end-time lists, and an offset used after an event. Both
 * maps are TreeMaps, so their keys come back sorted. Every setter replaces the whole previous
 * content of its map or list instead of merging. The single-value setters and getters wrap or
 * unwrap one AlertEndTime per key, while the map and list getters hand back the live internal
 * collections, so edits made through them change this object.
 */
package com.torrino.eworldtech.whendidi.alerts;

import com.torrino.eworldtech.whendidi.constants.DayOfWeek;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class RecurringInfo {
    // Special value used to indicate last day of month.
    public static final int LAST_DAY_OF_MONTH = 100;

    private RecurringType m_recurringType;
    /**
     * Keys sort by the DayOfWeek natural order, and each key owns its own list even when several
     * lists hold the same AlertEndTime.
     */
    private Map<DayOfWeek, List<AlertEndTime>> m_weeklyEndTimesMap =new TreeMap<DayOfWeek, List<AlertEndTime>>() ;
    private Map<Integer, List<AlertEndTime>> m_monthlyEndTimesMap = new TreeMap<Integer, List<AlertEndTime>>();
    private int m_timeAfterEvent = 0;
    private List<AlertEndTime> m_alertEndTimeList = new ArrayList<AlertEndTime>();
    
    /**
     * Needs at least one entry, because on an empty list get(0) throws IndexOutOfBoundsException.
     */
    public AlertEndTime firstAlertEndTime() {
        return m_alertEndTimeList.get(0);
    }
    public List<AlertEndTime> getAlertEndTimeList() {
        return m_alertEndTimeList;
    }

    public void setAlertEndTime(AlertEndTime alertEndTime) {
        m_alertEndTimeList.clear();
        m_alertEndTimeList.add(alertEndTime);
    }
    
    public void setAlertEndTimesList(List<AlertEndTime> timesList) {
        m_alertEndTimeList.clear();
        m_alertEndTimeList.addAll(timesList);
    }
    
    public RecurringType getRecurringType() {
        return m_recurringType;
    }

    public void setRecurringType(RecurringType recurringType) {
        m_recurringType = recurringType;
    }
    /**
     * Builds a new sorted map holding only the first end time of each date's list, and a date
     * whose list is empty makes get(0) throw. Changes to the returned map do not reach this
     * object.
     */
    @Deprecated
    public Map<Integer, AlertEndTime> getMonthlyEndTimes() {
        Map<Integer, AlertEndTime> monthlyEndTimesMap = new TreeMap<Integer, AlertEndTime>();
        for (Map.Entry<Integer, List<AlertEndTime>> entry : m_monthlyEndTimesMap.entrySet()) {
            Integer monthlyDate = entry.getKey();
            monthlyEndTimesMap.put(monthlyDate, entry.getValue().get(0));
        }
        return monthlyEndTimesMap;
    }

    public Map<Integer, List<AlertEndTime>> getMonthlyEndTimesMap() {
        return m_monthlyEndTimesMap;
    }

    public void setMonthlyDatesEndTimesMap(Map<Integer, List<AlertEndTime>> monthlyEndTimesMap) {
        m_monthlyEndTimesMap.clear();
        m_monthlyEndTimesMap.putAll(monthlyEndTimesMap);
    }

    /**
     * Each date gets a fresh one-element list wrapping the given end time.
     */
    public void setMonthlyDates(Map<Integer, AlertEndTime> monthlyEndTimesMap) {
        m_monthlyEndTimesMap.clear();
        for (Map.Entry<Integer,AlertEndTime> entry : monthlyEndTimesMap.entrySet()) {
            Integer date = entry.getKey();
            AlertEndTime endTime = entry.getValue();
            List<AlertEndTime> endTimesList = new ArrayList<AlertEndTime>();
            endTimesList.add(endTime);
            m_monthlyEndTimesMap.put(date, endTimesList);
        }
    }

    /**
     * Returns the live key set view, so removing a date here also drops its end times.
     */
    public Set<Integer> getMonthlyDates() {
        return m_monthlyEndTimesMap.keySet();
    }

    /**
     * Every date gets its own list, but all the lists share the same alertTime object. A date
     * repeated in the input ends up as a single key, so [1, 15, 1] gives keys 1 and 15.
     */
    public void setMonthlyDates(List<Integer> monthlyDatesList, AlertEndTime alertTime) {
        m_monthlyEndTimesMap.clear();
        for (Integer eachDate : monthlyDatesList) {
            List<AlertEndTime> alertTimeList = new ArrayList<AlertEndTime>();
            alertTimeList.add(alertTime);
            m_monthlyEndTimesMap.put(eachDate, alertTimeList);
        }
    }

    public int getTimeAfterEvent() {
        return m_timeAfterEvent;
    }

    public void setTimeAfterEvent(int timeAfterEvent) {
        m_timeAfterEvent = timeAfterEvent;
    }
    
    /**
     * Each day in the set gets a fresh list, and all of these lists hold the one shared alertTime.
     */
    @Deprecated
    public void setWeeklyDays(Set<DayOfWeek> weeklyDays, AlertEndTime alertTime) {
        m_weeklyEndTimesMap.clear();
        for (DayOfWeek dayOfWeek : weeklyDays) {
            List<AlertEndTime> alertTimeList = new ArrayList<AlertEndTime>();
            alertTimeList.add(alertTime);
            m_weeklyEndTimesMap.put(dayOfWeek, alertTimeList);
        }
    }

    public Map<DayOfWeek, List<AlertEndTime>> getWeeklyDaysEndTimesMap() {
        return m_weeklyEndTimesMap;
    }

    /**
     * Copies out the first end time of each day in day order, and an empty list for any day
     * throws.
     */
    public Map<DayOfWeek,AlertEndTime> getWeeklyDaysEndTimes() {
        Map<DayOfWeek, AlertEndTime> result = new TreeMap<DayOfWeek, AlertEndTime>();
        for (Map.Entry<DayOfWeek, List<AlertEndTime>> entry : m_weeklyEndTimesMap.entrySet()) {
            DayOfWeek dayOfWeek = entry.getKey();
            result.put(dayOfWeek,entry.getValue().get(0));
        }
        return result;
    }
    
    public void setWeeklyDays(Map<DayOfWeek, AlertEndTime> weeklyDow) {
        m_weeklyEndTimesMap.clear();
        for (Map.Entry<DayOfWeek,AlertEndTime> entry : weeklyDow.entrySet()) {
            DayOfWeek dayOfWeek = entry.getKey();
            AlertEndTime alertEndTime = entry.getValue();
            List<AlertEndTime> endTimeList = new ArrayList<AlertEndTime>();
            endTimeList.add(alertEndTime);
            m_weeklyEndTimesMap.put(dayOfWeek, endTimeList);
        }
        
    }
    
    /**
     * Copies the entries, but the value lists are still the caller's, so later edits to those
     * lists show up here too.
     */
    public void setWeeklyDaysMap(Map<DayOfWeek, List<AlertEndTime>> weeklyTimesMap) {
        m_weeklyEndTimesMap.clear();
        m_weeklyEndTimesMap.putAll(weeklyTimesMap);
        
    }
    
    @Override
    public String toString() {
        // Prints only the map keys and leaves out the alert end time list.
        return "RecurringInfo{" +
        		"m_recurringType=" + m_recurringType +
        		", m_weeklyEndTimesMap=" + m_weeklyEndTimesMap.keySet() +
        		", m_monthlyEndTimesMap=" + m_monthlyEndTimesMap.keySet() +
        		", m_timeAfterEvent=" + m_timeAfterEvent +
        		'}';
    }
}
