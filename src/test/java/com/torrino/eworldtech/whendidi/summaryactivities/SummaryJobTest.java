/*
 * Robolectric tests for the summary screen, opened from the More tab for a category picked in the
 * spinner, on events spread over days, weeks and months. expand clicks a group of the expandable
 * list open and returns its header and child texts, so the assertions match plain strings. Tea has
 * an overall group followed by daily, weekly and monthly groups. A category with no events shows
 * one hint group, and a counter category shows no quantity or price lines. The tests also cover
 * share, a quick link that reopens the summary, and events added through the date and time pickers
 * on the add-event screen.
 */
package com.torrino.eworldtech.whendidi.summaryactivities;

import static com.torrino.eworldtech.whendidi.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.torrino.eworldtech.whendidi.MainActivity;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.eventactivities.AddEventActivity;
import com.torrino.eworldtech.whendidi.storage.EventsStorageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SummaryJobTest
{
	/**
	 * A controller, so summaryJob can pause and resume the home screen before it looks for the
	 * saved quick link.
	 */
	private ActivityController<MainActivity> m_main;

	/** Starts the app, accepts the EULA and logs events over days, weeks and months. */
	@Before
	public void startWithEvents() throws Exception
	{
		freshInstall();
		m_main = startWithSpreadEvents();
	}

	/** More tab, Summary button, then the category chosen in the spinner. */
	private static MainSummaryActivity openSummary(MainActivity main, String category)
	{
		return openWithCategory(main, "Summary", MainSummaryActivity.class, category);
	}

	/** Taps the group header to expand it and returns the header and child texts, one a line. */
	private static String expand(MainSummaryActivity summary, int group)
	{
		ExpandableListView list = (ExpandableListView) summary.findViewById(R.id.expandable_list);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// performItemClick takes a flat list position, which moves as the groups above open. The
		// packed group position is turned into the flat one first.
		int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
		// Clicking a group header toggles it, so clicking an already open group would close it and
		// fail the assertion below.
		list.performItemClick(adapter.getGroupView(group, false, null, list), position, group);
		idleMainLooper();
		assertTrue(list.isGroupExpanded(group));
		// The header text comes from the group object's toString. Every child view is cast to
		// TextView, one line each.
		String text = adapter.getGroup(group).toString();
		for (int i = 0; i < adapter.getChildrenCount(group); i++)
		{
			text += "\n" + ((TextView) adapter.getChildView(group, i, false, null, list)).getText();
		}
		return text;
	}

	@Test
	public void summaryJob() throws Exception
	{
		MainActivity main = m_main.get();
		MainSummaryActivity summary = openSummary(main, "Tea");
		ExpandableListView list = (ExpandableListView) summary.findViewById(R.id.expandable_list);
		// Tea has 4 groups: overall, daily, weekly and monthly, in that order.
		assertEquals(4, list.getExpandableListAdapter().getGroupCount());
		String all = expand(summary, 0);
		// The overall totals of 6 events, 175 kilograms and $265.00 cover every Tea event, not
		// only those of one month.
		assertTrue(all, all.contains("Total Events: 6") && all.contains("Total Quantity: 175 kilograms") && all.contains("Total Price: $265.00"));
		String daily = expand(summary, 1);
		// These figures agree with the statistics screen: 2 events on Mar 4, 3 events in the
		// busiest week, and $210.00 for March.
		assertTrue(daily, daily.startsWith("Daily Summary") && daily.contains("Day with the largest number of events was on Mar 4, 2024, with a count of 2"));
		String weekly = expand(summary, 2);
		assertTrue(weekly, weekly.startsWith("Weekly Summary") && weekly.contains("with a count of 3"));
		String monthly = expand(summary, 3);
		assertTrue(monthly, monthly.startsWith("Monthly Summary") && monthly.contains("Month with the highest cost was on Mar 2024, with an amount of $210.00"));

		// As in the stats tests, the chooser intent wraps the real send intent, which carries a
		// subject naming the category.
		summary.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		Intent send = shadowOf(summary).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Summary for Tea", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Total Events: 6"));

		// Menu id 1001 saves a quick link. Resuming the home screen lets openQuickLink find it by
		// its title.
		summary.onOptionsItemSelected(new RoboMenuItem(1001));
		m_main.pause().resume();
		MainSummaryActivity reopened = openQuickLink(main, "Show summary for Tea", MainSummaryActivity.class);
		assertTrue(expand(reopened, 0).contains("Total Quantity: 175 kilograms"));
	}

	/** Adds a Haircut event on the add-event screen with the date and 08:00 picked. */
	private static long addPicked(MainActivity main, int month, int day)
	{
		// Uses the Haircut row's add button because Haircut has no other events, so lastTopicEvent
		// returns the one just saved.
		tapCategoryButton(main, "Haircut", R.id.add);
		AddEventActivity add = follow(main, AddEventActivity.class);
		add.findViewById(R.id.evt_date_edit).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is 0-based as in Calendar, which is why callers pass Calendar.JANUARY and
		// Calendar.FEBRUARY.
		date.updateDate(2024, month, day);
		date.getButton(Dialog.BUTTON_POSITIVE).performClick();
		idleMainLooper();
		add.findViewById(R.id.evt_time_edit).performClick();
		pickTime(8, 0);
		// Menu id 1101 saves the event. The looper is idled so the save has run before the time is
		// read back.
		add.onOptionsItemSelected(new RoboMenuItem(1101));
		idleMainLooper();
		return new EventsStorageUtils(db()).lastTopicEvent(topic("Haircut").getId()).getTimeMs();
	}

	@Test
	public void pickedTimesAreOnTheMinuteSoDaysSpannedAreWhole() throws Exception
	{
		MainActivity main = m_main.get();
		Calendar expected = Calendar.getInstance();
		// clear() zeroes every field, seconds and milliseconds included, so the expected time
		// lands exactly on the minute.
		expected.clear();
		expected.set(2024, Calendar.JANUARY, 6, 8, 0);
		assertEquals(expected.getTimeInMillis(), addPicked(main, Calendar.JANUARY, 6));
		// set overwrites only the date and time fields, so seconds and milliseconds stay zero from
		// the earlier clear().
		expected.set(2024, Calendar.FEBRUARY, 3, 8, 0);
		assertEquals(expected.getTimeInMillis(), addPicked(main, Calendar.FEBRUARY, 3));
		String all = expand(openSummary(main, "Haircut"), 0);
		// Jan 6 08:00 to Feb 3 08:00 is 25 days left in January plus 3 in February, 28 whole days.
		// That holds only because both saved times carry no seconds.
		assertTrue(all, all.contains("Number of days spanned: 28"));
	}

	@Test
	public void summaryShowsOnlyWhatTheCategoryHas() throws Exception
	{
		MainActivity main = m_main.get();
		MainSummaryActivity empty = openSummary(main, "Haircut");
		// Haircut has no events, so only the hint group is built.
		assertEquals(1, ((ExpandableListView) empty.findViewById(R.id.expandable_list)).getExpandableListAdapter().getGroupCount());
		assertEquals("Add an event using the plus button", expand(empty, 0));
		String counter = expand(openSummary(main, "Gym"), 0);
		// Gym keeps counts only, so no line names Quantity or Price.
		assertTrue(counter, counter.contains("Total Events: 3") && !counter.contains("Quantity") && !counter.contains("Price"));
		// Group 1 is the daily group. Work Lunch's averages come out as 1.0 event and $5.00 a day.
		String single = expand(openSummary(main, "Work Lunch"), 1);
		assertTrue(single, single.contains("Events average: 1.0") && single.contains("Price average: $5.00"));
	}
}
