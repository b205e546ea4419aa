package com.torrino.eworldtech.whendidi.chart;

/**
 * The types of time-interval that can be selected for charting: e.g. days, weeks, months.
 */
public enum ChartDateType {

    DAILY,
    WEEKLY,
    MONTHLY,
    YEARLY,
    HOURS_AGGREGATE,
    DAY_OF_WEEK_AGGREGATE,
    /**
     * The *_ASC values pair with DAILY to YEARLY and get their own labels in
     * ChartUtils.getDateLabel.
     */
    DAILY_ASC,
    WEEKLY_ASC,
    MONTHLY_ASC,
    YEARLY_ASC;
}
