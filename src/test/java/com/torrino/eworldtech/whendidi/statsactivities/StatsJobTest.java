/*
 * Robolectric tests that drive the statistics screen from the home screen's More tab, for a
 * category picked in the spinner, on data spread over days, weeks and months. The helpers reduce
 * the screen to strings. tab selects a page and returns its list, row joins a row's shown figures
 * with "|", and share returns the text handed to the share chooser, so each assertion compares
 * plain text. The tests check the daily, weekly and monthly rows, taps into the ranged events list
 * and the long-press details dialog. They also check plain-text and CSV sharing, and a quick link
 * that reopens on the tab it was saved from.
 */
package com.torrino.eworldtech.whendidi.statsactivities;

import static com.torrino.eworldtech.whendidi.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torrino.eworldtech.whendidi.MainActivity;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.eventactivities.MainEventsRangedActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class StatsJobTest
{
	/**
	 * The controller is kept rather than the activity so a test can drive the home screen's
	 * lifecycle, as statisticsJob does with pause().resume() before it looks for a new quick link.
	 */
	private ActivityController<MainActivity> m_main;

	/** Starts the app, accepts the EULA and logs events over days, weeks and months. */
	@Before
	public void startWithEvents() throws Exception
	{
		freshInstall();
		// Each test reads the home activity from this controller with get().
		m_main = startWithSpreadEvents();
	}

	/** More tab, Statistics button, then the category chosen in the spinner. */
	private static MainStatsActivity openStats(MainActivity main, String category)
	{
		return openWithCategory(main, "Statistics", MainStatsActivity.class, category);
	}

	/** Taps the tab and returns its list. */
	private static ListView tab(MainStatsActivity stats, int position)
	{
		// Selecting the action-bar navigation item is the tab tap. idleMainLooper then runs the
		// queued main-thread work so the pager has moved before its page is read.
		stats.getSupportActionBar().setSelectedNavigationItem(position);
		idleMainLooper();
		ViewPager pager = (ViewPager) stats.findViewById(R.id.pager);
		// instantiateItem is used as a lookup of the page's fragment at position. The cast holds
		// only while every page is a StatsFragment.
		return ((StatsFragment) pager.getAdapter().instantiateItem(pager, position)).getListView();
	}

	/** The texts of a list row as the list's adapter shows it, joined by "|". */
	private static String row(ListView list, int position)
	{
		// A null convertView makes the adapter build a fresh row, so the row can be read whether
		// or not the ListView ever laid it out.
		View row = list.getAdapter().getView(position, null, list);
		String text = "";
		// The ids are read in a fixed order: date, count, quantity, quantity average, price, price
		// average. A view the row lacks adds nothing, which gives "Mar 15, 2024|1" for the
		// counter-only Gym and "11/2024|1|$4.00|$4.00" for the price-only Parking.
		for (int id : new int[] {R.id.eventrow_date, R.id.eventrow_count, R.id.eventrow_quantity, R.id.eventrow_quantityaverage, R.id.eventrow_price, R.id.eventrow_priceaverage})
		{
			TextView view = (TextView) row.findViewById(id);
			// The "|" goes only before a text that already has one in front of it, so the result
			// never starts with a separator.
			text += view == null ? "" : (text.isEmpty() ? "" : "|") + view.getText();
		}
		return text;
	}

	/**
	 * Picks the share item and unwraps the chooser. The started intent carries the real send
	 * intent as EXTRA_INTENT, and that intent's EXTRA_TEXT is the shared list.
	 * getNextStartedActivity takes the intent off Robolectric's queue, so each call reads the
	 * share it just caused.
	 */
	private static String share(MainStatsActivity stats)
	{
		stats.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		Intent send = shadowOf(stats).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		return send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
	}

	@Test
	public void statisticsJob() throws Exception
	{
		MainActivity main = m_main.get();
		// Tea keeps quantity and price, so its rows fill all six columns.
		MainStatsActivity stats = openStats(main, "Tea");

		ListView daily = tab(stats, 0);
		assertEquals(5, daily.getAdapter().getCount());
		// The fifth daily row is Mar 4 with 2 events: 60kg / 2 = 30kg and $90.00 / 2 = $45.00 for
		// the averages.
		assertEquals("Mar 4, 2024|2|60kg|30kg|$90.00|$45.00", row(daily, 4));
		ListView weekly = tab(stats, 1);
		assertEquals(4, weekly.getAdapter().getCount());
		// Row 3 is week 10 of 2024 with 3 events: 90kg / 3 = 30kg and $135.00 / 3 = $45.00.
		assertEquals("10/2024|3|90kg|30kg|$135.00|$45.00", row(weekly, 3));
		ListView monthly = tab(stats, 2);
		assertEquals("May 2024|1|25kg|25kg|$40.00|$40.00", row(monthly, 0));
		// Months run newest first, May at row 0 and March at row 2. March has 4 events: 140kg / 4
		// = 35kg and $210.00 / 4 = $52.50.
		assertEquals("Mar 2024|4|140kg|35kg|$210.00|$52.50", row(monthly, 2));

		// A row tap lists the events of that month
		monthly.performItemClick(monthly.getAdapter().getView(2, null, monthly), 2, 2);
		// The tap on row 2 opens the ranged events screen, whose list holds the 4 March events,
		// the same number as the row's count.
		MainEventsRangedActivity ranged = follow(stats, MainEventsRangedActivity.class);
		assertEquals(4, ((ListView) ranged.findViewById(R.id.eventslist)).getAdapter().getCount());

		// A long press shows the details of the month
		monthly.getOnItemLongClickListener().onItemLongClick(monthly, null, 2, 2);
		// The long-click listener is called directly with a null view. Idling lets the dialog
		// fragment commit before it is looked up by its "showstat" tag.
		idleMainLooper();
		DialogFragment details = (DialogFragment) stats.getSupportFragmentManager().findFragmentByTag("showstat");
		String info = ((TextView) details.getDialog().findViewById(R.id.stat_info)).getText().toString();
		// The details dialog writes units in full, such as "140 kilograms" against the row's
		// "140kg", and adds figures the row lacks, like the largest single price.
		assertTrue(info, info.contains("Period: Mar 2024") && info.contains("Total Events: 4") && info.contains("Quantity Total: 140 kilograms") && info.contains("Largest Price: $75.00"));
		// The dialog is closed and the looper idled before the share item is used on the stats
		// screen.
		details.getDialog().findViewById(R.id.done_button).performClick();
		idleMainLooper();

		String html = share(stats);
		// Monthly was the last tab selected, so the share is the monthly list. Its values drop the
		// units and are joined by ", ".
		assertTrue(html, html.contains("Tea monthly list") && html.contains("Mar 2024, 4, 140, 35, $210.00, $52.50"));

		// A quick link saved on the weekly tab reopens on the weekly tab
		tab(stats, 1);
		// Menu id 1001 saves a quick link for the tab selected just before, which is weekly here.
		stats.onOptionsItemSelected(new RoboMenuItem(1001));
		// Pausing and resuming the home screen gives it the chance to show the new link before
		// openQuickLink looks for it by title.
		m_main.pause().resume();
		MainStatsActivity reopened = openQuickLink(main, "Show weekly statistics for Tea", MainStatsActivity.class);
		// Both the pager page and the action-bar index must come back as 1, and the weekly figures
		// must match the ones read before the link was saved.
		assertEquals(1, ((ViewPager) reopened.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(1, reopened.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals("10/2024|3|90kg|30kg|$135.00|$45.00", row(tab(reopened, 1), 3));
	}

	@Test
	public void rowsShowOnlyTheFiguresTheCategoryKeeps() throws Exception
	{
		MainActivity main = m_main.get();
		MainStatsActivity stats = openStats(main, "Gym");
		// Gym keeps only counts, so daily and monthly rows show just date and count. March has 3
		// Gym events.
		assertEquals("Mar 15, 2024|1", row(tab(stats, 0), 0));
		assertEquals("Mar 2024|3", row(tab(stats, 2), 0));
		stats = openStats(main, "Parking");
		assertEquals("11/2024|1|$4.00|$4.00", row(tab(stats, 1), 0));
		// The share header lists only the columns a price-only category keeps.
		assertTrue(share(stats).contains("Date, Events Count, Total Price($), Average Price($)"));
		stats = openStats(main, "Haircut");
		// Haircut has no events in this data, so its daily list is empty.
		assertEquals(0, tab(stats, 0).getAdapter().getCount());
	}

	@Test
	public void weeklyRowTapListsTheWholeWeek() throws Exception
	{
		MainStatsActivity stats = openStats(m_main.get(), "Tea");
		ListView weekly = tab(stats, 1);
		// The click needs no view. Position 3 is week 10, the row checked in statisticsJob.
		weekly.performItemClick(null, 3, 3);
		// peekNextStartedActivity leaves the intent queued, so follow can still open it
		// afterwards.
		Intent intent = shadowOf(stats).peekNextStartedActivity();
		// Locale.US keeps day and month names fixed. The format uses the default time zone, like
		// the millisecond extras it prints.
		SimpleDateFormat format = new SimpleDateFormat("EEE d MMM HH:mm:ss.SSS", Locale.US);
		// The week range runs from Sunday 3 March at midnight to Saturday 9 March at 23:59:59.999,
		// both ends included. Its 3 events match the row's count.
		assertEquals("Sun 3 Mar 00:00:00.000 - Sat 9 Mar 23:59:59.999",
				format.format(intent.getLongExtra("fav-param-1", 0)) + " - " + format.format(intent.getLongExtra("fav-param-2", 0)));
		MainEventsRangedActivity ranged = follow(stats, MainEventsRangedActivity.class);
		assertEquals(3, ((ListView) ranged.findViewById(R.id.eventslist)).getAdapter().getCount());
	}

	@Test
	public void csvShareAsksForStoragePermissionFirst() throws Exception
	{
		MainStatsActivity stats = openStats(m_main.get(), "Tea");
		tab(stats, 2);
		// With the shareattachment setting on, share writes a CSV file, and that needs write
		// access to external storage first.
		setting("shareattachment", true);
		stats.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		// Without the permission, the first share only asks for it. Robolectric records the
		// request and starts the platform's permission activity.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(stats).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(stats).getNextStartedActivity().getAction());

		// Once the permission is granted, the same menu item goes on to share the file, whose Uri
		// comes back as EXTRA_STREAM.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		stats.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		Intent send = shadowOf(stats).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		InputStream in = stats.getContentResolver().openInputStream((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM));
		// The "\\A" delimiter matches only at the start of input, so next() returns the whole
		// stream as one token.
		String csv = new Scanner(in).useDelimiter("\\A").next();
		// The CSV quotes every field and leaves out units and the currency sign, unlike the text
		// share.
		assertTrue(csv, csv.contains("\"Mar 2024\",\"4\",\"140\",\"35\",\"210.00\",\"52.50\""));
	}
}
