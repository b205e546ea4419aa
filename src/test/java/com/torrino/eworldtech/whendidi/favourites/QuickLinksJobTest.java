/*
 * Drives the app's Quick Links tab end to end under Robolectric: links are saved from the screens'
 * menus or written straight to storage, read back from the tab's list, then opened, edited or
 * deleted through taps and long presses. Each test starts from the install made in install(), and
 * the screens a tap starts are built by reading the started intent off the main activity and
 * launching it. quickLinks() pauses and resumes the main activity before reading the list, so
 * links saved in between show up. Descriptions identify links, so position() fails the test when a
 * description is absent.
 */
package com.torrino.eworldtech.whendidi.favourites;

import static com.torrino.eworldtech.whendidi.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torrino.eworldtech.whendidi.MainActivity;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.chart.MainChartActivity;
import com.torrino.eworldtech.whendidi.chart.PieChartFragment;
import com.torrino.eworldtech.whendidi.data.EventsFilter;
import com.torrino.eworldtech.whendidi.data.Favourite;
import com.torrino.eworldtech.whendidi.data.FavouriteType;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.eventactivities.AddEventActivity;
import com.torrino.eworldtech.whendidi.eventactivities.FilteredEventsFragment;
import com.torrino.eworldtech.whendidi.eventactivities.MainEventsActivity;
import com.torrino.eworldtech.whendidi.statsactivities.MainStatsActivity;
import com.torrino.eworldtech.whendidi.statsactivities.StatsFragment;
import com.torrino.eworldtech.whendidi.storage.FavouritesStorageUtils;
import com.torrino.eworldtech.whendidi.storage.JSONHelper;
import com.torrino.eworldtech.whendidi.summaryactivities.MainSummaryActivity;
import com.torrino.eworldtech.whendidi.utils.ConversionUtils;
import com.torrino.eworldtech.whendidi.view.MaterialAlertFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuickLinksJobTest
{
	/**
	 * Controller for the main activity; quickLinks() uses it to pause and resume the activity so
	 * the tab reloads.
	 */
	private ActivityController<MainActivity> m_app;
	private MainActivity m_main;
	/**
	 * The two categories created at install; tests save links against them and compare their ids
	 * with each screen's selected topic.
	 */
	private Topic m_fuel;
	private Topic m_run;

	/** A new install with two categories of two events each; then the app starts and the EULA is accepted. */
	@Before
	public void install() throws Exception
	{
		freshInstall();
		Topic[] topics = addFuelAndRun();
		m_fuel = topics[0];
		m_run = topics[1];
		m_app = startApp();
		m_main = m_app.get();
	}

	/** Builds the activity that the given one has just started. */
	private static Activity next(Activity from) throws Exception
	{
		// Reads the intent that the given activity last started, and builds the matching activity
		// from it.
		return launch(shadowOf(from).getNextStartedActivity());
	}

	/** Taps a button of the category's row on the Categories tab and opens the screen it starts. */
	private Activity openFromCategory(Topic topic, int buttonId) throws Exception
	{
		tapCategoryButton(m_main, topic.getName(), buttonId);
		return next(m_main);
	}

	/**
	 * Taps the named button in the main activity's More area and builds the screen it starts.
	 */
	private Activity openFromMore(String button) throws Exception
	{
		tapMore(m_main, button);
		return next(m_main);
	}

	/**
	 * Builds the favourite and writes it straight to storage, skipping the screens; it shows on
	 * the tab only after quickLinks() or open() reloads the list.
	 */
	private Favourite save(FavouriteBuilder builder)
	{
		Favourite favourite = builder.build();
		new FavouritesStorageUtils(db()).addFavourite(favourite);
		return favourite;
	}

	/**
	 * Looks the link up by its description in a freshly reloaded list, so a later position is
	 * never stale.
	 */
	private int position(String description)
	{
		int position = quickLinks().indexOf(description);
		// Fails with the description as message when the link is not on the tab.
		assertTrue(description, position >= 0);
		return position;
	}

	/** Taps the quick link with this description on the Quick Links tab and opens its screen. */
	private Activity open(String description) throws Exception
	{
		int position = position(description);
		// A click with a null view, passing the position as both position and row id.
		fragment(m_main, FavouritesFragment.class).getListView().performItemClick(null, position, position);
		return next(m_main);
	}

	/**
	 * Reads the topic picked in a screen's topic spinner, waiting first because the spinner's
	 * adapter may be filled after the screen is built.
	 */
	private static long selectedTopicId(Activity activity) throws Exception
	{
		final Spinner spinner = (Spinner) activity.findViewById(R.id.topicselector);
		waitFor(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() > 0);
		return spinner.getSelectedItemId();
	}

	private List<String> quickLinks()
	{
		// The pause and resume make the fragment reload its list, and idling the looper lets that
		// reload finish before the adapter is read.
		m_app.pause().resume();
		idleMainLooper();
		ListAdapter adapter = fragment(m_main, FavouritesFragment.class).getListAdapter();
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			result.add(((Favourite) adapter.getItem(i)).getDescription());
		}
		return result;
	}

	@Test
	public void quickLinksTabListsLinksSavedFromTheScreens() throws Exception
	{
		// Links already on the tab are counted so that only the ones this test adds are compared
		// at the end.
		int before = quickLinks().size();
		Activity events = openFromCategory(m_fuel, R.id.eventsButton);
		// The same menu item id is sent to every screen below, and the final assertion expects
		// each of those screens to append one link, in this order.
		events.onOptionsItemSelected(new RoboMenuItem(1001));
		Activity stats = openFromCategory(m_fuel, R.id.statsButton);
		stats.onOptionsItemSelected(new RoboMenuItem(1001));
		StatsFragment daily = fragment(stats, StatsFragment.class);
		// Clicking the first daily row opens an events list for a date range; the expected
		// description uses today's date, so that row is expected to be today's.
		daily.getListView().performItemClick(null, 0, 0);
		Activity ranged = next(stats);
		ranged.onOptionsItemSelected(new RoboMenuItem(1001));
		// The add screen gets a quantity and price, and the expected description lists both in
		// brackets.
		Activity add = openFromCategory(m_fuel, R.id.add);
		((EditText) add.findViewById(R.id.addevt_quantityvalue)).setText("40");
		((EditText) add.findViewById(R.id.addevt_pricevalue)).setText("60.25");
		add.onOptionsItemSelected(new RoboMenuItem(1001));
		openFromMore("Summary").onOptionsItemSelected(new RoboMenuItem(1001));
		openFromMore("Events").onOptionsItemSelected(new RoboMenuItem(1001));
		List<String> links = quickLinks();
		// The symbol comes from the app's currency format, so the expected text holds whatever
		// currency the test machine's locale gives.
		String price = ConversionUtils.getCurrencyFormat().getCurrency().getSymbol() + "60.25";
		// Only the tail after the links that were there before is compared, and in saving order.
		assertEquals(Arrays.asList("List events for Fuel", "Show daily statistics for Fuel",
				"List events on " + ConversionUtils.formatDate(System.currentTimeMillis()) + " for Fuel",
				"Add event for Fuel (40," + price + ")", "Show summary for Fuel", "All topics events"), links.subList(before, links.size()));
	}

	@Test
	public void eachKindOfQuickLinkOpensItsScreenWithItsSavedValues() throws Exception
	{
		Calendar start = Calendar.getInstance();
		// Yesterday, used as the start of the saved date range and in the expected list header.
		start.add(Calendar.DAY_OF_MONTH, -1);
		// An add-event link whose text holds quantity, price, note and 1430; the assertions below
		// expect 1430 to come back as a time of 14:30.
		save(FavouriteBuilder.create(FavouriteType.ADD_EVENT_TOPIC).setTopic(m_fuel).setDescription("add fuel")
				.setTextParam(JSONHelper.eventValuesToJSONString(32.5, 51.2, "full tank", 1430)));
		save(FavouriteBuilder.create(FavouriteType.LIST_EVENT_TOPIC).setTopic(m_run).setDescription("list runs"));
		// A range of one second inside yesterday for the Run category.
		save(FavouriteBuilder.create(FavouriteType.LIST_EVENTS_DATE_RANGE).setTopic(m_run).setDescription("runs on a day")
				.setParam1(start.getTimeInMillis()).setParam2(start.getTimeInMillis() + 1000).setParam3(0));
		// The assertions below expect param1 2 to open the stats pager at page 2.
		save(FavouriteBuilder.create(FavouriteType.SHOW_STATS).setTopic(m_run).setDescription("monthly runs").setParam1(2));
		save(FavouriteBuilder.create(FavouriteType.SHOW_SUMMARY).setTopic(m_run).setDescription("run summary"));
		// The text parameter is a JSON array holding both category ids.
		save(FavouriteBuilder.create(FavouriteType.SHOW_CHART).setTopic(m_run).setDescription("pie").setParam1(302).setParam2(0)
				.setParam3(0).setParam4(0).setTextParam("[" + m_fuel.getId() + "," + m_run.getId() + "]"));
		// A filter that lets through only Run events; install gave Run two events, so the filtered
		// list below is awaited at a count of 2.
		EventsFilter filter = new EventsFilter();
		filter.setEnableTopicsFilter(true);
		filter.setSelectedTopicIdList(Arrays.asList(m_run.getId()));
		save(FavouriteBuilder.create(FavouriteType.LIST_FILTERED_EVENT).setDescription("filtered runs").setTextParam(JSONHelper.toJSONString(filter)));

		Activity add = open("add fuel");
		assertEquals(AddEventActivity.class, add.getClass());
		assertEquals("32.5", ((EditText) add.findViewById(R.id.addevt_quantityvalue)).getText().toString());
		// The price was saved as 51.2 and is expected back with two decimals.
		assertEquals("51.20", ((EditText) add.findViewById(R.id.addevt_pricevalue)).getText().toString());
		assertEquals("full tank", ((TextView) add.findViewById(R.id.addevt_notevalue)).getText().toString());
		// The expected time is today at 14:30, formatted the way the screen formats times.
		Calendar time = Calendar.getInstance();
		time.set(Calendar.HOUR_OF_DAY, 14);
		time.set(Calendar.MINUTE, 30);
		assertEquals(ConversionUtils.formatTime(time.getTime()), ((TextView) add.findViewById(R.id.evt_time_edit)).getText().toString());

		Activity list = open("list runs");
		assertEquals(MainEventsActivity.class, list.getClass());
		assertEquals(m_run.getId(), selectedTopicId(list));
		Activity ranged = open("runs on a day");
		// The header is expected to name the category and yesterday's date.
		assertEquals("Run on " + ConversionUtils.formatDate(start.getTimeInMillis()),
				((TextView) ranged.findViewById(R.id.list_header_title)).getText().toString());
		Activity stats = open("monthly runs");
		assertEquals(MainStatsActivity.class, stats.getClass());
		assertEquals(2, ((ViewPager) stats.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(m_run.getId(), selectedTopicId(stats));
		Activity summary = open("run summary");
		assertEquals(MainSummaryActivity.class, summary.getClass());
		assertEquals(m_run.getId(), selectedTopicId(summary));
		Activity chart = open("pie");
		assertEquals(MainChartActivity.class, chart.getClass());
		// Only waits for the pie chart fragment to be added, which shows the chart link opened the
		// pie view.
		waitFor(() -> fragment(chart, PieChartFragment.class) != null);
		Activity filtered = open("filtered runs");
		final ListFragment events = fragment(filtered, FilteredEventsFragment.class);
		// The filtered list loads later, so the test waits until both Run events are shown.
		waitFor(() -> events.getListAdapter() != null && events.getListAdapter().getCount() == 2);
	}

	/** Long-presses the quick link on the Quick Links tab and picks Edit (0) or Delete (1). */
	private void longPress(String description, int choice)
	{
		// The position comes from a freshly reloaded list, and the same value is used as row id.
		int position = position(description);
		ListView list = fragment(m_main, FavouritesFragment.class).getListView();
		// Calls the long-click listener directly with a null view, which the dialog that follows
		// must tolerate.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, choice, choice);
		// Lets the chosen action run before the caller checks its result.
		idleMainLooper();
	}

	@Test
	public void editAnAddEventQuickLinkAndAnotherKind() throws Exception
	{
		// Saving with only a quantity gives the description "Add event for Fuel (40)", with no
		// price.
		Activity add = openFromCategory(m_fuel, R.id.add);
		((EditText) add.findViewById(R.id.addevt_quantityvalue)).setText("40");
		add.onOptionsItemSelected(new RoboMenuItem(1001));

		longPress("Add event for Fuel (40)", 0);
		Activity edit = next(m_main);
		EditText quantity = (EditText) edit.findViewById(R.id.addevt_quantityvalue);
		assertEquals("40", quantity.getText().toString());
		((EditText) edit.findViewById(R.id.description_edit)).setText("");
		quantity.setText("35");
		((EditText) edit.findViewById(R.id.addevt_pricevalue)).setText("61.5");
		((EditText) edit.findViewById(R.id.addevt_notevalue)).setText("full");
		// The time has to be enabled before its field opens the time picker.
		edit.findViewById(R.id.evt_time_enable).performClick();
		edit.findViewById(R.id.evt_time_edit).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// 7:05, expected back below as today's time at 07:05.
		picker.updateTime(7, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(edit).clickMenuItem(ModifyFavouriteFragment.MENU_MODIFY);
		// Confirming the change is expected to close the edit screen.
		assertTrue(edit.isFinishing());

		Activity opened = open("Add event for Fuel (40)");
		assertEquals("35", ((EditText) opened.findViewById(R.id.addevt_quantityvalue)).getText().toString());
		// The new price 61.5 is expected with two decimals.
		assertEquals("61.50", ((EditText) opened.findViewById(R.id.addevt_pricevalue)).getText().toString());
		assertEquals("full", ((TextView) opened.findViewById(R.id.addevt_notevalue)).getText().toString());
		Calendar time = Calendar.getInstance();
		time.set(Calendar.HOUR_OF_DAY, 7);
		time.set(Calendar.MINUTE, 5);
		assertEquals(ConversionUtils.formatTime(time.getTime()), ((TextView) opened.findViewById(R.id.evt_time_edit)).getText().toString());

		// A summary link is expected on the tab already; its edit screen must hide the fields that
		// belong only to add-event links.
		longPress("Show summary for Work Lunch", 0);
		edit = next(m_main);
		assertEquals(View.GONE, edit.findViewById(R.id.addevt_quantityvalue).getVisibility());
		assertEquals(View.GONE, edit.findViewById(R.id.evt_time_enable).getVisibility());
		((EditText) edit.findViewById(R.id.description_edit)).setText("Lunch summary");
		shadowOf(edit).clickMenuItem(ModifyFavouriteFragment.MENU_MODIFY);
		// The new description replaces the old one instead of adding a second link.
		assertTrue(quickLinks().contains("Lunch summary"));
		assertFalse(quickLinks().contains("Show summary for Work Lunch"));
	}

	@Test
	public void deleteAQuickLink() throws Exception
	{
		List<String> before = quickLinks();
		// Choice 1 is Delete, which first shows a warning fragment that has to be confirmed.
		longPress("Add event for Petrol", 1);
		MaterialAlertFragment warning = fragment(m_main, MaterialAlertFragment.class);
		warning.getView().findViewById(R.id.ok).performClick();
		idleMainLooper();
		List<String> after = quickLinks();
		// Exactly one link is gone, and it is the one that was long-pressed.
		assertEquals(before.size() - 1, after.size());
		assertFalse(after.contains("Add event for Petrol"));
	}
}
