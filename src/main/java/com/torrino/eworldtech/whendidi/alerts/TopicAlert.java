/*
 * Holds one alert attached to a topic: its ids, texts, notification settings and recurrence
 * schedule. getCommonAlertTime reduces the recurrence data to a single end time, and
 * hasAnyNotifications reports whether any output channel is enabled.
 */
package com.torrino.eworldtech.whendidi.alerts;

import com.torrino.eworldtech.whendidi.constants.DayOfWeek;

import java.util.Calendar;
import java.util.Map;

public class TopicAlert {
    /**
     * Starts at -1 until setId assigns a value.
     */
    private long m_id = -1;
    private long m_topicId;
    private String m_title;
    private String m_description;
    private String m_topicName;
    private RecurringInfo m_recurringInfo = null;
    /**
     * Starts as a fresh AlertNotification, so getNotification returns non-null unless null is set.
     */
    private AlertNotification m_notification = new AlertNotification();
    
    public long getId() {
        return m_id;
    }
    public void setId(long id) {
        this.m_id = id;
    }
    public long getTopicId() {
        return m_topicId;
    }
    public void setTopicId(long topicId) {
        m_topicId = topicId;
    }
    public Calendar nextCompletionTime() {
        return null;
    }
    public String getTopicName() {
        return m_topicName;
    }
    public void setTopicName(String topicName) {
        m_topicName = topicName;
    }
    public String getTitle() {
        return m_title;
    }
    public void setTitle(String title) {
        m_title = title;
    }
    
    public RecurringInfo getRecurringInfo() {
        return m_recurringInfo;
    }
    public void setRecurringInfo(RecurringInfo recurringInfo) {
        m_recurringInfo = recurringInfo;
    }
    @Override
    public String toString() {
        return "TopicAlert [m_id=" + m_id + ", m_topicId=" + m_topicId + ", m_title=" + m_title + ", m_topicName="
                + m_topicName + ", has notification=" + hasAnyNotifications() + ", m_recurringInfo=" + m_recurringInfo;
    }

    
    public AlertNotification getNotification() {
        return m_notification;
    }
    public void setNotification(AlertNotification notification) {
        m_notification = notification;
    }
    public String getDescription() {
        return m_description;
    }
    public void setDescription(String description) {
        m_description = description;
    }
    /**
     * Needs recurring info with a non-null type, because a null type makes the switch throw
     * NullPointerException. DAILY and DAYS_AFTER_EVENT both take the first entry of the end time
     * list.
     */
    public AlertEndTime getCommonAlertTime() {
        AlertEndTime alertEndTime = null;
        switch (m_recurringInfo.getRecurringType()) {
        case DAILY:
            alertEndTime = m_recurringInfo.firstAlertEndTime();
            break;
        case DAYS_AFTER_EVENT:
            alertEndTime = m_recurringInfo.firstAlertEndTime();
            break;
        case MONTHLY:
            // The loop keeps the last value in TreeMap order, so dates 5 and 20 yield the time for
            // 20, and an empty map leaves null.
            Map<Integer, AlertEndTime> mday_times = m_recurringInfo.getMonthlyEndTimes();
            for(AlertEndTime val : mday_times.values()) {
                alertEndTime = val;
            }
            break;
        case WEEKLY:
            // The same rule applies as for monthly alerts: the day that sorts last wins, and an
            // empty map returns null.
            Map<DayOfWeek, AlertEndTime> endTimes = m_recurringInfo.getWeeklyDaysEndTimes();
            for (AlertEndTime value : endTimes.values()) {
                alertEndTime = value;
            }
            
        }
        return alertEndTime;
    }
    public boolean hasAnyNotifications() {
        // Returns true when any one of regular notification, popup alarm or speech is enabled.
        return (m_notification.doNotification() || m_notification.doPopupAlarm() || m_notification.doSpeech()) ;
    }
}
