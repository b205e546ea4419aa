/*
 * Stats list adapter that keeps all of StatsAdapter's behaviour except date labels, which it shows
 * as a week-in-year string.
 */
package com.torrino.eworldtech.whendidi.statsactivities;

import android.content.Context;

import com.torrino.eworldtech.whendidi.chart.Stat;
import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.utils.ConversionUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WeeklyStatsAdapter extends StatsAdapter {

    Calendar m_eventCal = Calendar.getInstance();

    public WeeklyStatsAdapter(Context context, int textViewResourceId, List<Stat> objects, boolean hasQuantity, boolean hasPrice,
                            Measurement topicMeasurement) {

        super(context, textViewResourceId, objects, hasQuantity, hasPrice, topicMeasurement);
    }

    /**
     * Each stat's date label is whatever ConversionUtils.toWeekInYear returns for that date.
     */
    @Override
    protected String formatDate(Date date) {

        String w = ConversionUtils.toWeekInYear(date);
        return w;
    }
}
