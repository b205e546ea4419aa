/*
 * Tests category management on the home screen's Categories tab and on the separate Categories
 * screen reached from the More tab: listing, adding, editing and archiving, deleting after a
 * confirm dialog, sort orders, search, row buttons and the floating add button. Calls must run in
 * order. startOnCategoriesTab installs fresh, starts the home screen and sets m_home and m_main,
 * then openCategoriesScreen sets m_screen, which openAdd, deleteDialog and sort rely on. Rows are
 * found by their name column, so each helper takes a category name rather than a position.
 */
package com.torrino.eworldtech.whendidi.topicsactivities;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import com.torrino.eworldtech.whendidi.AppTestSupport;
import com.torrino.eworldtech.whendidi.MainActivity;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.chart.MainChartActivity;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.data.TopicType;
import com.torrino.eworldtech.whendidi.eventactivities.AddEventActivity;
import com.torrino.eworldtech.whendidi.eventactivities.MainEventsActivity;
import com.torrino.eworldtech.whendidi.statsactivities.MainStatsActivity;
import com.torrino.eworldtech.whendidi.storage.AppDataStorageUtils;
import com.torrino.eworldtech.whendidi.storage.EventsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.FavouritesStorageUtils;

import androidx.test.platform.app.InstrumentationRegistry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static com.torrino.eworldtech.whendidi.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class CategoriesJobTest
{
	/**
	 * The categories a fresh install holds, in alphabetical order. This is also the list under the
	 * first sort order and on the home tab.
	 */
	private static final List<String> SAMPLES = Arrays.asList("Cross Trainer", "Cycle", "Haircut", "Petrol", "Work Lunch");

	/**
	 * A controller for the home screen, so backToHome can pause and resume it.
	 */
	private ActivityController<MainActivity> m_home;
	private MainActivity m_main;
	private MainTopicsActivity m_screen;

	/**
	 * Each test calls this first: it resets the data and selects the home Categories tab.
	 */
	private MainScreenTopicsFragment startOnCategoriesTab() throws Exception
	{
		freshInstall();
		m_home = startApp();
		m_main = m_home.get();
		tab(m_main, "Categories");
		return fragment(m_main, MainScreenTopicsFragment.class);
	}

	private TopicsFragment openCategoriesScreen()
	{
		tapMore(m_main, "Categories");
		m_screen = follow(m_main, MainTopicsActivity.class);
		// The category list lives in a fragment declared in the screen's layout, so it is found by
		// id rather than by tag.
		return (TopicsFragment) m_screen.getSupportFragmentManager().findFragmentById(R.id.topics_fragment);
	}

	private void backToHome()
	{
		// Pausing and resuming makes the home tab reload, so it shows edits made on the Categories
		// screen, such as an archived category dropping out.
		m_home.pause().resume();
		idleMainLooper();
	}

	private static List<String> rows(ListView lv)
	{
		return column(lv, R.id.topics_row_name);
	}

	private static View row(ListView lv, String name)
	{
		// The name must be in the list. indexOf gives -1 otherwise.
		return AppTestSupport.row(lv, rows(lv).indexOf(name));
	}

	private static void longPress(ListView lv, String name)
	{
		AppTestSupport.longPress(lv, rows(lv).indexOf(name));
	}

	private AddTopicActivity openAdd() throws Exception
	{
		clickMenu(m_screen, "Add");
		AddTopicActivity add = follow(m_screen, AddTopicActivity.class);
		// The measurement spinner's cursor loader queries on a background thread.
		waitFor(() -> add.getMeasurementSpinner().getCount() > 0);
		return add;
	}

	private void sort(Activity activity, TopicsSortOrder order)
	{
		clickMenu(activity, "Sort");
		// The sort dialog lists orders in getOrderedList order, so an order's index there is the
		// item to click.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(TopicsSortOrder.getOrderedList().indexOf(order));
		idleMainLooper();
	}

	@Test
	public void listsCategoriesOnHomeTabAndCategoriesScreen() throws Exception
	{
		MainScreenTopicsFragment tab = startOnCategoriesTab();
		assertEquals(SAMPLES, rows(tab.getListView()));
		assertEquals("No Events", text(row(tab.getListView(), "Haircut"), R.id.last_event_row1));
		assertEquals("days ago", text(row(tab.getListView(), "Petrol"), R.id.days_ago_label));

		TopicsFragment list = openCategoriesScreen();
		assertEquals(SAMPLES, rows(list.getListView()));
		assertEquals("Petrol amount", text(row(list.getListView(), "Petrol"), R.id.topics_row_description));
	}

	@Test
	public void addsCategoryAndRefusesEmptyName() throws Exception
	{
		startOnCategoriesTab();
		TopicsFragment list = openCategoriesScreen();
		AddTopicActivity add = openAdd();
		clickMenu(add, "Confirm");
		// An empty name shows a toast and keeps the add screen open.
		assertEquals("The name cannot be empty.", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());

		// The trailing space is trimmed, which is why the list below shows "Swim".
		type(add, R.id.topicname, "Swim ");
		type(add, R.id.topicdescription, "Lengths swum");
		((Spinner) add.findViewById(R.id.topicstype)).setSelection(TopicType.PRICE_AND_QUANTITY.getDbValue());
		Spinner measurements = (Spinner) add.findViewById(R.id.measurementspinner);
		// Index 3 stands for any measurement. Its row id is read after idling and must match the
		// id stored with the category.
		measurements.setSelection(3);
		idleMainLooper();
		long measurementId = measurements.getSelectedItemId();
		clickMenu(add, "Confirm");
		returnTo(m_screen, add);

		// The new category appears in the open list in alphabetical place, without reopening the
		// screen.
		assertEquals(Arrays.asList("Cross Trainer", "Cycle", "Haircut", "Petrol", "Swim", "Work Lunch"), rows(list.getListView()));
		Topic swim = topic("Swim");
		assertEquals("Lengths swum", swim.getDescription());
		assertEquals(TopicType.PRICE_AND_QUANTITY, swim.getTopicType());
		assertEquals(measurementId, swim.getMeasurementId());
	}

	@Test
	public void priceCategoryHidesAndStoresNoMeasurement() throws Exception
	{
		startOnCategoriesTab();
		openCategoriesScreen();
		AddTopicActivity add = openAdd();
		Spinner measurements = (Spinner) add.findViewById(R.id.measurementspinner);
		// The measurement spinner is hidden for the default type and stays hidden for a price-only
		// type.
		assertEquals(View.GONE, measurements.getVisibility());

		((Spinner) add.findViewById(R.id.topicstype)).setSelection(TopicType.PRICE.getDbValue());
		idleMainLooper();
		assertEquals(View.GONE, measurements.getVisibility());
		assertEquals(add.getString(R.string.topic_price_help), text(add.getWindow().getDecorView(), R.id.topic_type_help));
		type(add, R.id.topicname, "Coffee");
		clickMenu(add, "Confirm");

		Topic coffee = topic("Coffee");
		assertEquals(TopicType.PRICE, coffee.getTopicType());
		// A price-only category stores -1 as its measurement id.
		assertEquals(-1L, coffee.getMeasurementId());
	}

	@Test
	public void editsAndArchivesCategory() throws Exception
	{
		MainScreenTopicsFragment tab = startOnCategoriesTab();
		TopicsFragment list = openCategoriesScreen();
		longPress(list.getListView(), "Work Lunch");
		clickMenu(m_screen, "Edit");
		ModifyTopicActivity modify = follow(m_screen, ModifyTopicActivity.class);
		// The edit screen starts filled with the category's current name.
		assertEquals("Work Lunch", text(modify.getWindow().getDecorView(), R.id.topicname));

		type(modify, R.id.topicname, "Office Lunch");
		type(modify, R.id.topicdescription, "Lunch at the office");
		((SwitchCompat) modify.findViewById(R.id.switch_topic_archive)).setChecked(true);
		assertEquals("No longer displayed", text(modify.getWindow().getDecorView(), R.id.archive_topic_label));
		// Leaving the screen and coming back keeps the edits
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(modify);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(modify);
		clickMenu(modify, "Confirm");
		returnTo(m_screen, modify);

		View row = row(list.getListView(), "Office Lunch");
		assertEquals("Lunch at the office", text(row, R.id.topics_row_description));
		// The Categories screen keeps listing an archived category and marks it, while the home
		// tab drops it after backToHome.
		assertEquals(View.VISIBLE, row.findViewById(R.id.topics_row_archived).getVisibility());
		Topic lunch = topic("Office Lunch");
		assertTrue(lunch.isArchived());
		// Renaming also updates the category's quick link text to the new name.
		assertEquals("Add event for Office Lunch", new FavouritesStorageUtils(db()).fetchAllFavouritesByTopic(lunch.getId()).get(0).getDescription());

		backToHome();
		assertEquals(Arrays.asList("Cross Trainer", "Cycle", "Haircut", "Petrol"), rows(tab.getListView()));
	}

	@Test
	public void blankNameOnEditKeepsTheOldName() throws Exception
	{
		startOnCategoriesTab();
		TopicsFragment list = openCategoriesScreen();
		longPress(list.getListView(), "Haircut");
		clickMenu(m_screen, "Edit");
		ModifyTopicActivity modify = follow(m_screen, ModifyTopicActivity.class);
		// A name of only spaces does not replace the old one, so the list matches SAMPLES.
		type(modify, R.id.topicname, "  ");
		clickMenu(modify, "Confirm");
		returnTo(m_screen, modify);

		assertEquals(SAMPLES, rows(list.getListView()));
	}

	private DialogFragment deleteDialog(TopicsFragment list, String name)
	{
		longPress(list.getListView(), name);
		clickMenu(m_screen, "Delete");
		// The confirm dialog is a fragment added under the "warning" tag.
		return (DialogFragment) m_screen.getSupportFragmentManager().findFragmentByTag("warning");
	}

	@Test
	public void deletesCategoryWithItsEventsAndQuickLinksAfterConfirming() throws Exception
	{
		startOnCategoriesTab();
		// One event is added here, yet the message counts 2, so the count covers every event the
		// category holds, not just this one.
		addEventsDaysAgo("Work Lunch", 1);
		long lunchId = topic("Work Lunch").getId();
		TopicsFragment list = openCategoriesScreen();

		DialogFragment confirm = deleteDialog(list, "Work Lunch");
		String message = text(confirm.getView(), R.id.message);
		assertEquals("Delete the category \"Work Lunch\"? This will also delete:\n2 event(s)\n2 quick link(s)", message);
		// Cancel leaves the category in place.
		confirm.getView().findViewById(R.id.cancel).performClick();
		idleMainLooper();
		assertEquals(SAMPLES, rows(list.getListView()));

		deleteDialog(list, "Work Lunch").getView().findViewById(R.id.ok).performClick();
		idleMainLooper();
		assertEquals("Deleted the category \"Work Lunch\".", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Cross Trainer", "Cycle", "Haircut", "Petrol"), rows(list.getListView()));
		// Deleting also removes the category's events and quick links from the database.
		assertEquals(0, new EventsStorageUtils(db()).fetchAllEventsByTopic(lunchId).size());
		assertEquals(0, new FavouritesStorageUtils(db()).fetchAllFavouritesByTopic(lunchId).size());

		// When nothing else would go with the category, the message is the bare question, as for
		// Cycle here.
		assertEquals("Delete the category \"Cycle\"?", text(deleteDialog(list, "Cycle").getView(), R.id.message));
	}

	@Test
	public void eachSortOrderIsKeptInAppData() throws Exception
	{
		startOnCategoriesTab();
		addEventsDaysAgo("Work Lunch", 30);
		addEventsDaysAgo("Petrol", 2, 3);
		// Events added here: Work Lunch 1, Petrol 2, Cycle 5 and Haircut 4, at different day
		// offsets so orders by count and by date differ.
		addEventsDaysAgo("Cycle", 4, 5, 6, 7, 8);
		addEventsDaysAgo("Haircut", 10, 11, 12, 13);
		TopicsFragment list = openCategoriesScreen();
		List<List<String>> expected = Arrays.asList(
				SAMPLES,
				Arrays.asList("Work Lunch", "Petrol", "Haircut", "Cycle", "Cross Trainer"),
				Arrays.asList("Cross Trainer", "Work Lunch", "Petrol", "Cycle", "Haircut"),
				Arrays.asList("Haircut", "Cycle", "Petrol", "Work Lunch", "Cross Trainer"),
				Arrays.asList("Cross Trainer", "Work Lunch", "Petrol", "Haircut", "Cycle"),
				Arrays.asList("Cycle", "Haircut", "Petrol", "Work Lunch", "Cross Trainer"));
		// The loop runs from the last order back to the first, so each pick changes the current
		// order. Each one is checked against the list and the int stored under "TopicsSortOrder".
		for (int i = expected.size() - 1; i >= 0; i--)
		{
			TopicsSortOrder order = TopicsSortOrder.getOrderedList().get(i);
			sort(m_screen, order);
			assertEquals(order.getDisplayText(), expected.get(i), rows(list.getListView()));
			assertEquals(order.getDbValue(), new AppDataStorageUtils(db()).getIntValue("TopicsSortOrder"));
		}

		sort(m_screen, TopicsSortOrder.EVENTS_ASCENDING);
		// A newly built screen reads the order back from app data. EVENTS_ASCENDING gives the same
		// list as index 4, so that is its place in getOrderedList.
		m_screen = Robolectric.buildActivity(MainTopicsActivity.class).setup().get();
		list = (TopicsFragment) m_screen.getSupportFragmentManager().findFragmentById(R.id.topics_fragment);
		assertEquals(expected.get(4), rows(list.getListView()));
	}

	@Test
	public void sortingTheHomeTabByEventsShowsTheCountColumn() throws Exception
	{
		MainScreenTopicsFragment tab = startOnCategoriesTab();
		View row = row(tab.getListView(), "Petrol");
		assertEquals(View.VISIBLE, row.findViewById(R.id.days_ago_layout).getVisibility());
		// By default a home row shows days since the last event and hides the total events column.
		assertEquals(View.GONE, row.findViewById(R.id.total_events_layout).getVisibility());

		// Sorting by event count swaps the two columns on the home tab's rows.
		sort(m_main, TopicsSortOrder.EVENTS_DESCENDING);
		row = row(tab.getListView(), "Petrol");
		assertEquals(View.GONE, row.findViewById(R.id.days_ago_layout).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.total_events_layout).getVisibility());
	}

	private void search(TopicsFragment list, String pattern)
	{
		clickMenu(list.getActivity(), "Search");
		idleMainLooper();
		// The search dialog is a fragment added under the "dialog" tag.
		DialogFragment dialog = (DialogFragment) list.getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
		type(dialog.getView(), R.id.search_edit, pattern);
		dialog.getView().findViewById(R.id.search).performClick();
		idleMainLooper();
	}

	@Test
	public void searchMatchesNameOrDescription() throws Exception
	{
		MainScreenTopicsFragment tab = startOnCategoriesTab();
		search(tab, "work");
		// "work" matches Work Lunch by name regardless of case, and Cycle only through its
		// description.
		assertEquals(Arrays.asList("Cycle", "Work Lunch"), rows(tab.getListView()));
		View bar = tab.getView().findViewById(R.id.bottom_bar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("Filtered by 'work'", text(bar, R.id.search_text));

		// A pattern of only spaces clears the filter and hides the bar.
		search(tab, " ");
		assertEquals(SAMPLES, rows(tab.getListView()));
		assertEquals(View.GONE, bar.getVisibility());

		TopicsFragment list = openCategoriesScreen();
		search(list, "lunch");
		assertEquals(Arrays.asList("Work Lunch"), rows(list.getListView()));
	}

	@Test
	public void searchPatternWithQuoteStaysInsideTheSql() throws Exception
	{
		startOnCategoriesTab();
		addTopic("Mum's visit", TopicType.COUNTER, null);
		TopicsFragment list = openCategoriesScreen();

		// The pattern holds a single quote. The one match is the name containing "'s v", and the
		// query still runs.
		search(list, "'s v");
		assertEquals(Arrays.asList("Mum's visit"), rows(list.getListView()));
	}

	@Test
	public void homeRowButtonsOpenTheCategoryScreens() throws Exception
	{
		MainScreenTopicsFragment tab = startOnCategoriesTab();
		long petrolId = topic("Petrol").getId();
		View row = row(tab.getListView(), "Petrol");
		ViewGroup buttons = (ViewGroup) row.findViewById(R.id.eventsButton).getParent();
		// A home row carries exactly 4 buttons. Each one starts its screen with the category id in
		// the "topicid" extra, and getNextStartedActivity takes each intent off the queue in turn.
		assertEquals(4, buttons.getChildCount());

		int[] ids = {R.id.eventsButton, R.id.statsButton, R.id.chartsButton, R.id.add};
		Class<?>[] screens = {MainEventsActivity.class, MainStatsActivity.class, MainChartActivity.class, AddEventActivity.class};
		for (int i = 0; i < ids.length; i++)
		{
			row.findViewById(ids[i]).performClick();
			Intent next = shadowOf(m_main).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertEquals(petrolId, next.getLongExtra("topicid", -1));
		}
	}

	@Test
	public void longPressOnHomeTabOpensTheManageBar() throws Exception
	{
		MainScreenTopicsFragment tab = startOnCategoriesTab();
		longPress(tab.getListView(), "Cycle");
		// A long press brings up the manage menu, whose View item opens the category's events.
		clickMenu(m_main, "View");
		Intent next = shadowOf(m_main).getNextStartedActivity();
		assertEquals(MainEventsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(topic("Cycle").getId(), next.getLongExtra("topicid", -1));
	}

	@Test
	public void floatingAddButtonFollowsTheSetting() throws Exception
	{
		startOnCategoriesTab();
		TopicsFragment list = openCategoriesScreen();
		list.getView().findViewById(R.id.fab).performClick();
		assertEquals(AddTopicActivity.class.getName(), shadowOf(m_screen).getNextStartedActivity().getComponent().getClassName());

		// The setting is changed after the first screen was created, so a newly built screen is
		// the one checked for the hidden button.
		setting("floatingbuttons", false);
		m_screen = Robolectric.buildActivity(MainTopicsActivity.class).setup().get();
		list = (TopicsFragment) m_screen.getSupportFragmentManager().findFragmentById(R.id.topics_fragment);
		assertEquals(View.GONE, list.getView().findViewById(R.id.fab).getVisibility());
	}
}
