/*
 * Monthly stats list adapter whose rows show their date as month and year through
 * ConversionUtils.toMonthYear; the constructor passes every argument to StatsAdapter unchanged.
 */
package com.torrino.eworldtech.whendidi.statsactivities;

import android.content.Context;

import com.torrino.eworldtech.whendidi.chart.Stat;
import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.utils.ConversionUtils;

import java.util.Date;
import java.util.List;

public class MonthlyStatsAdapter extends StatsAdapter {

	public MonthlyStatsAdapter(Context context, int resourceId,
			List<Stat> stats, boolean hasQuantity, boolean hasPrice, Measurement topicMeasurement) {
		super(context, resourceId, stats, hasQuantity, hasPrice, topicMeasurement);
	}

	@Override
	protected String formatDate(Date date) {
		// Unlike the daily adapter, this ignores the user's date format setting.
		return ConversionUtils.toMonthYear(date);
	}

}
