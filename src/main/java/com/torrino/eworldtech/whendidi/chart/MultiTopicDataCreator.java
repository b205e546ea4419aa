/*
 * Builds chart series that compare several topics over time. calculate finds the newest event
 * among the topics. It then loads every event of those topics from the first day of the month
 * eleven months earlier, and folds each event into a Stat keyed first by a daily, weekly or
 * monthly bucket string and then by topic id. getData walks the chosen bucket map in descending
 * key order and turns each bucket into a label and a map of topic id to one number, picked by the
 * chart data type. calculate must run before getData, because getData reads the date type and the
 * maps that calculate fills.
 */
package com.torrino.eworldtech.whendidi.chart;

import android.content.Context;
import android.database.Cursor;

import com.torrino.eworldtech.whendidi.data.Event;
import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.data.TopicType;
import com.torrino.eworldtech.whendidi.storage.DatabaseAccessor;
import com.torrino.eworldtech.whendidi.storage.EventsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.MeasurementStorageUtils;
import com.torrino.eworldtech.whendidi.storage.TopicsStorageUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class MultiTopicDataCreator {

    /**
     * Pattern for the first and last day shown in weekly labels; SimpleDateFormat built from a
     * pattern alone uses the device's default locale, so day and month names follow it.
     */
    public static final String DATE_FORMAT = "EEE dd MMM yyyy";
    List <Topic> m_topicList = new ArrayList<Topic>();
    /**
     * Maps a bucket key to a map of topic id to that topic's Stat for the bucket. The reversed
     * comparator makes iteration start from the greatest key string, which is the order getData
     * lists buckets in. The weekly and monthly maps below have the same shape.
     */
    Map <String, Map<Long, Stat> > m_dailyStatsMap = new TreeMap<>(Collections.reverseOrder());
    Map <String, Map<Long, Stat> > m_weeklyStatsMap = new TreeMap<>(Collections.reverseOrder());
    Map <String, Map<Long, Stat> > m_monthlyStatsMap = new TreeMap<>(Collections.reverseOrder());
    private final Context m_context;
    private final EventsStorageUtils m_eventsStorageUtils;
    /**
     * Stays null when the topic list was empty at construction; it is handed to every Stat that is
     * created.
     */
    private Measurement m_measurement;
    /**
     * Time of the earliest event in the last fetched window; reset sets it back to 0.
     */
    private long m_firstEventDateMs;
    /**
     * Greatest last-event time across all topics, recomputed by each calculate call and used as
     * the anchor of the one-year window and of the weekly walk.
     */
    private long m_lastEventDateMs;
    /**
     * Set by calculate and read by getData to choose which bucket map to chart; it is null until
     * calculate runs, and then getData returns an empty GraphData.
     */
    private ChartDateType m_dateType;
    /**
     * Set by getData before the rolling methods run; they read it to choose which Stat figure
     * becomes each value.
     */
    private ChartDataType m_dataType;


    /**
     * Keeps the caller's list by reference, so later changes to that list are seen by calculate.
     * Both storage helpers share the adapter of one DatabaseAccessor.
     */
    public MultiTopicDataCreator(Context context, final List<Topic> topicList) {
        m_context = context;
        m_topicList = topicList;
        final DatabaseAccessor dbAccessor = new DatabaseAccessor(m_context);
        m_eventsStorageUtils = new EventsStorageUtils(dbAccessor.getDBAdapter());
        final MeasurementStorageUtils measurementStorageUtils = new MeasurementStorageUtils(dbAccessor.getDBAdapter());

        if (!m_topicList.isEmpty()) {
            final Topic topic = topicList.get(0);
            // the first topic's measurement is used for all topics
            m_measurement = measurementStorageUtils.fetchById(topic.getMeasurementId());
        }
    }

    /**
     * Clears all three bucket maps. Call it before calling calculate again, because calculate adds
     * events into the Stat objects already present and would otherwise feed the same events to
     * them a second time. m_lastEventDateMs is not touched here, since calculate recomputes it.
     */
    public void reset() {
        m_monthlyStatsMap.clear();
        m_dailyStatsMap.clear();
        m_weeklyStatsMap.clear();
        m_firstEventDateMs = 0;
    }

    /**
     * The date type is stored even when there are no topics, so a later getData still dispatches
     * on it and reads an empty map.
     */
    public void calculate(ChartDateType dateType) {

        m_dateType = dateType;

        if (m_topicList.isEmpty()) {
            return;
        }

        // Holds the result for the last topic in the loop that has an event, not the latest one overall.
        Event lastTopicEvent = null;

        // find the latest date of the last events from all of the topics
        m_lastEventDateMs = 0;
        // Only the maximum is kept. Topics without any event are skipped, and if every topic is
        // empty the value stays 0 and nothing is calculated.
        for (Topic topic : m_topicList) {
            // get the date of the last event to be used as the start point for our metrics
            final Event topicEvent = m_eventsStorageUtils.lastTopicEvent(topic.getId());
            if (topicEvent != null) {
                lastTopicEvent = topicEvent;
                long lastEventDateMs = lastTopicEvent.getTimeMs();
                if (lastEventDateMs > m_lastEventDateMs) {
                    m_lastEventDateMs = lastTopicEvent.getTimeMs();
                }
            }
        }

        // Nothing is calculated unless at least one topic has an event.
        if (lastTopicEvent != null) {

            final Topic referenceTopic = m_topicList.get(0); // the first topic's type is used for all

            boolean hasQuantity = false;
            boolean hasPrice = false;
            // Which figures each Stat collects follows the first topic's type; a type other than
            // these three leaves both flags false.
            if (referenceTopic.getTopicType() == TopicType.QUANTITY) {
                hasQuantity = true;
            }
            else if (referenceTopic.getTopicType() == TopicType.PRICE) {
                hasPrice = true;
            }
            else if (referenceTopic.getTopicType() == TopicType.PRICE_AND_QUANTITY) {
                hasQuantity = true;
                hasPrice = true;
            }

            // Only the map matching dateType is filled per call; a value that matches none of the
            // three fills nothing.
            if (dateType == ChartDateType.DAILY) {
                calcDailyDataStats(hasQuantity, hasPrice);
            }

            if (dateType == ChartDateType.WEEKLY) {
                calcWeeklyDataStats(hasQuantity, hasPrice);
            }

            if (dateType == ChartDateType.MONTHLY) {
                calcMonthlyDataStats(hasQuantity, hasPrice);
            }
        }

    }

    /**
     * The maps are only read here, so repeated calls with different data types reuse the same
     * calculated buckets. The map read depends on the date type from the last calculate call.
     */
    public GraphData getData(ChartDataType chartDataType) {
        m_dataType = chartDataType;

        GraphData dailyRollingData = null;
        if (m_dateType == ChartDateType.DAILY) {
            dailyRollingData = dailyRollingData();
        }
        else if (m_dateType == ChartDateType.WEEKLY) {
            dailyRollingData = weeklyRollingData();
        }
        else if (m_dateType == ChartDateType.MONTHLY) {
            dailyRollingData = monthlyRollingData();
        } else {
            dailyRollingData = new GraphData();
        }

        return dailyRollingData;
    }

    /**
     * Groups every event of the topics in the window into one Stat per day bucket and topic. The
     * window starts at the last event time moved back eleven months and then to day 1 of that
     * month, keeping the time of day. A last event in month 12 gives day 1 of month 1 of the same
     * year, so up to twelve calendar months are read.
     */
    private void calcDailyDataStats(boolean hasQuantity, boolean hasPrice) {

        // for this we will just set the date 1year worth of data
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(m_lastEventDateMs);
        cal.add(Calendar.MONTH, -11);
        cal.set(Calendar.DAY_OF_MONTH, 1); // set to the 1st day of the month

        final long[] topicIds = TopicsStorageUtils.toIdArray(m_topicList);

        // Events of all topics come from one query that starts at the computed date.
        Cursor cursor = m_eventsStorageUtils.fetchCursorAllTopicsEventsFromDate(topicIds, cal.getTime());

        try {
            // A cursor with no rows reports isAfterLast as true before any move, so the method
            // returns with the map untouched. The finally block still closes the cursor on that
            // return.
            if (!cursor.isAfterLast()) {
                // The last row is read as the earliest event in the window, and the cursor is then
                // rewound to the first row for the full pass.
                cursor.moveToLast();
                Event firstTopicEvent = m_eventsStorageUtils.createEventFromCursor(cursor);
                m_firstEventDateMs = firstTopicEvent.getTimeMs();
                cursor.moveToFirst();
            } else {
                return;
            }

            // A do-while fits here because moveToFirst has already placed the cursor on a row.
            do {
                final Event event = m_eventsStorageUtils.createEventFromCursor(cursor);
                final long timeMs = event.getTimeMs();
                Calendar tmpCal = Calendar.getInstance();
                tmpCal.setTimeInMillis(timeMs);

                // Events that map to the same key share one bucket, whatever topic they belong to.
                String dailyStatKey = ChartUtils.toJulianDailyKey(timeMs);

                final long topicId = event.getTopicId();

                Map<Long, Stat> topicStatMap = m_dailyStatsMap.get(dailyStatKey);
                if (topicStatMap == null) {
                    topicStatMap = new HashMap<>();
                    m_dailyStatsMap.put(dailyStatKey, topicStatMap);
                }

                // A Stat is created on the first event of a topic within a bucket and receives
                // that event's time; later events for the same topic and bucket only add to it.
                Stat stat = topicStatMap.get(topicId);
                if (stat == null) {
                    stat = new Stat(m_context, m_measurement, hasQuantity, hasPrice, timeMs);
                    topicStatMap.put(topicId, stat);
                }

                stat.collectEventStats(event);

            } while (cursor.moveToNext());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same window, early return and cursor handling as calcDailyDataStats, but events are grouped
     * by the weekly key into m_weeklyStatsMap.
     */
    private void calcWeeklyDataStats(boolean hasQuantity, boolean hasPrice) {
        // for this we will just set the date 1year worth of data
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(m_lastEventDateMs);
        cal.add(Calendar.MONTH, -11);
        cal.set(Calendar.DAY_OF_MONTH, 1); // set to the 1st day of the month
        final long[] topicIds = TopicsStorageUtils.toIdArray(m_topicList);

        Cursor cursor = m_eventsStorageUtils.fetchCursorAllTopicsEventsFromDate(topicIds, cal.getTime());

        try {

            if (!cursor.isAfterLast()) {
                cursor.moveToLast();
                Event firstTopicEvent = m_eventsStorageUtils.createEventFromCursor(cursor);
                m_firstEventDateMs = firstTopicEvent.getTimeMs();
                cursor.moveToFirst();
            } else {
                return;
            }

            do {
                final Event event = m_eventsStorageUtils.createEventFromCursor(cursor);
                final long timeMs = event.getTimeMs();
                String weeklyStatKey = ChartUtils.toJulianWeeklyKey(timeMs);

                final long topicId = event.getTopicId();

                Map<Long, Stat> topicStatMap = m_weeklyStatsMap.get(weeklyStatKey);
                if (topicStatMap == null) {
                    topicStatMap = new HashMap<>();
                    m_weeklyStatsMap.put(weeklyStatKey, topicStatMap);
                }

                Stat stat = topicStatMap.get(topicId);
                if (stat == null) {
                    stat = new Stat(m_context, m_measurement, hasQuantity, hasPrice, timeMs);
                    topicStatMap.put(topicId, stat);
                }

                stat.collectEventStats(event);

            } while (cursor.moveToNext());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Same window, early return and cursor handling as calcDailyDataStats, but events are grouped
     * by the monthly key into m_monthlyStatsMap.
     */
    private void calcMonthlyDataStats(boolean hasQuantity, boolean hasPrice) {
        // for this we will just set the date 1year worth of data
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(m_lastEventDateMs);
        cal.add(Calendar.MONTH, -11);
        cal.set(Calendar.DAY_OF_MONTH, 1); // set to the 1st day of the month
        final long[] topicIds = TopicsStorageUtils.toIdArray(m_topicList);

        Cursor cursor = m_eventsStorageUtils.fetchCursorAllTopicsEventsFromDate(topicIds, cal.getTime());

        try {

            if (!cursor.isAfterLast()) {
                cursor.moveToLast();
                Event firstTopicEvent = m_eventsStorageUtils.createEventFromCursor(cursor);
                m_firstEventDateMs = firstTopicEvent.getTimeMs();
                cursor.moveToFirst();
            } else {
                return;
            }

            do {
                final Event event = m_eventsStorageUtils.createEventFromCursor(cursor);
                final long timeMs = event.getTimeMs();

                String monthKey = ChartUtils.toJulianMonthlyKey(timeMs);

                final long topicId = event.getTopicId();

                Map<Long, Stat> topicStatMap = m_monthlyStatsMap.get(monthKey);
                if (topicStatMap == null) {
                    topicStatMap = new HashMap<>();
                    m_monthlyStatsMap.put(monthKey, topicStatMap);
                }

                Stat stat = topicStatMap.get(topicId);
                if (stat == null) {
                    stat = new Stat(m_context, m_measurement, hasQuantity, hasPrice, timeMs);
                    topicStatMap.put(topicId, stat);
                }

                stat.collectEventStats(event);

            } while (cursor.moveToNext());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Result of getData. Labels and values are parallel lists, so the label at index i names the
     * bucket whose topic-id-to-value map is at index i. A topic with no events in a bucket has no
     * entry in that bucket's map rather than a 0. As an inner class, each instance is tied to its
     * creator.
     */
    public class GraphData {
        private double [] m_values;
        private List<String> m_labelsList = new ArrayList<>();
        private List<Map<Long, Double> > m_topicIdToValueMap = new ArrayList<>();

        public List<String> getLabelsList() {
            return m_labelsList;
        }

        public void setLabelsList(List<String> labelsList) {
            m_labelsList = labelsList;
        }

        public List<Map<Long, Double> > getValues() {
            return m_topicIdToValueMap;
        }

        public void setValues(List<Map<Long, Double> > values) {
            m_topicIdToValueMap = values;
        }

        /**
         * True when either list is empty, which is the case when no bucket was collected.
         */
        public boolean isEmpty() {
            return m_topicIdToValueMap.isEmpty() || m_labelsList.isEmpty();
        }

        /**
         * The per-topic value maps are not part of this text.
         */
        @Override
        public String toString() {
            return "GraphData{" +
                    "m_values=" + Arrays.toString(m_values) +
                    ", m_labelsList=" + m_labelsList +
                    '}';
        }
    }

    /**
     * Walks the daily buckets newest key first and emits at most 31 of them, one label and one
     * topic-to-value map each. Days without events have no bucket, so consecutive labels need not
     * be consecutive days.
     */
    private GraphData dailyRollingData() {
        GraphData graphData;

        List<String> labelsList = new ArrayList<>();
        List<Map<Long, Double> > dailyStatsDataList = new ArrayList<>();
        int maxEntries = 0;

        for (Map.Entry<String, Map<Long, Stat>> entry : m_dailyStatsMap.entrySet()) {
            String dailyStatsKey = entry.getKey();
            final Map<Long, Stat> topicIdStatMap = entry.getValue();

            // A key that does not parse to a calendar is skipped before the counter, so it does
            // not use up one of the 31 slots.
            final Calendar graphDate = ChartUtils.fromJulianDailyKey(dailyStatsKey);
            if (graphDate == null) {
                continue;
            }

            Map<Long, Double> topicIdValueMap = new HashMap<>();

            if (topicIdStatMap == null) {
                graphDate.add(Calendar.DAY_OF_MONTH, -1);
                continue;
            }

            // The counter goes up before the check, so the 32nd bucket triggers the break and 31
            // are kept.
            if (++maxEntries > 31) {
                break; // currently only want the latest 31 days
            }

            final int dayOfMonth = graphDate.get(Calendar.DAY_OF_MONTH);
            final int month = graphDate.get(Calendar.MONTH);
            final int year = graphDate.get(Calendar.YEAR);
            // MONTHS_DISPLAY_NAME is indexed by Calendar.MONTH, which counts from 0 for the first
            // month of the year.
            final String label = "" + dayOfMonth + " " + ChartConstants.MONTHS_DISPLAY_NAME.get(month) + " " + year;
            labelsList.add(label);

            final Set<Map.Entry<Long, Stat>> entries = topicIdStatMap.entrySet();

            for (Map.Entry<Long, Stat> statEntry : entries) {
                final long topicId = statEntry.getKey();
                final Stat stat = statEntry.getValue();
                // Stays 0.0 when the Stat is null or the data type matches none of the branches
                // below.
                double value = 0.0;
                if (stat != null) {
                    if (m_dataType == ChartDataType.COUNT_TOTAL) {
                        value = stat.getCount();

                    }

                    else if (m_dataType == ChartDataType.QUANTITY_AVERAGE) {
                        value = stat.calculateQuantityAverage();
                    }

                    else if (m_dataType == ChartDataType.PRICE_AVERAGE) {
                        value = stat.calculatePriceAverage();
                    }

                    else if (m_dataType == ChartDataType.PRICE_TOTAL) {
                        value = stat.getPriceTotal();
                    }

                    else if (m_dataType == ChartDataType.QUANTITY_TOTAL) {
                        value = stat.getQuantityTotal();
                    }

                    else if (m_dataType == ChartDataType.PRICE_MAX) {
                        final Stat.LargestValue largestPrice = stat.getLargestPrice();
                        value = largestPrice.value;
                    }

                    else if (m_dataType == ChartDataType.QUANTITY_MAX) {
                        final Stat.LargestValue largestQuantity = stat.getLargestQuantity();
                        value =  largestQuantity.value;
                    }

                    else if (m_dataType == ChartDataType.PRICE_MAX) {
                        final Stat.LargestValue largestPrice = stat.getLargestPrice();
                        value = largestPrice.value;
                    }

                    else if (m_dataType == ChartDataType.QUANTITY_MAX) {
                        final Stat.LargestValue largestQuantity = stat.getLargestQuantity();
                        value =  largestQuantity.value;
                    }
                }
                topicIdValueMap.put(topicId, value);
            }

            dailyStatsDataList.add(topicIdValueMap);
        }

        graphData = new GraphData();
        graphData.setValues(dailyStatsDataList);
        graphData.setLabelsList(labelsList);

        return graphData;
    }

    /**
     * Each label is built from its bucket key, so weeks with no events are skipped, not labelled.
     */
    private GraphData weeklyRollingData() {
        // Keeps at most 31 weeks, counted the same way as in dailyRollingData, so the 32nd bucket
        // ends the loop.
        GraphData graphData;

        // Moves back one week after each kept bucket; the labels come from the keys.
        final Calendar graphDate = Calendar.getInstance();
        graphDate.setTimeInMillis(m_lastEventDateMs);

        List<String> labelsList = new ArrayList<>();
        List<Map<Long, Double> > weeklyStatsDataList = new ArrayList<>();
        int maxEntries = 0;

        for (Map.Entry<String, Map<Long, Stat>> entry : m_weeklyStatsMap.entrySet()) {
            String key = entry.getKey();
            final Map<Long, Stat> topicIdStatMap = entry.getValue();

            Map<Long, Double> topicIdValueMap = new HashMap<>();

            if (topicIdStatMap == null) {
                graphDate.add(Calendar.WEEK_OF_YEAR, -1);
                continue;
            }

            if (++maxEntries > 31) {
                break; // currently only want the latest 31 weeks
            }

            // Both the week number and the date range in the label come from the calendar decoded
            // from the key.
            final String label = createWeeklyLabel(ChartUtils.fromJulianWeeklyKey(key));
            labelsList.add(label);

            final Set<Map.Entry<Long, Stat>> statEntrySet = topicIdStatMap.entrySet();

            for (Map.Entry<Long, Stat> statEntry : statEntrySet) {
                final long topicId = statEntry.getKey();
                final Stat stat = statEntry.getValue();
                double value = 0.0;
                if (stat != null) {
                    if (m_dataType == ChartDataType.COUNT_TOTAL) {
                        value = (double) stat.getCount();

                    }

                    else if (m_dataType == ChartDataType.QUANTITY_AVERAGE) {
                        value = stat.calculateQuantityAverage();
                    }

                    else if (m_dataType == ChartDataType.PRICE_AVERAGE) {
                        value = stat.calculatePriceAverage();
                    }

                    else if (m_dataType == ChartDataType.PRICE_TOTAL) {
                        value = stat.getPriceTotal();
                    }

                    else if (m_dataType == ChartDataType.QUANTITY_TOTAL) {
                        value = stat.getQuantityTotal();
                    }

                    else if (m_dataType == ChartDataType.PRICE_MAX) {
                        final Stat.LargestValue largestPrice = stat.getLargestPrice();
                        value = largestPrice.value;
                    }

                    else if (m_dataType == ChartDataType.QUANTITY_MAX) {
                        final Stat.LargestValue largestQuantity = stat.getLargestQuantity();
                        value =  largestQuantity.value;
                    }

                    else if (m_dataType == ChartDataType.PRICE_MAX) {
                        final Stat.LargestValue largestPrice = stat.getLargestPrice();
                        value = largestPrice.value;
                    }

                    else if (m_dataType == ChartDataType.QUANTITY_MAX) {
                        final Stat.LargestValue largestQuantity = stat.getLargestQuantity();
                        value =  largestQuantity.value;
                    }
                }
                topicIdValueMap.put(topicId, value);
            }

            weeklyStatsDataList.add(topicIdValueMap);
            graphDate.add(Calendar.WEEK_OF_YEAR, -1);
        }

        graphData = new GraphData();
        graphData.setValues(weeklyStatsDataList);
        graphData.setLabelsList(labelsList);

        return graphData;
    }

    /**
     * Returns three lines: the week number, then the first and last day of that week. The first
     * day is found by shifting by the calendar's first day of week minus its DAY_OF_WEEK. With
     * Monday (2) as first day and a Thursday (5), that is 2 - 5 = -3 days, landing on Monday. The
     * last day is six days after the first.
     */
    private String createWeeklyLabel(Calendar cal) {
        // Working on clones leaves the caller's calendar unchanged, so the week number below is
        // read from the original date.
        Calendar calFirst = (Calendar) cal.clone();
        calFirst.add(Calendar.DAY_OF_WEEK, calFirst.getFirstDayOfWeek() - calFirst.get(Calendar.DAY_OF_WEEK));
        Calendar calLast = (Calendar) calFirst.clone();
        calLast.add(Calendar.DAY_OF_YEAR, 6);

        final SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
        final String firstDate = formatter.format(calFirst.getTime());
        final String lastDate = formatter.format(calLast.getTime());

        // WEEK_OF_YEAR follows the calendar's locale rules for the first day of week and minimal
        // days in the first week, so the same date can get different week numbers on different
        // devices.
        final String label = "week " + cal.get(Calendar.WEEK_OF_YEAR) + "\n" +  firstDate + " -\n" + lastDate;
        return label;
    }

    /**
     * Builds one label and one value map per month bucket, newest key first, with no cap on
     * entries. The count is whatever calcMonthlyDataStats collected from its twelve-month window.
     */
    private GraphData monthlyRollingData() {
        GraphData graphData;

        List<String> labelsList = new ArrayList<>();
        List<Map<Long, Double> > monthStatsDataList = new ArrayList<>();

        for (Map.Entry<String, Map<Long, Stat>> entry : m_monthlyStatsMap.entrySet()) {
            String monthKey = entry.getKey();
            final Map<Long, Stat> topicIdStatMap = entry.getValue();

            final Calendar cal = ChartUtils.fromJulianMonthlyKey(monthKey);

            final int month = cal.get(Calendar.MONTH);
            final int year = cal.get(Calendar.YEAR);
            // The label carries only the month name and year, because a bucket covers a whole
            // month.
            final String label = "" + ChartConstants.MONTHS_DISPLAY_NAME.get(month) + " " + year;
            labelsList.add(label);

            Map<Long, Double> topicIdValueMap = new HashMap<>();
            final Set<Map.Entry<Long, Stat>> entries = topicIdStatMap.entrySet();

            for (Map.Entry<Long, Stat> statEntry : entries) {
                final long topicId = statEntry.getKey();
                final Stat stat = statEntry.getValue();
                double value = 0.0;
                if (stat != null) {
                    if (m_dataType == ChartDataType.COUNT_TOTAL) {
                        value = (double)stat.getCount();

                    }

                    else if (m_dataType == ChartDataType.QUANTITY_AVERAGE) {
                        value = stat.calculateQuantityAverage();
                    }

                    else if (m_dataType == ChartDataType.PRICE_AVERAGE) {
                        value = stat.calculatePriceAverage();
                    }

                    else if (m_dataType == ChartDataType.PRICE_TOTAL) {
                        value = stat.getPriceTotal();
                    }

                    else if (m_dataType == ChartDataType.QUANTITY_TOTAL) {
                        value = stat.getQuantityTotal();
                    }

                    else if (m_dataType == ChartDataType.PRICE_MAX) {
                        final Stat.LargestValue largestPrice = stat.getLargestPrice();
                        value = largestPrice.value;
                    }

                    else if (m_dataType == ChartDataType.QUANTITY_MAX) {
                        final Stat.LargestValue largestQuantity = stat.getLargestQuantity();
                        value =  largestQuantity.value;
                    }

                    else if (m_dataType == ChartDataType.PRICE_MAX) {
                        final Stat.LargestValue largestPrice = stat.getLargestPrice();
                        value = largestPrice.value;
                    }

                    else if (m_dataType == ChartDataType.QUANTITY_MAX) {
                        final Stat.LargestValue largestQuantity = stat.getLargestQuantity();
                        value =  largestQuantity.value;
                    }
                }
                topicIdValueMap.put(topicId, value);
            }
            monthStatsDataList.add(topicIdValueMap);
        }

        graphData = new GraphData();
        graphData.setValues(monthStatsDataList);
        graphData.setLabelsList(labelsList);

        return graphData;
    }

}
