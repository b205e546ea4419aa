/*
 * Builds chart series for one topic from its stored events. The constructor resolves the topic's
 * measurement and storage helpers. calculate() reads the events once and sorts each one into Stat
 * buckets: per hour, per weekday, per day, per week, per month and per year. getData() then turns
 * one bucket family into a GraphData of labels and values. calculate() must run first; before
 * that, the maps are empty and both event dates are zero, so every slot is 0. The rolling series
 * walk a Calendar across the event range and rebuild each bucket key with the same formulas
 * calculate() used, so the key formats must stay in step.
 */
package com.torrino.eworldtech.whendidi.chart;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;

import com.torrino.eworldtech.whendidi.data.Event;
import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.data.TopicType;
import com.torrino.eworldtech.whendidi.prefs.Preferences;
import com.torrino.eworldtech.whendidi.storage.DatabaseAccessor;
import com.torrino.eworldtech.whendidi.storage.EventsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.MeasurementStorageUtils;
import com.torrino.eworldtech.whendidi.utils.ConversionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lint's UseSparseArrays check is silenced because m_yearlyStats keys a HashMap by Integer year.
 */
@SuppressLint("UseSparseArrays")
public class ChartDataCreator {
    private final Context m_context;
    private Topic m_topic;
    /**
     * Used by calculate() both for the newest-event lookup and for the cursor query over the
     * topic's events.
     */
    private EventsStorageUtils m_eventsStorageUtils;
    /**
     * Fetched once in the constructor by the topic's measurement id and handed to every Stat
     * created in calculate().
     */
    private Measurement m_measurement;

    /**
     * Keyed by createDailyStatKey, for example "5/3-2024"; only days that had events get an entry,
     * and dailyRollingData fills the gaps with 0.
     */
    private Map<String, Stat> m_dailyStats = new HashMap<>();
    /**
     * Keyed "weekOfYear/shortWeekYear", for example "9/24"; the key is built the same way in
     * calculate() and weeklyRollingData.
     */
    private Map<String, Stat> m_weeklyStats = new HashMap<>();
    /**
     * Keyed by createMonthlyStatKey with a zero-based month, so March 2024 is "2/24".
     */
    private Map<String, Stat> m_monthlyStats = new HashMap<>();
    /**
     * Keyed by the full calendar year such as 2024, unlike the shortened years in the week and
     * month keys.
     */
    private Map<Integer, Stat> m_yearlyStats = new HashMap<>();

    /**
     * Keyed "0" to "23" by HOUR_OF_DAY; calculate() pre-fills every key, so the lookup in its loop
     * always finds a Stat.
     */
    private Map<String, Stat> m_hoursAggregateStats = new HashMap<>();
    /**
     * Keyed by Calendar.DAY_OF_WEEK as text, "1" for Sunday through "7" for Saturday.
     */
    private Map<String, Stat> m_daysAggregateStats = new HashMap<>();
    Map<String, Stat> m_monthsAggregateStats = new HashMap<>();

    /**
     * Time of the newest event, taken from lastTopicEvent rather than from the cursor; stays 0
     * until calculate() finds an event.
     */
    private long m_lastEventDateMs = 0;
    /**
     * Time read from the cursor's last row and used as the start of every rolling series, so with
     * a month limit it reflects only the queried rows.
     */
    private long m_firstEventDateMs = 0;

    /**
     * Builds database access and reads the topic's Measurement right away, so constructing this
     * object already hits storage; no events are read until calculate().
     */
    public ChartDataCreator(Context context, Topic topic) {
        m_context = context;
        m_topic = topic;

        DatabaseAccessor databaseAccessor = new DatabaseAccessor(m_context);
        m_eventsStorageUtils = new EventsStorageUtils(databaseAccessor.getDBAdapter());
        MeasurementStorageUtils measurementStorageUtils = new MeasurementStorageUtils(
                databaseAccessor.getDBAdapter());
        m_measurement = measurementStorageUtils.fetchById(m_topic.getMeasurementId());
    }

    /**
     * Clears the daily, weekly, monthly and yearly maps and both event dates.
     */
    public void reset() {
        m_dailyStats = new HashMap<>();
        m_yearlyStats = new HashMap<>();
        m_weeklyStats = new HashMap<>();
        m_monthlyStats = new HashMap<>();
        m_lastEventDateMs = 0;
        m_firstEventDateMs = 0;
    }

    /**
     * Reads the topic's events once and feeds each one into six Stat buckets. It returns with
     * nothing collected when the topic has no events or the ranged query comes back empty. The two
     * flags chosen below decide what every new Stat tracks; topic types other than the three
     * listed leave both false.
     */
    public void calculate() {
        Event event = m_eventsStorageUtils.lastTopicEvent(m_topic.getId());

        if (event == null) {
            return;
        }

        boolean isPrice = false;
        boolean isQuantity = false;

        if (m_topic.getTopicType() == TopicType.QUANTITY) {
            isQuantity = true;
        }
        else if (m_topic.getTopicType() == TopicType.PRICE) {
            isPrice = true;
        }
        else if (m_topic.getTopicType() == TopicType.PRICE_AND_QUANTITY) {
            isPrice = true;
            isQuantity = true;
        }

        // Initializes aggregate hourly stats
        for (int hour = 0; hour < 24; hour++) {
            Stat stat = new Stat(m_context, m_measurement, isQuantity, isPrice);
            m_hoursAggregateStats.put("" + hour, stat);
        }

        // Calendar.SUNDAY through SATURDAY are 1 through 7, giving seven weekday buckets that are
        // likewise replaced on every run.
        for (int dow = Calendar.SUNDAY; dow <= Calendar.SATURDAY; dow++) {
            Stat stat = new Stat(m_context, m_measurement, isQuantity, isPrice);
            m_daysAggregateStats.put("" + dow, stat);
        }

        // Zero means no limit; any other value is added to the newest event's month below.
        int chartHistoryMonths = Preferences.getPreferences(m_context).getChartDateRangeMonths();

        m_lastEventDateMs = event.getTimeMs();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(m_lastEventDateMs);

        Cursor cursor;
        if (chartHistoryMonths == 0) {
            cursor = m_eventsStorageUtils.fetchCursorAllTopicEvents(m_topic.getId());
        }
        else {
            // Shifts from the newest event by the preference value; for example, with -3 and a
            // newest event on 15 March, the start becomes 1 December. The hour and minute of the
            // newest event are kept in cal.
            cal.add(Calendar.MONTH, chartHistoryMonths);
            cal.set(Calendar.DAY_OF_MONTH, 1); // from 1st day of the month

            cursor = m_eventsStorageUtils.fetchCursorAllTopicEventsFromDate(m_topic.getId(), cal.getTime());
        }

        //noinspection TryFinallyCanBeTryWithResources
        try {
            // On an empty Android cursor isAfterLast() is true before any move, so this returns
            // early and the finally block still closes the cursor.
            if (cursor.isAfterLast()) {
                return;
            }

            // The last row supplies the range start; the loop below then restarts from the first
            // row and visits every row.
            cursor.moveToLast();
            event = EventsStorageUtils.createEventFromCursor(cursor);
            m_firstEventDateMs = event.getTimeMs();

            cursor.moveToFirst();

            do {
                event = EventsStorageUtils.createEventFromCursor(cursor);
                long eventTimeMs = event.getTimeMs();

                // Every bucket key below comes from this one Calendar in the device's default time
                // zone, the same way the rolling methods rebuild their keys.
                cal = Calendar.getInstance();
                cal.setTimeInMillis(eventTimeMs);
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                Stat hourStat = m_hoursAggregateStats.get("" + hour);
                hourStat.collectEventStats(event);

                // The weekday bucket always exists from the setup above; the same local variable
                // is then reused for the per-date bucket.
                int dow = cal.get(Calendar.DAY_OF_WEEK);
                Stat dayStat = m_daysAggregateStats.get("" + dow);
                dayStat.collectEventStats(event);

                // Dated buckets are created lazily, so only dates that had events get a Stat.
                String dayKey = createDailyStatKey(cal);
                dayStat = m_dailyStats.get(dayKey);
                if (dayStat == null) {
                    dayStat = new Stat(m_context, m_measurement, isQuantity, isPrice);
                    m_dailyStats.put(dayKey, dayStat);
                }
                dayStat.collectEventStats(event);

                int weekOfYear = cal.get(Calendar.WEEK_OF_YEAR);
                // The year comes from ConversionUtils.weekYear rather than Calendar.YEAR; years
                // after 2000 are cut the way shortYear does it, so 2024 becomes 24 and 2000 stays
                // 2000.
                int year = ConversionUtils.weekYear(cal);
                if (year > 2000) {
                    year = year - 2000;
                }
                String weekKey = weekOfYear + "/" + year;
                Stat weekStat = m_weeklyStats.get(weekKey);
                if (weekStat == null) {
                    weekStat = new Stat(m_context, m_measurement, isQuantity, isPrice);
                    m_weeklyStats.put(weekKey, weekStat);
                }
                weekStat.collectEventStats(event);

                String monthKey = "" + createMonthlyStatKey(cal);
                Stat monthStat = m_monthlyStats.get(monthKey);
                if (monthStat == null) {
                    monthStat = new Stat(m_context, m_measurement, isQuantity, isPrice);
                    m_monthlyStats.put(monthKey, monthStat);
                }
                monthStat.collectEventStats(event);

                // Uses the plain calendar year, boxed into the map's Integer key.
                int yearKey = cal.get(Calendar.YEAR);
                Stat yearStat = m_yearlyStats.get(yearKey);
                if (yearStat == null) {
                    yearStat = new Stat(m_context, m_measurement, isQuantity, isPrice);
                    m_yearlyStats.put(yearKey, yearStat);
                }
                yearStat.collectEventStats(event);

            } while (cursor.moveToNext());
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Picks a series by date type. The plain types run from the newest event to the oldest, and
     * the _ASC types run from the oldest to the newest. Any type not listed returns null.
     */
    public GraphData getData(ChartDateType chartDateType, ChartDataType chartType) {
        if (chartDateType == ChartDateType.DAILY) {
            return dailyRollingData(chartType, ChartDateOrder.DESCENDING);
        }
        else if (chartDateType == ChartDateType.DAILY_ASC) {
            return dailyRollingData(chartType, ChartDateOrder.ASCENDING);
        }
        else if (chartDateType == ChartDateType.WEEKLY) {
            return weeklyRollingData(chartType, ChartDateOrder.DESCENDING);
        }
        else if (chartDateType == ChartDateType.WEEKLY_ASC) {
            return weeklyRollingData(chartType, ChartDateOrder.ASCENDING);
        }
        else if (chartDateType == ChartDateType.MONTHLY) {
            return monthlyRollingData(chartType, ChartDateOrder.DESCENDING);
        }
        else if (chartDateType == ChartDateType.MONTHLY_ASC) {
            return monthlyRollingData(chartType, ChartDateOrder.ASCENDING);
        }
        else if (chartDateType == ChartDateType.YEARLY) {
            return yearlyRollingData(chartType, ChartDateOrder.DESCENDING);
        }
        else if (chartDateType == ChartDateType.YEARLY_ASC) {
            return yearlyRollingData(chartType, ChartDateOrder.ASCENDING);
        }
        else if (chartDateType == ChartDateType.HOURS_AGGREGATE) {
            return hoursAggregateData(chartType);
        }
        else if (chartDateType == ChartDateType.DAY_OF_WEEK_AGGREGATE) {
            return dayOfWeekAggregateData(chartType);
        }
        else {
            return null;
        }
    }

    /**
     * Slot i follows position i of DOW_ORDER rather than the Calendar constant, and the label
     * comes from DAY_OF_WEEK_NAME. A chart type not matched below leaves the slot at 0. The array
     * always has seven slots.
     */
    private GraphData dayOfWeekAggregateData(ChartDataType chartType) {
        double values[] = new double[7];
        List<String> labels = new ArrayList<>();
        for (int  i = 0; i < ChartConstants.DOW_ORDER.size(); i++) {
            int dow = ChartConstants.DOW_ORDER.get(i);
            Stat stat = m_daysAggregateStats.get("" + dow);
            String label = ChartConstants.DAY_OF_WEEK_NAME.get(dow);
            labels.add(label);

            values[i] = 0;

            if (stat == null) {
                continue;
            }

            if (chartType == ChartDataType.COUNT_TOTAL) {
                values[i] = stat.getCount();
            }
            else if (chartType == ChartDataType.QUANTITY_AVERAGE) {
                values[i] = stat.calculateQuantityAverage();
            }
            else if (chartType == ChartDataType.PRICE_AVERAGE) {
                values[i] = stat.calculatePriceAverage();
            }
            else if (chartType == ChartDataType.PRICE_TOTAL) {
                values[i] = stat.getPriceTotal();
            }
            else if (chartType == ChartDataType.QUANTITY_TOTAL) {
                values[i] = stat.getQuantityTotal();
            }
            else if (chartType == ChartDataType.PRICE_MAX) {
                // Only the value field of LargestValue is charted; any other data it holds is
                // dropped.
                Stat.LargestValue largestPrice = stat.getLargestPrice();
                values[i] = largestPrice.value;
            }
            else if (chartType == ChartDataType.QUANTITY_MAX) {
                Stat.LargestValue largestQuantity = stat.getLargestQuantity();
                values[i] = largestQuantity.value;
            }
        }

        GraphData graphData = new GraphData();
        graphData.setValues(values);
        graphData.setLabelsList(labels);

        return graphData;
    }

    /**
     * Returns 24 slots labelled "0" to "23". The null check only matters before calculate() has
     * run, since calculate() fills all 24 keys.
     */
    private GraphData hoursAggregateData(ChartDataType chartType) {
        double values[] = new double[24];
        List<String> labels = new ArrayList<>();
        for (int hour = 0; hour < 24; hour++) {
            Stat stat = m_hoursAggregateStats.get("" + hour);
            labels.add("" + hour);

            values[hour] = 0;

            if (stat == null) {
                continue;
            }

            if (chartType == ChartDataType.COUNT_TOTAL) {
                values[hour] = stat.getCount();
            }
            else if (chartType == ChartDataType.QUANTITY_AVERAGE) {
                values[hour] = stat.calculateQuantityAverage();
            }
            else if (chartType == ChartDataType.PRICE_AVERAGE) {
                values[hour] = stat.calculatePriceAverage();
            }
            else if (chartType == ChartDataType.PRICE_TOTAL) {
                values[hour] = stat.getPriceTotal();
            }
            else if (chartType == ChartDataType.QUANTITY_TOTAL) {
                values[hour] = stat.getQuantityTotal();
            }
            else if (chartType == ChartDataType.PRICE_MAX) {
                Stat.LargestValue largestPrice = stat.getLargestPrice();
                values[hour] = largestPrice.value;
            }
            else if (chartType == ChartDataType.QUANTITY_MAX) {
                Stat.LargestValue largestQuantity = stat.getLargestQuantity();
                values[hour] = largestQuantity.value;
            }
        }

        GraphData graphData = new GraphData();
        graphData.setValues(values);
        graphData.setLabelsList(labels);

        return graphData;
    }

    /**
     * Walks month by month from one end of the range. Ascending starts at the earliest event and
     * adds a month per slot; descending starts at the newest event and subtracts one. Both
     * branches pass the newest date first to calcElapsedMonths, whose result sets the number of
     * slots.
     */
    private GraphData monthlyRollingData(ChartDataType chartType, ChartDateOrder chartDateOrder) {
        int dateRollOver;
        Calendar firstGraphDate = Calendar.getInstance();
        Calendar lastGraphDate = Calendar.getInstance();
        int elapsedMonths;
        GraphData graphData = new GraphData();

        if (chartDateOrder == ChartDateOrder.ASCENDING) {
            firstGraphDate.setTimeInMillis(m_firstEventDateMs);
            dateRollOver = 1;
            lastGraphDate.setTimeInMillis(m_lastEventDateMs);
            elapsedMonths = ChartUtils.calcElapsedMonths(lastGraphDate, firstGraphDate);
        }
        else {
            firstGraphDate.setTimeInMillis(m_lastEventDateMs);
            dateRollOver = -1;
            lastGraphDate.setTimeInMillis(m_firstEventDateMs);
            elapsedMonths = ChartUtils.calcElapsedMonths(firstGraphDate, lastGraphDate);
        }

        // Copied before the loop because firstGraphDate is advanced in place for each slot;
        // copying afterwards would record the far end instead.
        graphData.m_firstGraphDate.setTimeInMillis(firstGraphDate.getTimeInMillis());
        graphData.m_lastGraphDate.setTimeInMillis(lastGraphDate.getTimeInMillis());

        double values[] = new double[elapsedMonths];

        List<String> labels = new ArrayList<>();
        Locale locale = Locale.getDefault();
        for (int i = 0; i < values.length; i++) {
            int month = firstGraphDate.get(Calendar.MONTH);
            int year = firstGraphDate.get(Calendar.YEAR);

            // The label pairs the month's display name with shortYear, while the lookup key uses
            // the zero-based month number: March 2024 gives key "2/24".
            String label = String.format(locale, "%s %d", ChartConstants.MONTHS_DISPLAY_NAME.get(month), shortYear(year));
            labels.add(label);

            // Rebuilt with the same function calculate() used, so a month that had events always
            // finds its bucket.
            String monthlyStatKey = createMonthlyStatKey(firstGraphDate);
            Stat stat = m_monthlyStats.get(monthlyStatKey);
            if (stat == null) {
                values[i] = 0;
            }
            else if (chartType == ChartDataType.COUNT_TOTAL) {
                values[i] = stat.getCount();
            }
            else if (chartType == ChartDataType.QUANTITY_AVERAGE) {
                values[i] = stat.calculateQuantityAverage();
            }
            else if (chartType == ChartDataType.PRICE_AVERAGE) {
                values[i] = stat.calculatePriceAverage();
            }
            else if (chartType == ChartDataType.PRICE_TOTAL) {
                values[i] = stat.getPriceTotal();
            }
            else if (chartType == ChartDataType.QUANTITY_TOTAL) {
                values[i] = stat.getQuantityTotal();
            }
            else if (chartType == ChartDataType.PRICE_MAX) {
                Stat.LargestValue largest = stat.getLargestPrice();
                values[i] = largest.value;
            }
            else if (chartType == ChartDataType.QUANTITY_MAX) {
                Stat.LargestValue largest = stat.getLargestQuantity();
                values[i] = largest.value;
            }

            firstGraphDate.add(Calendar.MONTH, dateRollOver);
        }

        graphData.setValues(values);
        graphData.setLabelsList(labels);

        return graphData;
    }

    /**
     * The same walk as the monthly series, one year at a time, with the slot count from
     * calcElapsedYears and labels showing the full year.
     */
    private GraphData yearlyRollingData(ChartDataType chartType, ChartDateOrder chartDateOrder) {
        int dateRollOver;
        Calendar firstGraphDate = Calendar.getInstance();
        Calendar lastGraphDate = Calendar.getInstance();
        int elapsedYears;
        GraphData graphData = new GraphData();

        if (chartDateOrder == ChartDateOrder.ASCENDING) {
            firstGraphDate.setTimeInMillis(m_firstEventDateMs);
            dateRollOver = 1;
            lastGraphDate.setTimeInMillis(m_lastEventDateMs);
            elapsedYears = ChartUtils.calcElapsedYears(lastGraphDate, firstGraphDate);
        }
        else {
            firstGraphDate.setTimeInMillis(m_lastEventDateMs);
            dateRollOver = -1;
            lastGraphDate.setTimeInMillis(m_firstEventDateMs);
            elapsedYears = ChartUtils.calcElapsedYears(firstGraphDate, lastGraphDate);
        }

        // Copied before the loop for the same reason as in the monthly series: firstGraphDate
        // moves on every slot.
        graphData.m_firstGraphDate.setTimeInMillis(firstGraphDate.getTimeInMillis());
        graphData.m_lastGraphDate.setTimeInMillis(lastGraphDate.getTimeInMillis());

        double values[] = new double[elapsedYears];

        List<String> labels = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            int year = firstGraphDate.get(Calendar.YEAR);
            String label = Integer.toString(year);
            labels.add(label);

            // Looks up by the full int year, matching m_yearlyStats' keys; years without events
            // chart as 0.
            Stat stat = m_yearlyStats.get(year);
            if (stat == null) {
                values[i] = 0;
            }
            else if (chartType == ChartDataType.COUNT_TOTAL) {
                values[i] = stat.getCount();
            }
            else if (chartType == ChartDataType.QUANTITY_AVERAGE) {
                values[i] = stat.calculateQuantityAverage();
            }
            else if (chartType == ChartDataType.PRICE_AVERAGE) {
                values[i] = stat.calculatePriceAverage();
            }
            else if (chartType == ChartDataType.PRICE_TOTAL) {
                values[i] = stat.getPriceTotal();
            }
            else if (chartType == ChartDataType.QUANTITY_TOTAL) {
                values[i] = stat.getQuantityTotal();
            }
            else if (chartType == ChartDataType.PRICE_MAX) {
                Stat.LargestValue largest = stat.getLargestPrice();
                values[i] = largest.value;
            }
            else if (chartType == ChartDataType.QUANTITY_MAX) {
                Stat.LargestValue largest = stat.getLargestQuantity();
                values[i] = largest.value;
            }

            firstGraphDate.add(Calendar.YEAR, dateRollOver);
        }

        graphData.setValues(values);
        graphData.setLabelsList(labels);

        return graphData;
    }

    /**
     * Walks week by week between the two event dates. It rebuilds the week key exactly as
     * calculate() does and uses it both as the label and as the lookup.
     */
    private GraphData weeklyRollingData(ChartDataType chartType, ChartDateOrder chartDateOrder) {
        int dateRollOver;
        Calendar firstGraphDate = Calendar.getInstance();
        Calendar lastGraphDate = Calendar.getInstance();
        GraphData graphData = new GraphData();

        if (chartDateOrder == ChartDateOrder.ASCENDING) {
            firstGraphDate.setTimeInMillis(m_firstEventDateMs);
            lastGraphDate.setTimeInMillis(m_lastEventDateMs);
            dateRollOver = 1;
        }
        else {
            firstGraphDate.setTimeInMillis(m_lastEventDateMs);
            lastGraphDate.setTimeInMillis(m_firstEventDateMs);
            dateRollOver = -1;
        }

        graphData.m_firstGraphDate.setTimeInMillis(firstGraphDate.getTimeInMillis());
        graphData.m_lastGraphDate.setTimeInMillis(lastGraphDate.getTimeInMillis());

        // At least 2 weeks
        int noOfWeeks = (int) ((m_lastEventDateMs - m_firstEventDateMs) / (7 * 24 * 60 * 60 * 1000));
        // Whole weeks between the two dates plus two, covering the partial weeks at each end;
        // events 10 days apart give 1 + 2 = 3 slots. The divisor, 604,800,000, fits in an int.
        double values[] = new double[noOfWeeks + 2];

        List<String> labels = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            int weekOfYear = firstGraphDate.get(Calendar.WEEK_OF_YEAR);
            int year = ConversionUtils.weekYear(firstGraphDate);
            if (year > 2000) {
                year = year - 2000;
            }
            String weekKey = weekOfYear + "/" + year;
            labels.add(weekKey);

            Stat stat = m_weeklyStats.get(weekKey);
            if (stat == null) {
                values[i] = 0;
            }
            else if (chartType == ChartDataType.COUNT_TOTAL) {
                values[i] = stat.getCount();
            }
            else if (chartType == ChartDataType.QUANTITY_AVERAGE) {
                values[i] = stat.calculateQuantityAverage();
            }
            else if (chartType == ChartDataType.PRICE_AVERAGE) {
                values[i] = stat.calculatePriceAverage();
            }
            else if (chartType == ChartDataType.PRICE_TOTAL) {
                values[i] = stat.getPriceTotal();
            }
            else if (chartType == ChartDataType.QUANTITY_TOTAL) {
                values[i] = stat.getQuantityTotal();
            }
            else if (chartType == ChartDataType.PRICE_MAX) {
                Stat.LargestValue largestPrice = stat.getLargestPrice();
                values[i] = largestPrice.value;
            }
            else if (chartType == ChartDataType.QUANTITY_MAX) {
                Stat.LargestValue largestQuantity = stat.getLargestQuantity();
                values[i] = largestQuantity.value;
            }

            // Adding to WEEK_OF_YEAR moves the date by seven days, rolling across year ends.
            firstGraphDate.add(Calendar.WEEK_OF_YEAR, dateRollOver);
        }

        graphData.setValues(values);
        graphData.setLabelsList(labels);

        return graphData;
    }

    /**
     * Walks day by day between the two event dates, labelling each slot with its daily key minus
     * the year.
     */
    private GraphData dailyRollingData(ChartDataType chartType, ChartDateOrder chartDateOrder) {
        int dateRollOver;
        Calendar firstGraphDate = Calendar.getInstance();
        Calendar lastGraphDate = Calendar.getInstance();
        GraphData graphData = new GraphData();

        if (chartDateOrder == ChartDateOrder.ASCENDING) {
            firstGraphDate.setTimeInMillis(m_firstEventDateMs);
            lastGraphDate.setTimeInMillis(m_lastEventDateMs);
            dateRollOver = 1;
        }
        else {
            firstGraphDate.setTimeInMillis(m_lastEventDateMs);
            lastGraphDate.setTimeInMillis(m_firstEventDateMs);
            dateRollOver = -1;
        }

        graphData.m_firstGraphDate.setTimeInMillis(firstGraphDate.getTimeInMillis());
        graphData.m_lastGraphDate.setTimeInMillis(lastGraphDate.getTimeInMillis());

        // At least 2 days
        int noOfDays = (int) ((m_lastEventDateMs - m_firstEventDateMs) / (24 * 60 * 60 * 1000));
        // Whole days between the two dates plus two; events 36 hours apart give 1 + 2 = 3 slots.
        // With both dates still 0, before calculate(), there are 2 empty slots.
        double values[] = new double[noOfDays + 2];

        List<String> labels = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            // For 5 March 2024 the key is "5/3-2024" and the label is "5/3".
            String dayKey = createDailyStatKey(firstGraphDate);
            String dailyStatLabel = dailyStatLabel(dayKey);
            labels.add(dailyStatLabel);

            Stat stat = m_dailyStats.get(dayKey);
            if (stat == null) {
                values[i] = 0;
            }
            else if (chartType == ChartDataType.COUNT_TOTAL) {
                values[i] = stat.getCount();
            }
            else if (chartType == ChartDataType.QUANTITY_AVERAGE) {
                values[i] = stat.calculateQuantityAverage();
            }
            else if (chartType == ChartDataType.PRICE_AVERAGE) {
                values[i] = stat.calculatePriceAverage();
            }
            else if (chartType == ChartDataType.PRICE_TOTAL) {
                values[i] = stat.getPriceTotal();
            }
            else if (chartType == ChartDataType.QUANTITY_TOTAL) {
                values[i] = stat.getQuantityTotal();
            }
            else if (chartType == ChartDataType.PRICE_MAX) {
                Stat.LargestValue largestPrice = stat.getLargestPrice();
                values[i] = largestPrice.value;
            }
            else if (chartType == ChartDataType.QUANTITY_MAX) {
                Stat.LargestValue largestQuantity = stat.getLargestQuantity();
                values[i] = largestQuantity.value;
            }

            firstGraphDate.add(Calendar.DAY_OF_MONTH, dateRollOver);
        }

        graphData.setValues(values);
        graphData.setLabelsList(labels);

        return graphData;
    }

    /**
     * Shared by calculate() and monthlyRollingData so stored and looked-up keys match; the month
     * is zero-based, so January 2024 gives "0/24".
     */
    static String createMonthlyStatKey(Calendar cal) {
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        return month + "/" + shortYear(year);
    }

    /**
     * Unlike the monthly key, the month here is one-based and the year is kept in full, after a
     * dash so that dailyStatLabel can drop it.
     */
    static String createDailyStatKey(Calendar cal) {
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        return day + "/" + (month + 1) + "-" + year;
    }

    /**
     * Returns the text before the first dash; a key without a dash comes back whole.
     */
    static String dailyStatLabel(String key) {
        String parts[] = key.split("-");
        return parts[0];
    }

    /**
     * Sets the direction of the rolling walk: ASCENDING starts at the earliest event, DESCENDING
     * at the newest.
     */
    public enum ChartDateOrder {
        ASCENDING,
        DESCENDING
    }

    /**
     * An inner, non-static class, so it is created through a ChartDataCreator instance. It holds
     * one series plus the dates where its walk began and ended.
     */
    public class GraphData {
        private List<String> m_labelsList;
        private double[] m_values;
        /**
         * Both dates default to the creation time. Only the rolling methods overwrite them, so
         * aggregate results carry that time.
         */
        private Calendar m_firstGraphDate = Calendar.getInstance();
        private Calendar m_lastGraphDate = Calendar.getInstance();

        public List<String> getLabelsList() {
            return m_labelsList;
        }

        public void setLabelsList(List<String> labelsList) {
            m_labelsList = labelsList;
        }

        public double[] getValues() {
            return m_values;
        }

        public void setValues(double[] values) {
            m_values = values;
        }

        /**
         * Returns the stored Calendar itself, so a caller that changes it also changes this
         * object.
         */
        public Calendar getFirstGraphDate() {
            return m_firstGraphDate;
        }

        public Calendar getLastGraphDate() {
            return m_lastGraphDate;
        }

        @Override
        public String toString() {
            // The two graph dates are left out of this text.
            return "GraphData{" +
                    "m_values=" + Arrays.toString(m_values) +
                    ", m_labelsList=" + m_labelsList +
                    '}';
        }
    }

    /**
     * Drops the century only for years after 2000: 2024 gives 24, while 2000 and 1999 are returned
     * unchanged.
     */
    static int shortYear(int year) {
        if (year > 2000) {
            return year - 2000;
        }
        else {
            return year;
        }
    }
}
