/*
 * Robolectric tests for the home-screen widgets: the category widget (MainWidgetProvider), the
 * quick-link widget (FavouriteWidgetProvider), their configure screens, the quick add handled by
 * WidgetService, the midnight refresh and the app's dynamic shortcuts. Each test places a widget
 * through the shadow AppWidgetManager, drives its configure activity and then reads the rendered
 * widget views. Taps fire the widget's PendingIntents, and the helpers build whichever activity or
 * service was started. Spinners and lists are filled by loaders, so helpers wait for content
 * before they select anything.
 */
package com.torrino.eworldtech.whendidi.widget;

import static com.torrino.eworldtech.whendidi.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torrino.eworldtech.whendidi.MainActivity;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.WhenDidIApplication;
import com.torrino.eworldtech.whendidi.alerts.ScheduledService;
import com.torrino.eworldtech.whendidi.data.Favourite;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.eventactivities.AddEventActivity;
import com.torrino.eworldtech.whendidi.favourites.FavouritesFragment;
import com.torrino.eworldtech.whendidi.storage.EventsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.FavouritesStorageUtils;
import com.torrino.eworldtech.whendidi.storage.TopicsStorageUtils;
import com.torrino.eworldtech.whendidi.summaryactivities.MainSummaryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetHost;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WidgetsJobTest
{
	/**
	 * The application under test. Tests reach the database through its adapter, not through the
	 * one freshInstall() returns.
	 */
	private WhenDidIApplication m_app;
	private AppWidgetManager m_widgets;
	/**
	 * The two categories set up by addFuelAndRun. Their stored events are behind the totals
	 * asserted below: 61 litres and a price of 92 for Fuel, 11 km for Run.
	 */
	private Topic m_fuel;
	private Topic m_run;
	private MainActivity m_main;

	/** A new install with two categories of two events each; then the app starts and the EULA is accepted. */
	@Before
	public void install() throws Exception
	{
		freshInstall();
		m_app = (WhenDidIApplication) RuntimeEnvironment.getApplication();
		m_widgets = AppWidgetManager.getInstance(m_app);
		Topic[] topics = addFuelAndRun();
		m_fuel = topics[0];
		m_run = topics[1];
		// The main activity is kept so the quick-link test can reach its FavouritesFragment.
		m_main = startApp().get();
	}

	private static void loaded(final Spinner spinner) throws Exception
	{
		// Loaders fill the adapter after the activity starts, so an empty or missing adapter only
		// means it is not ready yet.
		waitFor(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() > 0);
	}

	/** Selects the spinner row whose id is the given one, once the spinner's loader has filled it. */
	private static void select(Spinner spinner, long id) throws Exception
	{
		loaded(spinner);
		// If no row carries the id, the spinner keeps its current selection.
		for (int i = 0; i < spinner.getAdapter().getCount(); i++)
		{
			if (spinner.getAdapter().getItemId(i) == id)
			{
				spinner.setSelection(i);
			}
		}
		// Runs the pending main-thread work so the selection listener sees the change before the
		// screen is confirmed.
		idleMainLooper();
	}

	/** Places a category widget on the home screen; the intent starts its configuration. */
	private Intent categoryWidgetConfiguration()
	{
		// Creates a widget instance with the 4x1 layout. The returned id identifies it in every
		// later lookup.
		int widgetId = shadowOf(m_widgets).createWidget(MainWidgetProvider.class, R.layout.simplewidget_4_1);
		return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(m_app, WidgetConfigureActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
	}

	/** Places a category widget on the home screen and confirms its configuration. */
	private int placeCategoryWidget(Topic topic, boolean today, boolean week, boolean month, int lastEventDisplay, boolean transparent) throws Exception
	{
		Intent intent = categoryWidgetConfiguration();
		int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		// setup() takes the activity through create, start and resume, as a launcher-started
		// configure screen would be.
		Activity configure = Robolectric.buildActivity(WidgetConfigureActivity.class, intent).setup().get();
		select((Spinner) configure.findViewById(R.id.topicselection), topic.getId());
		((CheckBox) configure.findViewById(R.id.stats_today)).setChecked(today);
		((CheckBox) configure.findViewById(R.id.stats_week)).setChecked(week);
		((CheckBox) configure.findViewById(R.id.stats_month)).setChecked(month);
		((CheckBox) configure.findViewById(R.id.make_transparent)).setChecked(transparent);
		((Spinner) configure.findViewById(R.id.spinner_display_event_display)).setSelection(lastEventDisplay);
		// Menu item 1101 confirms the screen. The add and modify screens below use the same item.
		shadowOf(configure).clickMenuItem(1101);
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		assertTrue(configure.isFinishing());
		// The id comes from the configure intent, because the widget already exists before
		// configuration.
		return widgetId;
	}

	private View widget(int widgetId)
	{
		// Returns the view built from the RemoteViews the provider last pushed for this widget, so
		// it shows the latest update.
		return shadowOf(m_widgets).getViewFor(widgetId);
	}

	private String text(int widgetId, int viewId)
	{
		return ((TextView) widget(widgetId).findViewById(viewId)).getText().toString();
	}

	/** Taps a view of the widget and builds the activity that its PendingIntent starts. */
	private Activity tap(int widgetId, int viewId) throws Exception
	{
		widget(widgetId).findViewById(viewId).performClick();
		idleMainLooper();
		// A tap only queues the start intent. launch() builds the activity from that intent so the
		// test can inspect it.
		return launch(shadowOf(m_app).getNextStartedActivity());
	}

	/** Taps the category name of the widget and runs the quick add that it sends to WidgetService. */
	private void quickAdd(int widgetId)
	{
		widget(widgetId).findViewById(R.id.widget_topic).performClick();
		Intent intent;
		// Other services may have been started before this one, so queued start requests are
		// skipped until the WidgetService one.
		do
		{
			intent = shadowOf(m_app).getNextStartedService();
		}
		while (!WidgetService.class.getName().equals(intent.getComponent().getClassName()));
		// handleIntent() runs the service's work synchronously, and idling the looper then
		// delivers the toast and the widget redraw.
		Robolectric.buildIntentService(WidgetService.class, intent).create().handleIntent();
		idleMainLooper();
	}

	@Test
	public void configuredCategoryWidgetsShowTheLastEventAndPeriodTotals() throws Exception
	{
		int full = placeCategoryWidget(m_fuel, true, true, true, 0, true);
		assertEquals("Fuel", text(full, R.id.widget_topic));
		Date last = new Date(new EventsStorageUtils(m_app.getDBAdapter()).lastTopicEvent(m_fuel.getId()).getTimeMs());
		// Display mode 0 shows the last event's medium date, a newline and its time.
		assertEquals(m_app.getMediumDateFormat().format(last) + "\n" + m_app.getTimeFormat().format(last), text(full, R.id.lastupdate_date));
		assertEquals("31l " + NumberFormat.getCurrencyInstance().format(46.5), text(full, R.id.lastupdate_quantity_price));
		// Both Fuel events fall today, so the day, week and month totals match. The 61 litres are
		// 31 from the last event plus 30 from the other, and the price total of 92 is 46.5 plus
		// 45.5.
		assertEquals("D:61l W:61l M:61l", text(full, R.id.stats_quantity));
		String total = NumberFormat.getCurrencyInstance().format(92);
		assertEquals(" D:" + total + " W:" + total + " M:" + total, text(full, R.id.stats_price));
		// A transparent widget has a background alpha of 0.
		assertEquals(0, ((ColorDrawable) widget(full).findViewById(R.id.widget_layout).getBackground()).getAlpha());

		int brief = placeCategoryWidget(m_run, false, true, false, 1, false);
		assertEquals("Run", text(brief, R.id.widget_topic));
		// Display mode 1 shows the age of the last event in days instead of its date.
		assertEquals("0\ndays ago", text(brief, R.id.lastupdate_date));
		assertEquals("Week: 11km", text(brief, R.id.stats_quantity));
		// This widget hides the price statistics row entirely.
		assertEquals(View.GONE, widget(brief).findViewById(R.id.stats_price).getVisibility());
		assertTrue(((ColorDrawable) widget(brief).findViewById(R.id.widget_layout).getBackground()).getAlpha() > 0);
	}

	@Test
	public void categoryWidgetTapsAddAnEventQuickAddAndShowStatistics() throws Exception
	{
		int widgetId = placeCategoryWidget(m_fuel, true, false, false, 0, false);
		Activity add = tap(widgetId, R.id.press);
		assertEquals(AddWidgetEventActivity.class, add.getClass());
		((EditText) add.findViewById(R.id.addevt_quantityvalue)).setText("20");
		((EditText) add.findViewById(R.id.addevt_pricevalue)).setText("30");
		shadowOf(add).clickMenuItem(1101);
		idleMainLooper();
		// The 20 litres entered on the add screen take today's total from 61 to 81, and the widget
		// is redrawn once the screen saves.
		assertEquals("Today: 81l", text(widgetId, R.id.stats_quantity));

		int before = eventCount();
		quickAdd(widgetId);
		// Quick add stores exactly one event. It contributed 20 litres, taking today's total from
		// 81 to 101.
		assertEquals(before + 1, eventCount());
		assertEquals(m_app.getString(R.string.successfully_added_event), ShadowToast.getTextOfLatestToast());
		assertEquals("Today: 101l", text(widgetId, R.id.stats_quantity));

		Activity stats = tap(widgetId, R.id.showevent);
		assertEquals(WidgetShowStatsActivity.class, stats.getClass());
		Spinner topics = (Spinner) stats.findViewById(R.id.topicselector);
		loaded(topics);
		// The statistics screen opens with the tapped widget's category selected.
		assertEquals(m_fuel.getId(), topics.getSelectedItemId());
	}

	@Test
	public void quickAddIsRefusedPastTheLiteCap() throws Exception
	{
		int widgetId = placeCategoryWidget(m_run, true, false, false, 0, false);
		// The loop adds Fuel events until the total reaches the lite limit, and the widget is for
		// Run. So the cap is on all events, not on each category.
		while (eventCount() < WhenDidIApplication.MAX_LITE_EVENTS)
		{
			addEvent(m_fuel, 1, 1, System.currentTimeMillis(), null);
		}
		quickAdd(widgetId);
		// The count is unchanged at the cap, and a toast reports the refusal.
		assertEquals(WhenDidIApplication.MAX_LITE_EVENTS, eventCount());
		assertEquals("Exceeded the number of events for lite version.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void quickAddAddsNothingWhenSwitchedOffInTheSettings() throws Exception
	{
		// With the quick-add preference off, tapping the category name must store nothing. Today's
		// Run total stays at 11 km.
		setting("widgetquickadd", false);
		int widgetId = placeCategoryWidget(m_run, true, false, false, 0, false);
		int before = eventCount();
		quickAdd(widgetId);
		assertEquals(before, eventCount());
		assertEquals("Today: 11km", text(widgetId, R.id.stats_quantity));
	}

	/** Records the widget ids that a configure screen releases. */
	@Implements(AppWidgetHost.class)
	public static class ShadowReleasingHost extends ShadowAppWidgetHost
	{
		/**
		 * The list is static and survives between tests, so the test that uses it clears it first.
		 */
		static final List<Integer> s_released = new ArrayList<>();

		@Implementation
		protected void deleteAppWidgetId(int appWidgetId)
		{
			// Records the id instead of releasing it, so the test can see exactly which ids the
			// configure screen gave up.
			s_released.add(appWidgetId);
		}
	}

	@Test
	@Config(shadows = ShadowReleasingHost.class)
	public void aTurnedConfigureScreenKeepsItsWidgetAndUpReleasesIt() throws Exception
	{
		ShadowReleasingHost.s_released.clear();
		Intent intent = categoryWidgetConfiguration();
		int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		ActivityController<WidgetConfigureActivity> configure = Robolectric.buildActivity(WidgetConfigureActivity.class, intent).setup();
		// Recreating the activity, as a rotation does, must not release the widget id that is
		// still being configured.
		configure.recreate();
		assertEquals(new ArrayList<Integer>(), ShadowReleasingHost.s_released);

		// Pressing Up abandons configuration. After destroy, exactly this widget's id has been
		// released.
		shadowOf(configure.get()).clickMenuItem(android.R.id.home);
		configure.pause().stop().destroy();
		assertEquals(Arrays.asList(widgetId), ShadowReleasingHost.s_released);
	}

	/** The launcher reports the widget's new size; 315dp rounds to 320 and takes the wide layout. */
	private float eventWeightAfterResize(int widgetId, int minWidth)
	{
		Bundle options = new Bundle();
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth);
		m_widgets.updateAppWidgetOptions(widgetId, options);
		// Sends the same broadcast a launcher sends after a resize, so the provider redraws with
		// the new minimum width.
		m_app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setClass(m_app, MainWidgetProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
		idleMainLooper();
		assertEquals("Run", text(widgetId, R.id.widget_topic));
		// The weight of the show-event area tells the two layouts apart: 2 in the wide layout and
		// 1 in the narrow one.
		return ((LinearLayout.LayoutParams) widget(widgetId).findViewById(R.id.showevent).getLayoutParams()).weight;
	}

	@Test
	public void resizedCategoryWidgetTakesTheWideLayoutFrom320dp() throws Exception
	{
		int widgetId = placeCategoryWidget(m_run, true, false, false, 0, false);
		// 315dp already takes the wide layout, and 314dp still takes the narrow one.
		assertEquals(2f, eventWeightAfterResize(widgetId, 315), 0f);
		assertEquals(1f, eventWeightAfterResize(widgetId, 314), 0f);
	}

	@Test
	public void categoryWidgetOpensTheEventsListWhenSetAndAnEventIsModifiedThere() throws Exception
	{
		// With this preference on, the show-event area opens the event list instead of the
		// statistics screen.
		setting("widgetshoweventslist", true);
		int widgetId = placeCategoryWidget(m_run, true, false, false, 0, false);
		Activity list = tap(widgetId, R.id.showevent);
		assertEquals(WidgetManageEventsActivity.class, list.getClass());
		Spinner topics = (Spinner) list.findViewById(R.id.topicselector);
		loaded(topics);
		assertEquals(m_run.getId(), topics.getSelectedItemId());
		final ListView events = (ListView) list.findViewById(R.id.eventslist);
		// The list loads asynchronously and is ready once it shows Run's 2 events.
		waitFor(() -> events.getAdapter() != null && events.getAdapter().getCount() == 2);
		// Long-pressing the first row opens its context menu, where Edit leads to the modify
		// screen.
		events.getOnItemLongClickListener().onItemLongClick(events, null, 0, events.getAdapter().getItemId(0));
		idleMainLooper();
		clickMenu(list, "Edit");
		Activity modify = follow(list, ModifyWidgetEventActivity.class);
		((EditText) modify.findViewById(R.id.addevt_quantityvalue)).setText("9");
		shadowOf(modify).clickMenuItem(1101);
		idleMainLooper();
		// The total falls from 11 to 14 after setting the first row to 9 km, so that row held 6
		// km: 11 − 6 + 9 = 14.
		assertEquals("Today: 14km", text(widgetId, R.id.stats_quantity));
	}

	@Test
	public void categoryWidgetsUpdateAtMidnight() throws Exception
	{
		int widgetId = placeCategoryWidget(m_run, true, false, false, 0, false);
		// Storing directly does not redraw the widget, so it still shows 11 km until the midnight
		// job runs.
		addEvent(m_run, 4, 0, System.currentTimeMillis(), null);
		assertEquals("Today: 11km", text(widgetId, R.id.stats_quantity));
		Intent midnight = new Intent(m_app, ScheduledService.class).putExtra("alarm-type", ScheduledService.MIDNIGHT_JOBS_ALARM);
		Robolectric.buildIntentService(ScheduledService.class, midnight).create().handleIntent();
		idleMainLooper();
		// The midnight job redraws category widgets, and the extra 4 km now shows: 11 + 4 = 15.
		assertEquals("Today: 15km", text(widgetId, R.id.stats_quantity));
	}

	private long favouriteId(String description)
	{
		for (Favourite favourite : new FavouritesStorageUtils(m_app.getDBAdapter()).fetchAllFavouritesList())
		{
			if (favourite.getDescription().equals(description))
			{
				return favourite.getId();
			}
		}
		// Returns -1 when no quick link has that description.
		return -1;
	}

	/** Places a quick-link widget on the home screen and starts its configuration. */
	private Activity configureQuickLinkWidget()
	{
		int widgetId = shadowOf(m_widgets).createWidget(FavouriteWidgetProvider.class, R.layout.favourite_widget_2_1);
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(m_app, FavouriteWidgetConfigureActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		Activity configure = Robolectric.buildActivity(FavouriteWidgetConfigureActivity.class, intent).setup().get();
		// Lets the configure screen's loader or its no-quick-links warning finish before the
		// caller looks at the screen.
		idleMainLooper();
		return configure;
	}

	private int placeQuickLinkWidget(String description, String title, boolean transparent) throws Exception
	{
		Activity configure = configureQuickLinkWidget();
		select((Spinner) configure.findViewById(R.id.favouritesselection), favouriteId(description));
		((EditText) configure.findViewById(R.id.title)).setText(title);
		((CheckBox) configure.findViewById(R.id.make_transparent)).setChecked(transparent);
		shadowOf(configure).clickMenuItem(1101);
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		// The id is read from the result intent, which confirms the screen reported the widget it
		// configured.
		return shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
	}

	@Test
	public void quickLinkWidgetShowsItsTitleAndOpensTheLink() throws Exception
	{
		int summary = placeQuickLinkWidget("Show summary for Work Lunch", "Lunch", true);
		assertEquals("Lunch", text(summary, R.id.title));
		assertEquals(0, ((ColorDrawable) widget(summary).findViewById(R.id.fav_widget_layout).getBackground()).getAlpha());
		Activity opened = tap(summary, R.id.press);
		assertEquals(MainSummaryActivity.class, opened.getClass());
		Spinner topics = (Spinner) opened.findViewById(R.id.topicselector);
		loaded(topics);
		// The summary screen opens preselected on the category that the quick link points to.
		assertEquals(favouriteTopic("Show summary for Work Lunch"), topics.getSelectedItemId());

		int add = placeQuickLinkWidget("Add event for Petrol", "", false);
		// With an empty title, the widget shows the quick link's description instead.
		assertEquals("Add event for Petrol", text(add, R.id.title));
		assertEquals(AddEventActivity.class, tap(add, R.id.title).getClass());
	}

	@Test
	public void quickLinkWidgetShowsADeletedLinkAsDeleted() throws Exception
	{
		int widgetId = placeQuickLinkWidget("Add event for Petrol", "Petrol", false);
		ListView list = fragment(m_main, FavouritesFragment.class).getListView();
		// Long-presses the row of the quick link this widget uses, in the main screen's quick-link
		// list.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			if (((Favourite) list.getAdapter().getItem(i)).getDescription().equals("Add event for Petrol"))
			{
				list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
			}
		}
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		idleMainLooper();
		((DialogFragment) m_main.getSupportFragmentManager().findFragmentByTag("warning")).getView().findViewById(R.id.ok).performClick();
		idleMainLooper();
		assertEquals("Quick Link Deleted", text(widgetId, R.id.title));
		// The widget now shows a deleted label, and a tap falls back to opening the main activity.
		assertEquals(MainActivity.class, tap(widgetId, R.id.press).getClass());
	}

	@Test
	public void quickLinkWidgetConfigurationWithoutQuickLinksSaysSoAndCancels() throws Exception
	{
		FavouritesStorageUtils favourites = new FavouritesStorageUtils(m_app.getDBAdapter());
		for (Favourite favourite : favourites.fetchAllFavouritesList())
		{
			// With every quick link removed, the configure screen has nothing to offer.
			favourites.delete(favourite);
		}
		Activity configure = configureQuickLinkWidget();
		DialogFragment warning = (DialogFragment) ((FragmentActivity) configure).getSupportFragmentManager().findFragmentByTag("Fav.Widget.Warning");
		assertEquals("No quick links found", ((TextView) warning.getView().findViewById(R.id.title)).getText().toString());
		warning.getView().findViewById(R.id.ok).performClick();
		// OK on the warning closes the screen with RESULT_CANCELED, so the widget is not kept.
		assertTrue(configure.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(configure).getResultCode());
	}

	private long favouriteTopic(String description)
	{
		return new FavouritesStorageUtils(m_app.getDBAdapter()).fetchById(favouriteId(description)).getTopicId();
	}

	/** The app's dynamic shortcuts, by id, which is the category id. */
	private Map<String, ShortcutInfo> shortcuts()
	{
		Map<String, ShortcutInfo> shortcuts = new HashMap<String, ShortcutInfo>();
		for (ShortcutInfo shortcut : m_app.getSystemService(ShortcutManager.class).getDynamicShortcuts())
		{
			shortcuts.put(shortcut.getId(), shortcut);
		}
		return shortcuts;
	}

	@Test
	public void appShortcutsAddEventsToTheThreeMostRecentCategories() throws Exception
	{
		long lunch = favouriteTopic("Show summary for Work Lunch");
		// After setup, the three shortcuts are Fuel, Run and the Work Lunch category.
		assertEquals(new HashSet<String>(Arrays.asList("" + m_fuel.getId(), "" + m_run.getId(), "" + lunch)), shortcuts().keySet());

		long petrol = favouriteTopic("Add event for Petrol");
		// A quick add on Petrol makes it recent. Petrol takes a shortcut and Work Lunch drops out,
		// so there are still three.
		quickAdd(placeCategoryWidget(new TopicsStorageUtils(m_app.getDBAdapter()).fetchTopicById(petrol), true, false, false, 0, false));
		assertEquals(new HashSet<String>(Arrays.asList("" + petrol, "" + m_fuel.getId(), "" + m_run.getId())), shortcuts().keySet());
		ShortcutInfo shortcut = shortcuts().get("" + petrol);
		assertEquals("Petrol", shortcut.getShortLabel().toString());
		// The shortcut's intent opens the add-event screen with Petrol already chosen.
		Activity add = Robolectric.buildActivity(AddWidgetEventActivity.class, shortcut.getIntent()).setup().get();
		assertEquals("Petrol", ((TextView) add.findViewById(R.id.addevt_topiclabel)).getText().toString());
	}
}
