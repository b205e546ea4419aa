/*
 * Checks TopicAlertTimeCalculator.nextAlertTime for daily, weekly, monthly and days-after-event
 * alerts on one topic named Walk. Each test builds a RecurringInfo. assertNext saves it in a fresh
 * alert, reads the alert back by id and compares the calculator's answer with an expected
 * Calendar, where null means -1. Events logged between assertions go into the same database the
 * calculator reads through m_events, so each later expectation shows how a new event moves the
 * next alert.
 */
package com.torrino.eworldtech.whendidi.alerts;

import com.torrino.eworldtech.whendidi.AppTestSupport;
import com.torrino.eworldtech.whendidi.constants.DayOfWeek;
import com.torrino.eworldtech.whendidi.data.Event;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.storage.AlertsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.EventsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.TopicsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.WhenDidIDatabaseAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/**
 * Alerts are stored and read back through AlertsStorageUtils, which resolves their predefined end
 * times (09:00, 12:00, 18:00, 22:00 on a new install). "Now" is Wednesday 12 June 2024, 10:15.
 */
@RunWith(RobolectricTestRunner.class)
public class TopicAlertTimeCalculatorTest
{
    private AlertsStorageUtils m_alerts;
    private EventsStorageUtils m_events;
    private Topic m_topic;
    /**
     * Predefined end-time ids keyed by their HHMM value, e.g. 1800 for 18:00; filled in setUp
     * because the ids come from the freshly installed database.
     */
    private final Map<Integer, Long> m_endIds = new HashMap<Integer, Long>();

    @Before
    public void setUp() throws Exception
    {
        WhenDidIDatabaseAdapter db = AppTestSupport.freshInstall();
        m_alerts = new AlertsStorageUtils(db);
        m_events = new EventsStorageUtils(db);
        m_topic = new Topic();
        m_topic.setName("Walk");
        new TopicsStorageUtils(db).addTopic(m_topic);
        for (PredefinedEndTime end : m_alerts.fetchAllPredefinedEndTimesList())
        {
            m_endIds.put(end.getEndTimeHHMM(), end.getId());
        }
    }

    /**
     * Builds a Calendar in the default time zone; month is a Calendar constant and zero-based, so
     * Calendar.JUNE is 5.
     */
    private static Calendar at(int month, int day, int hour, int minute)
    {
        Calendar cal = Calendar.getInstance();
        // clear() zeroes the seconds and milliseconds that getInstance() carries, so
        // getTimeInMillis() can be compared exactly with the calculator's result.
        cal.clear();
        cal.set(2024, month, day, hour, minute);
        return cal;
    }

    private static final Calendar NOW = at(Calendar.JUNE, 12, 10, 15);

    /**
     * An end time that points at the predefined row for this HHMM instead of carrying its own
     * time.
     */
    private AlertEndTime end(int hhmm)
    {
        AlertEndTime end = new AlertEndTime();
        end.setPredefinedEndTimeId(m_endIds.get(hhmm));
        return end;
    }

    private RecurringInfo info(RecurringType type)
    {
        RecurringInfo info = new RecurringInfo();
        info.setRecurringType(type);
        return info;
    }

    private void event(Calendar when) throws Exception
    {
        Event event = new Event();
        event.setTimeMs(when.getTimeInMillis());
        m_events.addEvent(event, m_topic);
    }

    private void assertNext(Calendar expected, RecurringInfo info, Calendar now)
    {
        TopicAlert alert = new TopicAlert();
        alert.setTopicId(m_topic.getId());
        alert.setRecurringInfo(info);
        // Going through addAlert and fetchAlertById hands the calculator the end times as storage
        // resolves them, not as the test built them.
        long id = m_alerts.addAlert(alert);
        TopicAlertTimeCalculator calculator = new TopicAlertTimeCalculator(RuntimeEnvironment.getApplication(), m_alerts, m_events);
        // now is passed in, so the result does not depend on the real clock.
        long next = calculator.nextAlertTime(m_alerts.fetchAlertById(id), now);
        assertEquals(expected == null ? -1 : expected.getTimeInMillis(), next);
    }

    @Test
    public void dailyAlertIsTheNextOpenEndTime() throws Exception
    {
        RecurringInfo daily = info(RecurringType.DAILY);
        daily.setAlertEndTimesList(Arrays.asList(end(900), end(1200), end(1800)));
        // With no events, at 10:15 the first end time still ahead is 12:00; at 20:00 the expected
        // time is 18:00 today, although it has already passed.
        assertNext(at(Calendar.JUNE, 12, 12, 0), daily, NOW);
        assertNext(at(Calendar.JUNE, 12, 18, 0), daily, at(Calendar.JUNE, 12, 20, 0));
        event(at(Calendar.JUNE, 12, 8, 0));
        event(at(Calendar.JUNE, 12, 9, 30));
        // Events at 08:00 and 09:30 leave the answer at 12:00, while one more at 10:00 moves it to
        // 09:00 on 13 June.
        assertNext(at(Calendar.JUNE, 12, 12, 0), daily, NOW);
        event(at(Calendar.JUNE, 12, 10, 0));
        assertNext(at(Calendar.JUNE, 13, 9, 0), daily, NOW);
    }

    @Test
    public void weeklyAlertIsTheMissedOrNextDay() throws Exception
    {
        RecurringInfo weekly = info(RecurringType.WEEKLY);
        weekly.setWeeklyDays(EnumSet.of(DayOfWeek.MONDAY, DayOfWeek.FRIDAY), end(1800));
        // 12 June 2024 is a Wednesday, so with no events the next chosen day is Friday 14 June at
        // 18:00.
        assertNext(at(Calendar.JUNE, 14, 18, 0), weekly, NOW);
        event(at(Calendar.JUNE, 9, 11, 0));
        // After a Sunday 9 June event the expected alert is Monday 10 June at 18:00, even though
        // that lies before now; a Tuesday 11 June event moves it back to Friday.
        assertNext(at(Calendar.JUNE, 10, 18, 0), weekly, NOW);
        event(at(Calendar.JUNE, 11, 11, 0));
        assertNext(at(Calendar.JUNE, 14, 18, 0), weekly, NOW);
        event(at(Calendar.JUNE, 14, 9, 0));
        // An event on Friday morning, checked at 10:00 that day, moves the alert on to Monday 17
        // June.
        assertNext(at(Calendar.JUNE, 17, 18, 0), weekly, at(Calendar.JUNE, 14, 10, 0));
    }

    @Test
    public void monthlyAlertIsTheMissedOrNextDate() throws Exception
    {
        RecurringInfo monthly = info(RecurringType.MONTHLY);
        monthly.setMonthlyDates(Arrays.asList(5, 20), end(900));
        // Dates 5 and 20 at 09:00: with no events 20 June, after a 30 May event the missed 5 June,
        // after a 6 June event 20 June again.
        assertNext(at(Calendar.JUNE, 20, 9, 0), monthly, NOW);
        event(at(Calendar.MAY, 30, 11, 0));
        assertNext(at(Calendar.JUNE, 5, 9, 0), monthly, NOW);
        event(at(Calendar.JUNE, 6, 11, 0));
        assertNext(at(Calendar.JUNE, 20, 9, 0), monthly, NOW);
        event(at(Calendar.JUNE, 21, 11, 0));
        // With a 21 June event and now set to 25 June, the next date is 5 July.
        assertNext(at(Calendar.JULY, 5, 9, 0), monthly, at(Calendar.JUNE, 25, 10, 0));
    }

    @Test
    public void daysAfterAlertCountsFromTheLastEvent() throws Exception
    {
        RecurringInfo daysAfter = info(RecurringType.DAYS_AFTER_EVENT);
        daysAfter.setTimeAfterEvent(3);
        AlertEndTime userEnd = new AlertEndTime();
        // setUsePredefined(false) makes the alert use its own 22:30 instead of a predefined end
        // time.
        userEnd.setUsePredefined(false);
        userEnd.setUserEndTimeHHMM(2230);
        daysAfter.setAlertEndTime(userEnd);
        // With no event to count from, the expected result is -1.
        assertNext(null, daysAfter, NOW);
        event(at(Calendar.MAY, 29, 14, 0));
        event(at(Calendar.JUNE, 10, 14, 0));
        // The later event, 10 June at 14:00, is the one counted: three days on is 13 June, at the
        // alert's own 22:30.
        assertNext(at(Calendar.JUNE, 13, 22, 30), daysAfter, NOW);
    }
}
