/*
 * Robolectric tests for the cross-category events screen, its five filter dialogs and quick links,
 * the home screen's Recent tab, and the SQL that FilteredEventsBuilder produces. fuelCardEvents()
 * adds seven events on top of freshInstall(). One is a Petrol event today; six are Fuel card
 * events from 1 to 20 days back with distinct notes, so each filter step can be read off the
 * sorted notes. Screens are driven through EventsJobTest's static helpers. Each filter takes
 * effect when its dialog is cancelled, as close() does.
 */
package com.torrino.eworldtech.whendidi.eventactivities;

import static com.torrino.eworldtech.whendidi.AppTestSupport.*;
import static com.torrino.eworldtech.whendidi.eventactivities.EventsJobTest.*;
import static com.torrino.eworldtech.whendidi.eventactivities.EventsJobTest.follow;
import static com.torrino.eworldtech.whendidi.eventactivities.EventsJobTest.startApp;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torrino.eworldtech.whendidi.MainActivity;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.WhenDidIApplication;
import com.torrino.eworldtech.whendidi.data.EventsFilter;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.data.TopicType;
import com.torrino.eworldtech.whendidi.storage.EventsStorageUtils;
import com.torrino.eworldtech.whendidi.utils.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Events across categories (More > Events and the drawer) with their five filters, and the home
 * screen's Recent tab.
 */
@RunWith(RobolectricTestRunner.class)
public class FilteredEventsJobTest
{
	private static final long DAY = DateUtils.MS_IN_DAY;

	/**
	 * Set once before each test, so the added events and the date checks share one reference time.
	 */
	private long m_now;

	@Before
	public void fuelCardEvents() throws Exception
	{
		freshInstall();
		m_now = System.currentTimeMillis();
		Topic card = addTopic("Fuel card", TopicType.PRICE_AND_QUANTITY, "litres");
		addEvent(topic("Petrol"), 40, 0, m_now, "motorway petrol");
		addEvent(card, 30, 45, m_now - 3 * DAY, "motorway 30");
		addEvent(card, 20, 30, m_now - 20 * DAY, "motorway 20");
		addEvent(card, 35, 60, m_now - 2 * DAY, "motorway 35");
		// Three events sit one day back: 10l/$15, 32l/$90 and 28l/$40. Only "town 28" lacks
		// "motorway", so the note filter separates it out.
		addEvent(card, 10, 15, m_now - DAY, "motorway 10");
		addEvent(card, 32, 90, m_now - DAY, "motorway 32");
		addEvent(card, 28, 40, m_now - DAY, "town 28");
	}

	private static FilteredEventsActivity openFromMoreTab(MainActivity main)
	{
		tapMore(main, "Events");
		return follow(main, FilteredEventsActivity.class);
	}

	private static ListView list(Activity screen)
	{
		// Unlike EventsJobTest's list(), this looks up the standard android.R.id.list.
		return (ListView) screen.findViewById(android.R.id.list);
	}

	private static List<String> notes(ListView list)
	{
		List<String> notes = column(list, R.id.eventrow_note);
		// Sorting makes the assertions independent of the list's date order.
		Collections.sort(notes);
		return notes;
	}

	/** Opens a filter from the bottom bar and returns its view. */
	private static View filter(FilteredEventsActivity screen, int buttonId)
	{
		screen.findViewById(buttonId).performClick();
		return dialog(screen, "filter");
	}

	/** Closes the open filter as the back key does; the filter reports when it pauses. */
	private static void close(FilteredEventsActivity screen)
	{
		((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("filter")).getDialog().cancel();
		settle();
	}

	private static void pick(Spinner spinner, int textId, String text)
	{
		for (int i = 0; i < spinner.getAdapter().getCount(); i++)
		{
			// Compares each position's inflated view text. There is no break, so the last match
			// wins; with no match, the selection stays unchanged.
			if (((TextView) spinner.getAdapter().getView(i, null, spinner).findViewById(textId)).getText().toString().equals(text))
			{
				spinner.setSelection(i);
			}
		}
		// Lets the selection listener and any reload run before the caller continues.
		settle();
	}

	private static void filterFuelCardAndMotorway(FilteredEventsActivity screen)
	{
		View topics = filter(screen, R.id.topicsButton);
		ListView rows = (ListView) topics.findViewById(R.id.topicslist);
		// Topic rows read "name-id", so the Fuel card row is found by its name joined to its id.
		// Its checkbox is then ticked.
		row(rows, column(rows, R.id.topic).indexOf("Fuel card-" + topic("Fuel card").getId())).findViewById(R.id.checkBox).performClick();
		close(screen);
		View note = filter(screen, R.id.noteButton);
		note.findViewById(R.id.note_edit).performClick();
		type(note, R.id.note_edit, "motorway");
		close(screen);
	}

	@Test
	public void eachFilterNarrowsTheList()
	{
		FilteredEventsActivity screen = openFromMoreTab(startApp());
		// Nine rows appear: the seven added in fuelCardEvents() plus those from freshInstall().
		assertEquals(9, list(screen).getAdapter().getCount());

		filterFuelCardAndMotorway(screen);
		// The topic and note filters together leave the five motorway Fuel card events. "town 28"
		// and the Petrol event are gone.
		assertEquals(asList("motorway 10", "motorway 20", "motorway 30", "motorway 32", "motorway 35"), notes(list(screen)));

		View dates = filter(screen, R.id.dateButton);
		// The week preset drops "motorway 20", which is 20 days back.
		dates.findViewById(R.id.weekButton).performClick();
		close(screen);
		assertEquals(asList("motorway 10", "motorway 30", "motorway 32", "motorway 35"), notes(list(screen)));

		View quantity = filter(screen, R.id.quantityButton);
		// The measurement is chosen before the minimum of 25 litres, which drops "motorway 10".
		pick((Spinner) quantity.findViewById(R.id.measurementspinner), R.id.measurementname, "litres (l)");
		quantity.findViewById(R.id.minQuantityText).performClick();
		type(quantity, R.id.minQuantityText, "25");
		close(screen);
		assertEquals(asList("motorway 30", "motorway 32", "motorway 35"), notes(list(screen)));

		View price = filter(screen, R.id.priceButton);
		price.findViewById(R.id.maxPriceText).performClick();
		// A maximum price of 70 drops "motorway 32" at $90.
		type(price, R.id.maxPriceText, "70");
		close(screen);
		assertEquals(asList("motorway 30", "motorway 35"), notes(list(screen)));

		// Clearing the note turns its filter off again.
		View note = filter(screen, R.id.noteButton);
		// A single space counts as clearing the note. "town 28" (28l, $40, one day back) passes
		// every remaining filter and returns.
		type(note, R.id.note_edit, " ");
		close(screen);
		assertEquals(asList("motorway 30", "motorway 35", "town 28"), notes(list(screen)));
	}

	@Test
	public void addThroughTheAddDialogOrTheAddScreen()
	{
		setting("floatingbuttons", false);
		FilteredEventsActivity screen = openFromMoreTab(startApp());
		filterFuelCardAndMotorway(screen);
		// With floating buttons off, menu id 100 opens the add dialog tagged "add".
		screen.onOptionsItemSelected(new RoboMenuItem(100));
		View add = dialog(screen, "add");
		// The category spinner offers only the one topic that the topics filter selected.
		assertEquals(1, ((Spinner) add.findViewById(R.id.addevt_topicslist)).getAdapter().getCount());
		type(add, R.id.addevt_pricevalue, "50");
		type(add, R.id.addevt_quantityvalue, "");
		type(add, R.id.addevt_notevalue, "motorway dialog");
		add.findViewById(R.id.add).performClick();
		// The empty quantity is refused and the dialog stays open for a second try.
		assertEquals("No value entered for the quantity.", ShadowToast.getTextOfLatestToast());
		type(add, R.id.addevt_quantityvalue, "33");
		add.findViewById(R.id.add).performClick();
		settle();
		assertEquals("Event added.", ShadowToast.getTextOfLatestToast());
		// After a successful add, the dialog fragment is removed.
		assertNull(screen.getSupportFragmentManager().findFragmentByTag("add"));
		assertTrue(notes(list(screen)).contains("motorway dialog"));

		// With floating buttons, the button opens the add screen, which offers every category.
		setting("floatingbuttons", true);
		screen = openFromMoreTab(startApp());
		screen.findViewById(R.id.fab).performClick();
		AddFilteredEventActivity form = follow(screen, AddFilteredEventActivity.class);
		// The add screen hides its own add view and uses the confirm menu item. An empty quantity
		// is accepted here because Haircut takes none.
		assertEquals(View.GONE, form.findViewById(R.id.add).getVisibility());
		pick((Spinner) form.findViewById(R.id.addevt_topicslist), R.id.measurementname, "Haircut");
		confirm(form, "", "", "trim");
		assertTrue(form.isFinishing());
		assertTrue(notes(list(screen)).contains("trim"));
	}

	@Test
	public void noAddPathGoesPastTheLiteCap() throws Exception
	{
		// Fills the store right up to MAX_LITE_EVENTS, so every add path below must refuse.
		while (eventCount() < WhenDidIApplication.MAX_LITE_EVENTS)
		{
			addEvent(topic("Haircut"), 0, 0, m_now, "");
		}
		MainActivity main = startApp();
		tapCategoryButton(main, "Haircut", R.id.add);
		AddEventActivity form = follow(main, AddEventActivity.class);
		confirm(form, "", "", "");
		assertTrue(alert(), alert().contains("trial version"));

		FilteredEventsActivity screen = openFromMoreTab(main);
		screen.findViewById(R.id.fab).performClick();
		AddFilteredEventActivity filteredForm = follow(screen, AddFilteredEventActivity.class);
		// Resets the alerts so that alert() can only return the alert raised by this path.
		ShadowAlertDialog.reset();
		confirm(filteredForm, "1", "1", "");
		assertTrue(alert(), alert().contains("trial version"));

		setting("floatingbuttons", false);
		ShadowAlertDialog.reset();
		screen = openFromMoreTab(main);
		screen.onOptionsItemSelected(new RoboMenuItem(100));
		settle();
		// With floating buttons off, the menu item shows the lite-limit alert at once and never
		// opens the add dialog.
		assertEquals(screen.getString(R.string.lite_limit), alert());
		assertNull(screen.getSupportFragmentManager().findFragmentByTag("add"));
		assertEquals(WhenDidIApplication.MAX_LITE_EVENTS, eventCount());
	}

	@Test
	public void saveTheFilterAsAQuickLinkAndShareIt()
	{
		MainActivity main = startApp();
		drawerItem(main, R.string.drawer_events).performClick();
		FilteredEventsActivity screen = follow(main, FilteredEventsActivity.class);
		filterFuelCardAndMotorway(screen);
		screen.onOptionsItemSelected(new RoboMenuItem(1001));
		String description = lastQuickLink().getDescription();
		// The toast is "Added favourite - " followed by the saved description.
		assertEquals(description, ShadowToast.getTextOfLatestToast().substring("Added favourite - ".length()));

		FilteredEventsActivity linked = openQuickLink(description, FilteredEventsActivity.class);
		assertEquals(asList("motorway 10", "motorway 20", "motorway 30", "motorway 32", "motorway 35"), notes(list(linked)));

		Intent share = shared(linked);
		assertEquals(description, share.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		// The shared text follows the restored filters: "motorway 32" is included, while "town 28"
		// and the Petrol event are left out.
		assertTrue(text, text.contains("motorway 32") && !text.contains("town 28") && !text.contains("motorway petrol"));
	}

	private static ListView recent(MainActivity main)
	{
		tab(main, "Recent");
		settle();
		return fragment(main, MainScreenEventsFragment.class).getListView();
	}

	private static void range(MainActivity main, String range)
	{
		// Item 100 of the home screen's bar opens the range list. The range is picked by its
		// label's index.
		actionItem(main.getWindow().getDecorView(), 100).performClick();
		ShadowAlertDialog choices = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		choices.clickOnItem(asList(choices.getItems()).indexOf(range));
		settle();
	}

	@Test
	public void recentTabShowsTodayTheLast7OrTheLast30DaysAndKeepsTheChoice()
	{
		MainActivity main = startApp();
		// Before any choice, the tab shows today's Petrol event but not one from three days back.
		assertTrue(notes(recent(main)).contains("motorway petrol"));
		assertFalse(notes(recent(main)).contains("motorway 30"));

		range(main, "Last 7 days");
		assertTrue(notes(recent(main)).containsAll(asList("motorway petrol", "motorway 30")));
		assertFalse(notes(recent(main)).contains("motorway 20"));

		range(main, "Last 30 days");
		assertTrue(notes(recent(main)).contains("motorway 20"));
		List<String> month = notes(recent(main));

		MainActivity again = startApp();
		// A new MainActivity shows the same month, so the range choice outlasts the activity.
		assertEquals(month, notes(recent(again)));
		range(again, "Today");
		// "Today" drops "motorway 10", which is one day back.
		assertFalse(notes(recent(again)).contains("motorway 10"));
	}

	@Test
	public void editAndDeleteFromTheRecentTab()
	{
		MainActivity main = startApp();
		ListView list = recent(main);
		// The row is found by its note, so the test does not depend on the list's order.
		int position = column(list, R.id.eventrow_note).indexOf("motorway petrol");
		manage(main, list, position, FilteredEventsFragment.MODIFY);
		Intent intent = shadowOf(main).peekNextStartedActivity();
		ModifyEventActivity form = follow(main, ModifyEventActivity.class);
		type(form.getWindow().getDecorView(), R.id.addevt_notevalue, "motorway edited");
		form.onOptionsItemSelected(new RoboMenuItem(1101));
		shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
		settle();
		assertTrue(notes(list).contains("motorway edited"));

		int count = list.getAdapter().getCount();
		position = column(list, R.id.eventrow_note).indexOf("motorway edited");
		manage(main, list, position, FilteredEventsFragment.DELETE);
		dialog(main, "warning").findViewById(R.id.ok).performClick();
		settle();
		// Re-reads the tab after deleting, and expects exactly one row fewer.
		assertEquals(count - 1, recent(main).getAdapter().getCount());
		assertFalse(notes(recent(main)).contains("motorway edited"));
	}

	@Test
	public void filterSqlHonoursEachFlagAndConvertsDurations() throws Exception
	{
		startApp();
		// The builder and the storage share one database, so each built clause can be counted
		// directly.
		FilteredEventsBuilder builder = new FilteredEventsBuilder(db());
		EventsStorageUtils events = new EventsStorageUtils(db());
		EventsFilter filter = new EventsFilter();
		filter.setMinQuantity(25);
		filter.setMaxPrice(70);
		filter.setNote("town");
		// Values are set but no enable flag is on, so buildSQL returns an empty clause.
		assertEquals("", builder.buildSQL(filter));

		// LIKE wildcards typed in a note are matched as text.
		addEvent(topic("Haircut"), 0, 0, m_now, "50% off");
		addEvent(topic("Haircut"), 0, 0, m_now, "500 off");
		filter.setEnableNoteFilter(true);
		filter.setNote("50%");
		// Only "50% off" matches. The % in the note is taken literally, so "500 off" does not.
		assertEquals(1, events.countForSql(builder.buildSQL(filter)));

		// A quantity typed in hours matches seconds, in any category measured as a duration.
		Topic sleep = addTopic("Sleep", TopicType.QUANTITY, "hours");
		addEvent(sleep, 8 * 3600, 0, m_now, "");
		addEvent(sleep, 6 * 3600, 0, m_now, "");
		addEvent(topic("Cycle"), 9 * 3600, 0, m_now, "");
		filter = new EventsFilter();
		filter.setEnableQuantityFilter(true);
		filter.setMeasurement(measurement("hours"));
		filter.setMinQuantity(7);
		// With the hours measurement, a minimum of 7 matches the 8h Sleep and 9h Cycle events but
		// not 6h. Switching to seconds with 7 * 3600 = 25200 gives the same two.
		assertEquals(2, events.countForSql(builder.buildSQL(filter)));
		filter.setDurationInSeconds(true);
		filter.setMinQuantity(7 * 3600);
		assertEquals(2, events.countForSql(builder.buildSQL(filter)));

		// The presets run from the start of a day: "last 7 days" is today and the 6 days before.
		filter = new EventsFilter();
		filter.setEnableDatesFilter(true);
		filter.setDateType(FilteredDateType.LAST_7DAYS);
		filter.setEnableTopicsFilter(true);
		filter.setSelectedTopicIdList(new ArrayList<Long>(asList(topic("Fuel card").getId())));
		// The Fuel card events 1, 1, 1, 2 and 3 days back count; the one 20 days back does not.
		assertEquals(5, events.countForSql(builder.buildSQL(filter)));
		Calendar firstDay = Calendar.getInstance();
		firstDay.setTimeInMillis(DateUtils.toStartOfDay(m_now));
		firstDay.add(Calendar.DATE, -6);
		addEvent(topic("Fuel card"), 1, 1, firstDay.getTimeInMillis(), "");
		addEvent(topic("Fuel card"), 1, 1, firstDay.getTimeInMillis() - 1, "");
		// The event at the start of the sixth day back adds one to the count. The event one
		// millisecond earlier falls outside the range.
		assertEquals(6, events.countForSql(builder.buildSQL(filter)));
	}
}
