/*
 * Collects the criteria for narrowing a list of events: selected topics, a date window with its
 * type, quantity and price ranges, and a note text that may be flagged as a pattern. Each
 * criterion has its own enable flag kept apart from its bounds, so turning a flag off keeps the
 * bounds for later use. Two further boolean options, m_useMeasurementFromTopics (on by default)
 * and m_durationInSeconds (off), are stored for callers to read. The class only stores these
 * values; contains is its only check, testing a topic against the selected ids.
 */
package com.torrino.eworldtech.whendidi.data;

import com.torrino.eworldtech.whendidi.eventactivities.FilteredDateType;
import com.torrino.eworldtech.whendidi.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class EventsFilter {

    /**
     * Starts empty and, since the setter replaces null with a new list, is never null; the getter
     * hands out this live list, so changes made through it affect the filter.
     */
    private List<Long> m_selectedTopicIdList = new ArrayList<Long>();

	private boolean m_enableTopicsFilter = false;
	private boolean m_enableDatesFilter = false;

	/**
	 * Defaults to RANGE until setDateType changes it.
	 */
	private FilteredDateType m_dateType = FilteredDateType.RANGE;
	private long m_startMs;
	private long m_endMs;

    private boolean m_enableQuantityFilter;
 	private boolean m_enablePriceFilter;

    private boolean m_enableNoteFilter;

    private boolean m_useMeasurementFromTopics = true;

    private boolean m_durationInSeconds = false;

	private Measurement m_measurement;

	/**
	 * Bounds are stored as given; nothing here checks that min is at most max or that the matching
	 * flag is on.
	 */
	private double m_minQuantity;
	private double m_maxQuantity;
	private double m_minPrice;
	private double m_maxPrice;

	private String m_note;
    private boolean m_isNotePattern = false;

    public EventsFilter() {
	}

    @Override
    public String toString() {
        // The text omits the topics flag, the date type and the start and end times.
        return "EventsFilter{" +
                "m_enableDatesFilter=" + m_enableDatesFilter +
                ", m_enableQuantityFilter=" + m_enableQuantityFilter +
                ", m_enablePriceFilter=" + m_enablePriceFilter +
                ", m_enableNoteFilter=" + m_enableNoteFilter +
                ", m_minQuantity=" + m_minQuantity +
                ", m_maxQuantity=" + m_maxQuantity +
                ", m_minPrice=" + m_minPrice +
                ", m_maxPrice=" + m_maxPrice +
                ", m_note=[" + m_note +
                "], m_selectedTopicIdSet=[" + m_selectedTopicIdList +
                "]" +
                '}';
    }

    public List<Long> getSelectedTopicIdList() {
        return m_selectedTopicIdList;
    }

    public void setSelectedTopicIdList(List<Long> selectedTopicIdList) {
        // Null or empty input gives a fresh empty list, so adding through the getter still works;
        // a non-empty list is kept by reference, not copied.
        if (selectedTopicIdList != null && selectedTopicIdList.size() > 0) {
            m_selectedTopicIdList = selectedTopicIdList;
        } else {
            m_selectedTopicIdList = new ArrayList<Long>();
        }
    }

    public boolean isTopicsFilterEnabled() {
        return m_enableTopicsFilter;
    }

    public void setEnableTopicsFilter(boolean enableTopicsFilter) {
        this.m_enableTopicsFilter = enableTopicsFilter;
    }

    public boolean isDatesFilterEnabled() {
        return m_enableDatesFilter;
    }

    public void setEnableDatesFilter(boolean enableDatesFilter) {
        this.m_enableDatesFilter = enableDatesFilter;
    }

    public boolean isNoteFilterEnabled() {
        return m_enableNoteFilter;
    }

    public void setEnableNoteFilter(boolean enableNoteFilter) {
        this.m_enableNoteFilter = enableNoteFilter;
    }

    public FilteredDateType getDateType() {
        return m_dateType;
    }

    public void setDateType(FilteredDateType dateType) {
        this.m_dateType = dateType;
    }

    public long getStartDateMs() {
        return m_startMs;
    }

    public void setStartDateMs(long startMs) {
        this.m_startMs = startMs;
    }

    public long getEndDateMs() {
        return m_endMs;
    }

    public void setEndDateMs(long endMs) {
        this.m_endMs = endMs;
    }

    public double getMinQuantity() {
        return m_minQuantity;
    }

    public void setMinQuantity(double minQuantity) {
        this.m_minQuantity = minQuantity;
    }

    public double getMaxQuantity() {
        return m_maxQuantity;
    }

    public void setMaxQuantity(double maxQuantity) {
        this.m_maxQuantity = maxQuantity;
    }

    public double getMinPrice() {
        return m_minPrice;
    }

    public void setMinPrice(double minPrice) {
        this.m_minPrice = minPrice;
    }

    public double getMaxPrice() {
        return m_maxPrice;
    }

    public void setMaxPrice(double maxPrice) {
        this.m_maxPrice = maxPrice;
    }

    public boolean isQuantityFilterEnabled() {
        return m_enableQuantityFilter;
    }

    public void setEnableQuantityFilter(boolean enableQuantityFilter) {
        this.m_enableQuantityFilter = enableQuantityFilter;
    }

    public boolean isPriceFilterEnabled() {
        return m_enablePriceFilter;
    }

    public void setEnablePriceFilter(boolean enablePriceFilter) {
        this.m_enablePriceFilter = enablePriceFilter;
    }

    public Measurement getMeasurement() {
        return m_measurement;
    }

    public void setMeasurement(Measurement measurement) {
        this.m_measurement = measurement;
    }

    public String getNote() {
        return m_note;
    }

    public void setNote(String note) {
        // The note is stored as returned by DisplayUtils.jsonSafeFormat, so getNote may differ
        // from the text passed in.
        this.m_note = DisplayUtils.jsonSafeFormat(note);
    }

    public boolean isNotePattern() {
        return m_isNotePattern;
    }

    public void setNotePattern(boolean notePattern) {
        m_isNotePattern = notePattern;
    }

    public boolean useMeasurementFromTopics() {
        return m_useMeasurementFromTopics;
    }

    public void setUseMeasurementFromTopics(boolean useMeasurementFromTopics) {
        m_useMeasurementFromTopics = useMeasurementFromTopics;
    }

    public boolean isDurationInSeconds() {
        return m_durationInSeconds;
    }

    public void setDurationInSeconds(boolean durationInSeconds) {
        m_durationInSeconds = durationInSeconds;
    }

    /**
     * Linear scan of the selected ids, stopping at the first one that equals the topic's id; an
     * empty selection returns false, and m_enableTopicsFilter is not consulted.
     */
    public boolean contains(Topic topic) {
        boolean ret = false;
        for (Long index : m_selectedTopicIdList) {
            if (index == topic.getId()) {
                ret = true;
                break;
            }
        }
        return ret;
    }
}
