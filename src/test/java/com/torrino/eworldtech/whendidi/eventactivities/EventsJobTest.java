/*
 * Robolectric tests drive the single-category events screen and the ranged events screen much as a
 * user would. Each test starts MainActivity, accepts any dialog shown at start and opens a
 * category. It then acts through menu items, contextual bar items, dialogs and forms, and asserts
 * on row columns, toasts, alerts, shared intents and saved quick links. The static helpers in the
 * first half are also used by FilteredEventsJobTest through a static import. Almost all of them
 * end with settle(), so loaders have delivered before any assertion reads a list. Some assertions
 * rely on rows that freshInstall() leaves in place, such as Petrol's single 52.5l event.
 */
package com.torrino.eworldtech.whendidi.eventactivities;

import static com.torrino.eworldtech.whendidi.AppTestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torrino.eworldtech.whendidi.AppTestSupport;
import com.torrino.eworldtech.whendidi.MainActivity;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.WhenDidIApplication;
import com.torrino.eworldtech.whendidi.data.Favourite;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.data.TopicType;
import com.torrino.eworldtech.whendidi.statsactivities.MainStatsActivity;
import com.torrino.eworldtech.whendidi.storage.FavouritesStorageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.nio.file.Files;

/**
 * Events of one category, from the home screen's Categories tab: list, add, edit, delete, search,
 * share, quick links, and the list of a statistics period.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsJobTest
{
	/**
	 * Runs before each test, so every test adds its own topics and events on top of the same
	 * starting state.
	 */
	@Before
	public void install() throws Exception
	{
		freshInstall();
	}

	// ---- the app as a user drives it (shared with FilteredEventsJobTest)

	static void settle()
	{
		// Loaders query on a background thread and deliver on the main looper.
		for (int i = 0; i < 15; i++)
		{
			// Fifteen rounds of idling, each followed by a 20 ms sleep, give a background query
			// about 300 ms to finish and post its result. The next idle then runs whatever was
			// posted.
			idleMainLooper();
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				// The interruption is rethrown unchecked so that settle() needs no throws clause
				// in its many callers.
				throw new RuntimeException(e);
			}
		}
		// A last idle runs anything posted during the final sleep.
		idleMainLooper();
	}

	/** Starts the app; on its first start the user accepts the licence. */
	static MainActivity startApp()
	{
		// Clears the recorded dialogs so that only a dialog shown while this activity starts can
		// be found and clicked.
		ShadowDialog.reset();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Clicks the positive button of any dialog that is showing after setup. When no dialog
		// appeared, nothing is clicked.
		if (ShadowDialog.getLatestDialog() != null)
		{
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		// Waits for the home screen's loaders before the caller looks at its tabs.
		settle();
		return main;
	}

	static <T extends Activity> T follow(Activity from, Class<T> type)
	{
		// Settles after following, so the new screen's list is already filled when the caller
		// reads it.
		T activity = AppTestSupport.follow(from, type);
		settle();
		return activity;
	}

	static View dialog(FragmentActivity activity, String tag)
	{
		// Settles first so that a DialogFragment committed by the previous click is attached
		// before it is looked up by tag. An unknown tag fails with a NullPointerException in the
		// cast chain. The decor view is returned so that findViewById reaches the dialog's fields.
		settle();
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
	}

	/** Long-presses a row, then taps an item of the contextual bar (Edit or Delete). */
	static void manage(Activity activity, ListView list, int position, int itemId)
	{
		// Calls the list's long-click listener directly, passing the row view and the adapter's id
		// for that position. The first settle lets the contextual bar inflate before actionItem
		// searches the window for itemId.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, list.getAdapter().getItemId(position));
		settle();
		actionItem(activity.getWindow().getDecorView(), itemId).performClick();
		settle();
	}

	/** Opens the add form from a list screen (its floating button, else its Add item) and confirms it. */
	static String add(Activity screen, String quantity, String price, String note)
	{
		View fab = screen.findViewById(R.id.fab);
		// Prefers the floating button only when it exists and is visible. Otherwise it selects
		// menu id 100, which these tests use as the Add item.
		if (fab != null && fab.getVisibility() == View.VISIBLE)
		{
			fab.performClick();
		}
		else
		{
			screen.onOptionsItemSelected(new RoboMenuItem(100));
		}
		// The intent is peeked rather than taken, so it stays queued for follow(). It is also kept
		// so the result can be addressed to it afterwards.
		Intent intent = shadowOf(screen).peekNextStartedActivity();
		// Chooses the form class from the started component: AddFilteredEventActivity when the
		// filtered screen launched it, else AddEventActivity.
		Class<? extends AddEventActivity> type = intent.getComponent().getClassName().equals(AddFilteredEventActivity.class.getName())
				? AddFilteredEventActivity.class : AddEventActivity.class;
		confirm(follow(screen, type), quantity, price, note);
		// Hands a result back to the list screen as the finished form would. The settle then lets
		// the list reload before the toast is read.
		shadowOf(screen).receiveResult(intent, Activity.RESULT_CANCELED, null);
		settle();
		// Returns the latest toast, for example "Event added." or the empty-quantity message. When
		// the lite cap is hit, tests read alert() instead.
		return ShadowToast.getTextOfLatestToast();
	}

	static void confirm(AddEventActivity form, String quantity, String price, String note)
	{
		View root = form.getWindow().getDecorView();
		type(root, R.id.addevt_quantityvalue, quantity);
		type(root, R.id.addevt_pricevalue, price);
		type(root, R.id.addevt_notevalue, note);
		// Menu id 1101 is the form's confirm item. All three fields are typed before it, so the
		// form's checks see them.
		form.onOptionsItemSelected(new RoboMenuItem(1101));
		settle();
	}

	static String alert()
	{
		// Reads the newest AlertDialog's message. It fails if none was shown since the last
		// ShadowAlertDialog.reset().
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static String bar(Activity screen)
	{
		// Returns the bottom bar text, such as "2 events for 'b'…", which summarises an active
		// search.
		return ((TextView) screen.findViewById(R.id.search_text)).getText().toString();
	}

	static Intent shared(Activity screen)
	{
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		// The chooser is taken off the queue, and the intent wrapped in it carries the subject,
		// text or stream that the tests check.
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** Goes back to the home screen and opens a quick link from its tab. */
	static <T extends Activity> T openQuickLink(String description, Class<T> type)
	{
		// Unlike startApp(), this neither resets nor clicks dialogs, so callers must have started
		// the app earlier in the test.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		T screen = AppTestSupport.openQuickLink(main, description, type);
		settle();
		return screen;
	}

	static Favourite lastQuickLink()
	{
		List<Favourite> favourites = new FavouritesStorageUtils(db()).fetchAllFavouritesList();
		// Treats the last favourite as the link that was just saved. An empty list throws
		// IndexOutOfBoundsException.
		return favourites.get(favourites.size() - 1);
	}

	// ---- this screen

	private static MainEventsActivity openCategory(MainActivity main, String name)
	{
		// The events button of the category's card on the home screen opens that category's list.
		tapCategoryButton(main, name, R.id.eventsButton);
		return follow(main, MainEventsActivity.class);
	}

	private static ListView list(Activity events)
	{
		// The filtered screen uses android.R.id.list instead, which is why FilteredEventsJobTest
		// has its own list().
		return (ListView) events.findViewById(R.id.eventslist);
	}

	/** Picks another category in the screen's category selector. */
	private static void select(MainEventsActivity events, String name)
	{
		selectCategory(events, name);
		settle();
	}

	private static void search(MainEventsActivity events, String note, String minQuantity, String maxQuantity, String minPrice, String maxPrice)
	{
		// Menu id 3001 opens the search dialog tagged "dialog". For example, with quantities 10,
		// 30 and 50, bounds "20" and "40" keep only the 30l row.
		events.onOptionsItemSelected(new RoboMenuItem(3001));
		View dialog = dialog(events, "dialog");
		type(dialog, R.id.note_edit, note);
		type(dialog, R.id.minQuantityText, minQuantity);
		type(dialog, R.id.maxQuantityText, maxQuantity);
		type(dialog, R.id.minPriceText, minPrice);
		type(dialog, R.id.maxPriceText, maxPrice);
		dialog.findViewById(R.id.search).performClick();
		settle();
	}

	@Test
	public void listShowsTheRowOfEachCategoryType() throws Exception
	{
		// Each category type fills different row views. Petrol shows only a quantity, Work Lunch
		// only a price, Haircut only its note, and Fuel card both quantity and price. The (String)
		// cast makes asList build a one-element list holding null rather than treat null as the
		// varargs array.
		long now = System.currentTimeMillis();
		addEvent(addTopic("Fuel card", TopicType.PRICE_AND_QUANTITY, "litres"), 30, 45.5, now, "card");
		addEvent(topic("Haircut"), 0, 0, now, "short");
		MainActivity main = startApp();
		MainEventsActivity events = openCategory(main, "Petrol");
		assertEquals(asList("52.5l"), column(list(events), R.id.eventrow_quantity));
		assertEquals(asList((String) null), column(list(events), R.id.eventrow_price));

		select(events, "Work Lunch");
		assertEquals(asList("$5.00"), column(list(events), R.id.eventrow_price));
		assertEquals(asList((String) null), column(list(events), R.id.eventrow_quantity));

		select(events, "Haircut");
		assertEquals(asList("short"), column(list(events), R.id.eventrow_note));
		assertEquals(asList((String) null), column(list(events), R.id.eventrow_quantity));

		select(events, "Fuel card");
		assertEquals(asList("30l"), column(list(events), R.id.eventrow_quantity));
		assertEquals(asList("$45.50"), column(list(events), R.id.eventrow_price));
		// Without the showdaysbetween setting, the row has no time-between view at all.
		assertNull(row(list(events), 0).findViewById(R.id.eventrow_time_between));

		// The days-between setting picks the rows with that column.
		setting("showdaysbetween", true);
		// The screen is reopened so that the new setting applies. With a single Fuel card event
		// there is no earlier event to count from, so the column shows "-".
		events = openCategory(main, "Fuel card");
		assertEquals(asList("-"), column(list(events), R.id.eventrow_time_between));
	}

	@Test
	public void addEventChecksTheQuantityAndKeepsTheLiteCap() throws Exception
	{
		// Fills the store to one below MAX_LITE_EVENTS, so exactly one add succeeds. The events
		// are a minute old so that the new one sorts to position 0. For example, with a cap of 50:
		// 49 prefilled, still 49 after the rejected add, and 50 after "full tank".
		while (eventCount() < WhenDidIApplication.MAX_LITE_EVENTS - 1)
		{
			addEvent(topic("Petrol"), 10, 0, System.currentTimeMillis() - 60000, "");
		}
		MainEventsActivity events = openCategory(startApp(), "Petrol");
		assertEquals("No value entered for the quantity.", add(events, "", "", "empty"));
		assertEquals(WhenDidIApplication.MAX_LITE_EVENTS - 1, eventCount());

		assertEquals("Event added.", add(events, "40", "", "full tank"));
		assertEquals("40l", column(list(events), R.id.eventrow_quantity).get(0));
		assertEquals("full tank", column(list(events), R.id.eventrow_note).get(0));

		// This third add is refused with the trial-version alert, and the count stays at the cap.
		add(events, "20", "", "one too many");
		assertTrue(alert(), alert().contains("trial version"));
		assertEquals(WhenDidIApplication.MAX_LITE_EVENTS, eventCount());
	}

	@Test
	public void editAnEvent()
	{
		MainEventsActivity events = openCategory(startApp(), "Petrol");
		// Petrol holds a single event here, so position 0 is that event.
		manage(events, list(events), 0, MainEventsActivity.MODIFY);
		Intent intent = shadowOf(events).peekNextStartedActivity();
		ModifyEventActivity form = follow(events, ModifyEventActivity.class);
		// An emptied quantity is refused and the form stays open, so the same form is edited again
		// below.
		type(form.getWindow().getDecorView(), R.id.addevt_quantityvalue, "");
		form.onOptionsItemSelected(new RoboMenuItem(1101));
		assertEquals("No value entered for the quantity.", ShadowToast.getTextOfLatestToast());

		type(form.getWindow().getDecorView(), R.id.addevt_quantityvalue, "45");
		type(form.getWindow().getDecorView(), R.id.addevt_notevalue, "topped up");
		form.onOptionsItemSelected(new RoboMenuItem(1101));
		assertTrue(form.isFinishing());
		// The result goes back to the list screen, and the settle lets it reload before the edited
		// row is read.
		shadowOf(events).receiveResult(intent, Activity.RESULT_CANCELED, null);
		settle();
		assertEquals(asList("45l"), column(list(events), R.id.eventrow_quantity));
		assertEquals(asList("topped up"), column(list(events), R.id.eventrow_note));
	}

	@Test
	public void deleteAnEventOnlyAfterConfirming()
	{
		MainEventsActivity events = openCategory(startApp(), "Petrol");
		add(events, "40", "", "second");
		// After the add there are two rows, and position 0 is the newer one, "second".
		manage(events, list(events), 0, MainEventsActivity.DELETE);
		dialog(events, "warning").findViewById(R.id.cancel).performClick();
		settle();
		assertEquals(2, list(events).getAdapter().getCount());

		manage(events, list(events), 0, MainEventsActivity.DELETE);
		// Confirming deletes "second", leaving only the example event.
		dialog(events, "warning").findViewById(R.id.ok).performClick();
		settle();
		assertEquals(asList("Example event with quantity. Long press to delete."), column(list(events), R.id.eventrow_note));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Deleted the event dated"));
	}

	@Test
	public void searchByNoteQuantityAndPriceCountsInTheBottomBar() throws Exception
	{
		Topic card = addTopic("Fuel card", TopicType.PRICE_AND_QUANTITY, "litres");
		long now = System.currentTimeMillis();
		// The events are a second apart, so the list shows them newest first: 50l, 30l, 10l.
		addEvent(card, 10, 15, now - 3000, "station a");
		addEvent(card, 30, 45, now - 2000, "station b");
		addEvent(card, 50, 75, now - 1000, "station b");
		MainEventsActivity events = openCategory(startApp(), "Fuel card");

		// The note "b" matches both "station b" events, 50l and 30l, and the bar reports that
		// count.
		search(events, "b", "", "", "", "");
		assertEquals(asList("50l", "30l"), column(list(events), R.id.eventrow_quantity));
		assertEquals(View.VISIBLE, events.findViewById(R.id.bottom_bar).getVisibility());
		assertTrue(bar(events), bar(events).startsWith("2 events for 'b'"));

		search(events, "", "20", "40", "", "");
		assertEquals(asList("30l"), column(list(events), R.id.eventrow_quantity));
		assertTrue(bar(events), bar(events).startsWith("1 events for"));

		// Price bounds of 10 and 50 keep $45 and $15 and drop $75, giving 30l and 10l.
		search(events, "", "", "", "10", "50");
		assertEquals(asList("30l", "10l"), column(list(events), R.id.eventrow_quantity));

		// A search for another category ends when the category changes.
		select(events, "Petrol");
		assertEquals(asList("52.5l"), column(list(events), R.id.eventrow_quantity));
	}

	@Test
	public void shareAsHtmlOrAsACsvAttachment() throws Exception
	{
		MainEventsActivity events = openCategory(startApp(), "Petrol");
		// With default settings, the share is plain text: the subject names the category and the
		// text holds every row, including the 52.5l Petrol row.
		add(events, "40", "", "full tank");
		Intent html = shared(events);
		assertEquals("Events list for Petrol", html.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = html.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(text, text.contains("40l, full tank") && text.contains("52.5l"));

		// With the attachment setting and storage permission, the share carries a stream URI from
		// the app's provider. Its file sits in the external cache directory under the URI's last
		// path segment, and its CSV header names the quantity column after the unit, "litres".
		setting("shareattachment", true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Intent csv = shared(events);
		Uri uri = csv.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.torrino.eworldtech.whendidilite.provider", uri.getAuthority());
		assertNotNull(RuntimeEnvironment.getApplication().getContentResolver().getType(uri));
		File written = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), uri.getLastPathSegment());
		String file = new String(Files.readAllBytes(written.toPath()), "UTF-8");
		assertTrue(file, file.startsWith("\"Date\",\"Time\",\"litres\",\"Notes\"") && file.contains("\"40\",\"full tank\""));
	}

	@Test
	public void saveTheListAndASearchAsQuickLinks() throws Exception
	{
		Topic sleep = addTopic("Sleep", TopicType.QUANTITY, "hours");
		long now = System.currentTimeMillis();
		// Sleep quantities are stored in seconds: 6 * 3600 = 21600 is shown as "6h".
		addEvent(sleep, 6 * 3600, 0, now - 3000, "short night");
		addEvent(sleep, 8 * 3600, 0, now - 2000, "");
		addEvent(sleep, 9 * 3600, 0, now - 1000, "");
		MainEventsActivity events = openCategory(startApp(), "Sleep");
		// Menu id 1001 saves the current list as a quick link.
		events.onOptionsItemSelected(new RoboMenuItem(1001));
		assertEquals("List events for Sleep", lastQuickLink().getDescription());

		// The minimum "7" is typed in hours. It keeps 8h (28800 s) and 9h (32400 s) and drops 6h
		// (21600 s).
		search(events, "", "7", "", "", "");
		assertEquals(2, list(events).getAdapter().getCount());
		events.onOptionsItemSelected(new RoboMenuItem(1001));
		String description = lastQuickLink().getDescription();
		assertEquals("Search Sleep for hours more than 7h", description);

		// Saved state and the link both bring the search back, its bounds already in seconds.
		Bundle state = new Bundle();
		events.onSaveInstanceState(state);
		// The rebuilt activity gets the same intent together with the saved bundle, as after a
		// rotation.
		MainEventsActivity turned = Robolectric.buildActivity(MainEventsActivity.class, events.getIntent()).setup(state).get();
		settle();
		assertEquals(asList("9h", "8h"), column(list(turned), R.id.eventrow_quantity));
		assertTrue(bar(turned), bar(turned).startsWith("2 events for"));

		MainEventsActivity linked = openQuickLink(description, MainEventsActivity.class);
		assertEquals(asList("9h", "8h"), column(list(linked), R.id.eventrow_quantity));
		assertTrue(bar(linked), bar(linked).startsWith("2 events for"));

		// The earlier, unfiltered link still lists all three Sleep events.
		MainEventsActivity all = openQuickLink("List events for Sleep", MainEventsActivity.class);
		assertEquals(3, list(all).getAdapter().getCount());
	}

	@Test
	public void listAStatisticsPeriodAddToItAndSaveItAsAQuickLink() throws Exception
	{
		addEvent(topic("Petrol"), 35, 0, System.currentTimeMillis(), "today");
		MainActivity main = startApp();
		tapCategoryButton(main, "Petrol", R.id.statsButton);
		MainStatsActivity stats = follow(main, MainStatsActivity.class);
		ListView days = ((android.support.v4.app.ListFragment) fragment(stats, com.torrino.eworldtech.whendidi.statsactivities.StatsFragment.class)).getListView();
		// Tapping the first statistics row opens the events of that period.
		shadowOf(days).performItemClick(0);
		MainEventsRangedActivity period = follow(stats, MainEventsRangedActivity.class);
		assertEquals(asList("today"), column(list(period), R.id.eventrow_note));

		// This screen has no floating button: its Add item shows when that setting is off.
		setting("floatingbuttons", false);
		assertEquals("Event added.", add(period, "12", "", "later"));
		assertEquals(asList("later", "today"), column(list(period), R.id.eventrow_note));

		period.onOptionsItemSelected(new RoboMenuItem(1001));
		String description = lastQuickLink().getDescription();
		// The description embeds the period between "List events on " and " for Petrol". Opening
		// the link restores the same two rows.
		assertTrue(description, description.startsWith("List events on ") && description.endsWith(" for Petrol"));
		MainEventsRangedActivity linked = openQuickLink(description, MainEventsRangedActivity.class);
		assertEquals(asList("later", "today"), column(list(linked), R.id.eventrow_note));
	}
}
