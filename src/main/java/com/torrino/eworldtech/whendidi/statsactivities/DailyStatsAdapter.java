/*
 * Daily stats list adapter that prints each row's date using the events-list date format chosen in
 * settings. The format is read from Preferences once, in the constructor, so a new setting takes
 * effect only when a new adapter is built.
 */
package com.torrino.eworldtech.whendidi.statsactivities;

import android.content.Context;

import com.torrino.eworldtech.whendidi.chart.Stat;
import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.prefs.Preferences;
import com.torrino.eworldtech.whendidi.utils.DateFormatType;
import com.torrino.eworldtech.whendidi.utils.DateUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class DailyStatsAdapter extends StatsAdapter {
	private final DateFormat m_dateFormat;

	public DailyStatsAdapter(Context context, int resourceId, List<Stat> stats, boolean hasQuantity, boolean hasPrice, Measurement topicMeasurement) {
		super(context, resourceId, stats, hasQuantity, hasPrice, topicMeasurement);
		final Preferences prefs = new Preferences(context);
		final DateFormatType dateFormatType = prefs.getEventsListDateFormat();
		m_dateFormat = DateUtils.createDateFormat(dateFormatType, context);
	}

	@Override
	protected String formatDate(Date date) {
		// Every row shares this one DateFormat instance.
		return m_dateFormat.format(date);
	}
}
