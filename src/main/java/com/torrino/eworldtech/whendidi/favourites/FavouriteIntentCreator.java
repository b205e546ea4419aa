/*
 * Turns a stored Favourite into an Intent: the favourite type picks the target activity, then the
 * topic id and each parameter are copied as extras only when they are set.
 */
package com.torrino.eworldtech.whendidi.favourites;

import android.content.Context;
import android.content.Intent;

import com.torrino.eworldtech.whendidi.ActivityConstants;
import com.torrino.eworldtech.whendidi.chart.MainChartActivity;
import com.torrino.eworldtech.whendidi.data.Favourite;
import com.torrino.eworldtech.whendidi.eventactivities.AddEventActivity;
import com.torrino.eworldtech.whendidi.eventactivities.FilteredEventsActivity;
import com.torrino.eworldtech.whendidi.eventactivities.MainEventsActivity;
import com.torrino.eworldtech.whendidi.eventactivities.MainEventsRangedActivity;
import com.torrino.eworldtech.whendidi.statsactivities.MainStatsActivity;
import com.torrino.eworldtech.whendidi.summaryactivities.MainSummaryActivity;

/**
 * Builds the Intent that opens a favourite's screen, with the extras that screen reads: "topicid",
 * "fav-param-1" to "fav-param-4" and "fav-text-param". Unset values (negative, null) are left out.
 */
public class FavouriteIntentCreator
{
	public static Intent create(Context context, Favourite favourite)
	{
		Class<?> target;
		// Any type without its own case opens MainEventsActivity; a null type throws
		// NullPointerException, as switching on a null enum does.
		switch (favourite.getFavouriteType())
		{
			case ADD_EVENT_TOPIC:
				target = AddEventActivity.class;
				break;
			case LIST_EVENTS_DATE_RANGE:
				target = MainEventsRangedActivity.class;
				break;
			case SHOW_STATS:
				target = MainStatsActivity.class;
				break;
			case SHOW_SUMMARY:
				target = MainSummaryActivity.class;
				break;
			case SHOW_CHART:
				target = MainChartActivity.class;
				break;
			case LIST_FILTERED_EVENT:
				target = FilteredEventsActivity.class;
				break;
			default:
				target = MainEventsActivity.class;
				break;
		}
		Intent intent = new Intent(context, target);
		// A negative id counts as no topic, so the extra is left out; 0 is still a valid id and is
		// sent.
		if (favourite.getTopicId() >= 0)
		{
			intent.putExtra(ActivityConstants.TOPIC_ID, favourite.getTopicId());
		}
		putParam(intent, ActivityConstants.FAVOURITE_PARAM1, favourite.getParam1());
		putParam(intent, ActivityConstants.FAVOURITE_PARAM2, favourite.getParam2());
		putParam(intent, ActivityConstants.FAVOURITE_PARAM3, favourite.getParam3());
		putParam(intent, ActivityConstants.FAVOURITE_PARAM4, favourite.getParam4());
		// A null text is skipped rather than put as a null extra.
		if (favourite.getTextParam() != null)
		{
			intent.putExtra(ActivityConstants.FAVOURITE_TEXT_PARAM, favourite.getTextParam());
		}
		return intent;
	}

	/**
	 * Values go in as long extras, so readers must fetch them with getLongExtra; for example -1 is
	 * skipped while 0 and 7 are both put.
	 */
	private static void putParam(Intent intent, String key, long value)
	{
		if (value >= 0)
		{
			intent.putExtra(key, value);
		}
	}
}
