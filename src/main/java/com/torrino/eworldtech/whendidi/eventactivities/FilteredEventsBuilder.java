package com.torrino.eworldtech.whendidi.eventactivities;

import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.torrino.eworldtech.whendidi.data.EventsFilter;
import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.data.MeasurementConverter;
import com.torrino.eworldtech.whendidi.data.MeasurementFormatType;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.storage.MeasurementStorageUtils;
import com.torrino.eworldtech.whendidi.storage.TopicsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.WhenDidIDatabaseAdapter;
import com.torrino.eworldtech.whendidi.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Turns an EventsFilter into a selection on the events table. Numbers come from the filter's typed
 * fields; the note text is escaped, because the selection is returned as one string.
 */
public class FilteredEventsBuilder
{
    private WhenDidIDatabaseAdapter m_dbAdapter;

    public FilteredEventsBuilder(WhenDidIDatabaseAdapter dbAdapter)
    {
        m_dbAdapter = dbAdapter;
    }

    /**
     * Returns "" when no filter is enabled. A bound of zero or less is no bound.
     */
    public String buildSQL(EventsFilter filter)
    {
        // Clauses are joined with AND, so each enabled filter narrows the result further.
        List<String> clauses = new ArrayList<String>();
        // An enabled topic filter with no topics adds no clause, so every topic passes.
        if (filter.isTopicsFilterEnabled() && filter.getSelectedTopicIdList().size() > 0)
        {
            // The ids are numbers, so joining them into the text needs no quoting.
            clauses.add("eventtopicid IN (" + TextUtils.join(",", filter.getSelectedTopicIdList()) + ")");
        }
        if (filter.isDatesFilterEnabled())
        {
            // Preset types are relative to now, only RANGE uses the stored dates.
            long now = System.currentTimeMillis();
            // For a preset, both bounds start from now, and createDateRangeSql widens them to
            // whole days.
            boolean isRange = filter.getDateType() == FilteredDateType.RANGE;
            clauses.add(createDateRangeSql(isRange ? filter.getStartDateMs() : now,
                    isRange ? filter.getEndDateMs() : now, filter.getDateType()));
        }
        if (filter.isQuantityFilterEnabled())
        {
            Measurement measurement = filter.getMeasurement();
            // A factor of 1 leaves the bounds as given: seconds, or amounts that are not
            // durations.
            double factor = 1;
            if (measurement != null)
            {
                boolean isDuration = measurement.getMeasurementType().isDuration();
                // Durations are stored in seconds; the filter holds hours or minutes unless told otherwise.
                if (isDuration && !filter.isDurationInSeconds())
                {
                    if (measurement.getMeasurementFormat() == MeasurementFormatType.DURATION_HH)
                    {
                        // For example, a minimum of 2 becomes 2 × SECONDS_IN_HOUR seconds.
                        factor = MeasurementConverter.SECONDS_IN_HOUR;
                    }
                    else if (measurement.getMeasurementFormat() == MeasurementFormatType.DURATION_MM)
                    {
                        factor = MeasurementConverter.SECONDS_IN_MINUTE;
                    }
                }
                if (filter.useMeasurementFromTopics())
                {
                    // This is ANDed with any topic filter, so only topics in both lists pass. An
                    // empty list gives IN (), which SQLite accepts and which matches no row.
                    clauses.add("eventtopicid IN (" + TextUtils.join(",", fetchTopicIds(measurement, isDuration)) + ")");
                }
            }
            // A bound of zero or less is still skipped after scaling.
            addRange(clauses, "quantity", filter.getMinQuantity() * factor, filter.getMaxQuantity() * factor);
        }
        if (filter.isPriceFilterEnabled())
        {
            addRange(clauses, "price", filter.getMinPrice(), filter.getMaxPrice());
        }
        if (filter.isNoteFilterEnabled() && filter.getNote() != null)
        {
            String note = filter.getNote();
            if (!filter.isNotePattern())
            {
                // The backslash is doubled first, so the escapes added afterwards are not doubled
                // again. For example, 50%_off becomes %50\%\_off%. A pattern note is used as
                // given, and its % and _ act as wildcards.
                note = "%" + note.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
            }
            // sqlEscapeString quotes the text and doubles single quotes. ESCAPE '\' makes the
            // backslashes added above literal.
            clauses.add("custom LIKE " + DatabaseUtils.sqlEscapeString(note) + " ESCAPE '\\'");
        }
        // No clauses give "".
        return TextUtils.join(" AND ", clauses);
    }

    /**
     * TODAY, LAST_7DAYS and LAST_30DAYS run from the start of the day of startMs (and the days
     * before it) to the end of the day of endMs; RANGE takes both times as given.
     */
    public static String createDateRangeSql(long startMs, long endMs, FilteredDateType dateType)
    {
        // For example, LAST_7DAYS at 15:00 on the 10th runs from 00:00 on the 4th to the last
        // millisecond of the 10th: seven days, counting today.
        if (dateType != FilteredDateType.RANGE)
        {
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(DateUtils.toStartOfDay(startMs));
            if (dateType == FilteredDateType.LAST_7DAYS)
            {
                start.add(Calendar.DATE, -6);
            }
            else if (dateType == FilteredDateType.LAST_30DAYS)
            {
                start.add(Calendar.DATE, -29);
            }
            Calendar end = Calendar.getInstance();
            end.setTimeInMillis(DateUtils.toStartOfDay(endMs));
            // The start of the next day minus 1 ms gives the last millisecond of the day. Adding a
            // calendar day, rather than a fixed 24 hours, keeps this right on days with a clock
            // change.
            end.add(Calendar.DATE, 1);
            startMs = start.getTimeInMillis();
            endMs = end.getTimeInMillis() - 1;
        }
        // Both bounds are inclusive.
        return "time >= " + startMs + " AND time <= " + endMs;
    }

    private void addRange(List<String> clauses, String column, double min, double max)
    {
        // Zero or less means no bound, so zero itself can never be a bound.
        if (min > 0)
        {
            clauses.add(column + " >= " + min);
        }
        if (max > 0)
        {
            clauses.add(column + " <= " + max);
        }
    }

    /**
     * The topics measured in the given measurement, or in any duration for a duration measurement,
     * since durations are all stored in seconds.
     */
    private List<Long> fetchTopicIds(Measurement measurement, boolean isDuration)
    {
        // Every call reads all measurements and topics afresh.
        Map<Long, Measurement> measurementsMap = new MeasurementStorageUtils(m_dbAdapter).fetchAllMeasurementsMap();
        List<Long> topicIds = new ArrayList<Long>();
        for (Topic topic : new TopicsStorageUtils(m_dbAdapter, true).fetchAllTopicsList())
        {
            Measurement topicMeasurement = measurementsMap.get(topic.getMeasurementId());
            if (topic.getMeasurementId() == measurement.getId()
                    || (isDuration && topicMeasurement != null && topicMeasurement.getMeasurementType().isDuration()))
            {
                topicIds.add(topic.getId());
            }
        }
        return topicIds;
    }
}
