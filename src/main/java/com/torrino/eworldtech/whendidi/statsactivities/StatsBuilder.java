/*
 * Groups a topic's events into daily, weekly and monthly Stat totals and hands them out as lists
 * or as ready-made StatsAdapters. The constructor runs gatherStats at once. gatherStats first
 * calls setup to load the topic's measurement and set the quantity and price flags from the topic
 * type, then walks the topic's event cursor in a single pass. Each event either joins the current
 * daily, weekly and monthly Stat or opens a new one when its period key changes, so all three
 * lists follow the cursor's order. The three adapter getters share one layout id chosen from the
 * same flags.
 */
package com.torrino.eworldtech.whendidi.statsactivities;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.app.ActionBar;

import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.chart.Stat;
import com.torrino.eworldtech.whendidi.data.Event;
import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.data.TopicType;
import com.torrino.eworldtech.whendidi.storage.EventsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.MeasurementStorageUtils;
import com.torrino.eworldtech.whendidi.storage.WhenDidIDatabaseAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class StatsBuilder {

    /**
     * Filled by gatherStats and passed to adapters and accessors by reference, so they all see
     * these same list objects.
     */
    private List<Stat> m_dailyStatsList = new ArrayList<Stat>();
    private List<Stat> m_weeklyStatsList = new ArrayList<Stat>();
    private List<Stat> m_monthlyStatsList = new ArrayList<Stat>();


    private ActionBar m_actionBar;
    private Topic m_topic;

    private EventsStorageUtils m_eventsStorageUtils;
    final private Context m_context;
    final private WhenDidIDatabaseAdapter m_dbAdapter;

    private Measurement m_topicMeasurement;

    private boolean m_hasQuantity;
    private boolean m_hasPrice;

    /**
     * Both stay 0 when the topic has no events; otherwise they come from the last-event lookup and
     * from the final cursor row.
     */
    protected long m_lastEventDateMs = 0L;
    protected long m_firstEventDateMs = 0L;

    public StatsBuilder(Context context,
                        WhenDidIDatabaseAdapter dbAdapter, Topic topic) {
        m_context = context;
        m_dbAdapter = dbAdapter;
        m_topic = topic;

        gatherStats();
    }

    /**
     * Must run before the loop in gatherStats, because each new Stat and every adapter takes the
     * measurement and flags set here; topic types other than the three listed leave both flags
     * false.
     */
    private void setup() {
        m_eventsStorageUtils = new EventsStorageUtils(m_dbAdapter);

        MeasurementStorageUtils measurementStorageUtils = new MeasurementStorageUtils(m_dbAdapter);
        m_topicMeasurement = measurementStorageUtils.fetchByTopic(m_topic);

        m_hasQuantity = false;
        m_hasPrice = false;
        if (m_topic.getTopicType() == TopicType.QUANTITY) {
            m_hasQuantity = true;
        } else if (m_topic.getTopicType() == TopicType.PRICE) {
            m_hasPrice = true;
        } else if (m_topic.getTopicType() == TopicType.PRICE_AND_QUANTITY) {
            m_hasQuantity = true;
            m_hasPrice = true;
        }
    }

    public StatsAdapter getDailyAdapter() {
        int layoutId = resolveLayoutId();
        StatsAdapter adapter = new DailyStatsAdapter(m_context, layoutId, m_dailyStatsList,
                m_hasQuantity, m_hasPrice, m_topicMeasurement);
        return adapter;
    }

    public StatsAdapter getMonthlyAdapter() {
        int layoutId = resolveLayoutId();
        StatsAdapter adapter = new MonthlyStatsAdapter(m_context, layoutId, m_monthlyStatsList,
                m_hasQuantity, m_hasPrice, m_topicMeasurement);
        return adapter;
    }

    public StatsAdapter getWeeklyAdapter() {
        int layoutId = resolveLayoutId();
        StatsAdapter adapter = new WeeklyStatsAdapter(m_context, layoutId, m_weeklyStatsList,
                m_hasQuantity, m_hasPrice, m_topicMeasurement);
        return adapter;
    }

    /**
     * Maps the flag pair to one of four row layouts: both flags give the combined layout, and
     * neither flag gives the time-only one.
     */
    private int resolveLayoutId() {
        int layoutId = R.layout.stats_row_timeonly;
        if (m_hasPrice && m_hasQuantity) {
            layoutId = R.layout.stats_row_time_price_quantity;
        } else if (m_hasPrice) {
            layoutId = R.layout.stats_row_time_price;
        } else if (m_hasQuantity) {
            layoutId = R.layout.stats_row_time_quantity;
        }
        return layoutId;
    }

    /**
     * Gather the stats and converts the data.
     */
    public void gatherStats() {
        setup();

        // A missing last event means the topic has no events, so the lists stay empty and the
        // first-event date stays 0.
        Event lastTopicEvent = m_eventsStorageUtils.lastTopicEvent(m_topic.getId());
        if (lastTopicEvent == null) {
            return;
        }
        m_lastEventDateMs = lastTopicEvent.getTimeMs();

        Cursor cursor = m_eventsStorageUtils.fetchCursorAllTopicEvents(m_topic.getId());

        try {
            // An empty cursor already reports after-last, so this returns early, and the finally
            // block still closes the cursor.
            if (cursor.isAfterLast()) {
                return;
            }

            //The last row of the cursor holds the earliest event
            cursor.moveToLast();
            Event endEvent = EventsStorageUtils.createEventFromCursor(cursor);
            m_firstEventDateMs = endEvent.getTimeMs();
            // Rewinds to the first row, which the do-while reads before its first moveToNext.
            cursor.moveToFirst();

            // An empty string never equals a real key, so the first event always opens a new stat
            // in each list.
            String prevDailyStatKey= "";
            String prevWeeklyStatKey= "";
            String prevMonthlyStatKey = "";

            do {
                Event event = EventsStorageUtils.createEventFromCursor(cursor);
                long timeMs = event.getTimeMs();

                //Events are sorted by date, so only the previous key needs comparing
                Calendar eventCal = Calendar.getInstance();
                eventCal.setTimeInMillis(timeMs);

                //Daily Stats (key is day/month/year)
                int year = eventCal.get(Calendar.YEAR);
                // Years after 2000 are shortened, so 2015 becomes 15 and an event on 5 March 2015
                // gets the daily key "5/3/15".
                if (year > 2000) year = year - 2000;
                int dayOfMonth = eventCal.get(Calendar.DAY_OF_MONTH);
                int month = eventCal.get(Calendar.MONTH);
                // Calendar.MONTH is zero-based, hence month + 1 in the day key.
                String statKey = dayOfMonth + "/" + (month + 1)  + "/" + year;

                Stat aStat;
                if (prevDailyStatKey.equals(statKey)) { //this stat is for same day as last stat
                    //Another event on this day, update the stat
                    aStat = m_dailyStatsList.get(m_dailyStatsList.size()-1);
                    aStat.collectEventStatsRaw(event);
                } else { //there is a different day/month/year key, so new stat
                    //create new stat for this new day/month/year
                    aStat = new Stat(m_context, m_topicMeasurement, m_hasQuantity, m_hasPrice,
                            timeMs);
                    // The new stat carries the time of the first event seen for this period in
                    // cursor order, and that time becomes its row date.
                    aStat.collectEventStatsRaw(event);
                    m_dailyStatsList.add(aStat);
                    prevDailyStatKey = statKey;
                }

                //Weekly Stats (key is week/year)
                int weekYear = eventCal.get(Calendar.WEEK_OF_YEAR);
                // The week key pairs the week number with the shortened calendar year, so week 10
                // of 2015 gives "10/15".
                statKey = weekYear + "/" + year;
                if (prevWeeklyStatKey.equals(statKey)) { //this stat is for same year and week as last stat
                    //Another event in this week, update the stat
                    aStat = m_weeklyStatsList.get(m_weeklyStatsList.size()-1);
                    aStat.collectEventStatsRaw(event);
                } else { //there is a different week/year key, so new stat
                    //create new stat for this new week/year
                    aStat = new Stat(m_context, m_topicMeasurement, m_hasQuantity, m_hasPrice,
                        timeMs);
                    aStat.collectEventStatsRaw(event);
                    m_weeklyStatsList.add(aStat);
                    prevWeeklyStatKey = statKey;
                }

                //Monthly Stats (key is month/year)
                statKey = month + "/" + year;
                // The month key keeps the zero-based month, so March 2015 gives "2/15"; the key is
                // only compared, never shown.
                if (prevMonthlyStatKey.equals(statKey)) { //this stat is for same year and month as last stat
                    //Another event in this month, update the stat
                    aStat = m_monthlyStatsList.get(m_monthlyStatsList.size()-1);
                    aStat.collectEventStatsRaw(event);
                } else { //there is a different month/year key, so create new stat
                    //create new stat for this new month/year
                    aStat = new Stat(m_context, m_topicMeasurement, m_hasQuantity, m_hasPrice,
                            timeMs);
                    aStat.collectEventStatsRaw(event);
                    m_monthlyStatsList.add(aStat);
                    prevMonthlyStatKey = statKey;
                }

            } while (cursor.moveToNext());
        } finally {
            // Runs on the early return and on any exception thrown while building events, so the
            // cursor is always released.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    //Accessors

    public List<Stat> getDailyStatsList() {
        // Returns the field itself, so any change a caller makes also shows in adapters built from
        // it.
        return m_dailyStatsList;
    }

    public List<Stat> getWeeklyStatsList() {
        return m_weeklyStatsList;
    }

    public List<Stat> getMonthlyStatsList() {
        return m_monthlyStatsList;
    }

    public Measurement getTopicMeasurement() {
        return m_topicMeasurement;
    }

    /**
     * Valid only after setup has run, which the constructor guarantees through gatherStats.
     */
    public boolean hasQuantity() {
        return m_hasQuantity;
    }

    public boolean hasPrice() {
        return m_hasPrice;
    }
}
