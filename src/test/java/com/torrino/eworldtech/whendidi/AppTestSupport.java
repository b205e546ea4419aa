package com.torrino.eworldtech.whendidi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v7.view.menu.MenuView;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torrino.eworldtech.whendidi.data.Event;
import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.data.TopicType;
import com.torrino.eworldtech.whendidi.favourites.FavouritesFragment;
import com.torrino.eworldtech.whendidi.storage.DatabaseAccessor;
import com.torrino.eworldtech.whendidi.storage.EventsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.MeasurementStorageUtils;
import com.torrino.eworldtech.whendidi.storage.TopicsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.WhenDidIDatabaseAdapter;
import com.torrino.eworldtech.whendidi.topicsactivities.MainScreenTopicsFragment;
import com.torrino.eworldtech.whendidi.utils.DateUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * What the job tests share: a new install, the app's start, data made for the tests, and the
 * user's ways through the screens.
 */
public class AppTestSupport
{
    /**
     * A new install for each test: Robolectric gives each test a new app and files, but statics
     * keep the previous test's database, last category and FileProvider roots.
     */
    public static WhenDidIDatabaseAdapter freshInstall() throws Exception
    {
        // Private statics read by name; renaming either field breaks this with
        // NoSuchFieldException.
        for (Field field : new Field[] {DatabaseAccessor.class.getDeclaredField("s_dbAdapter"),
                WhenDidIDatabaseAdapter.class.getDeclaredField("s_instance")})
        {
            field.setAccessible(true);
            WhenDidIDatabaseAdapter old = (WhenDidIDatabaseAdapter) field.get(null);
            // Closes the previous test's database before dropping the reference, so the connection
            // does not stay open.
            if (old != null && old.getDatabase() != null && old.getDatabase().isOpen())
            {
                old.getDatabase().close();
            }
            field.set(null, null);
        }
        // FileProvider caches its roots per authority in this static map; the stale roots point at
        // the previous test's files.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // -1 leaves no category chosen as the last one.
        WhenDidIApplication.setLastTopicId(-1);
        return db();
    }

    public static WhenDidIDatabaseAdapter db()
    {
        return ((WhenDidIApplication) RuntimeEnvironment.getApplication()).getDBAdapter();
    }

    /** Starts the app from MainActivity; on this first start the user accepts the EULA. */
    public static ActivityController<MainActivity> startApp()
    {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        return main;
    }

    // ---- data made for the tests

    public static Topic topic(String name)
    {
        for (Topic topic : new TopicsStorageUtils(db(), true).fetchAllTopicsList())
        {
            if (topic.getName().equals(name))
            {
                return topic;
            }
        }
        // Throws, rather than returning null, so a misspelled name fails at the call.
        throw new AssertionError("No category " + name);
    }

    public static Measurement measurement(String name)
    {
        for (Measurement measurement : new MeasurementStorageUtils(db()).fetchAllMeasurementsList())
        {
            if (measurement.getName().equals(name))
            {
                return measurement;
            }
        }
        // Null when no measurement has this name; addTopic then throws on getId.
        return null;
    }

    public static Topic addTopic(String name, TopicType type, String measurementName)
    {
        Topic topic = new Topic();
        topic.setName(name);
        topic.setTopicType(type);
        // No measurement name stores -1, as for counters and price-only categories.
        topic.setMeasurementId(measurementName == null ? -1 : measurement(measurementName).getId());
        new TopicsStorageUtils(db()).addTopic(topic);
        return topic;
    }

    public static void addEvent(Topic topic, double quantity, double price, long timeMs, String note) throws Exception
    {
        Event event = new Event();
        event.setQuantity(quantity);
        event.setPrice(price);
        event.setTimeMs(timeMs);
        event.setNote(note);
        new EventsStorageUtils(db()).addEvent(event, topic);
    }

    public static void addEventsDaysAgo(String topicName, int... daysAgo) throws Exception
    {
        for (int days : daysAgo)
        {
            // Each value is whole days before now: 2 gives an event two days ago at the current
            // time of day.
            addEvent(topic(topicName), 0, 0, System.currentTimeMillis() - days * DateUtils.MS_IN_DAY, null);
        }
    }

    /** Each row is month, day, hour, quantity, price of an event in 2024. */
    public static void addEvents(Topic topic, double[][] rows) throws Exception
    {
        for (double[] row : rows)
        {
            Calendar cal = Calendar.getInstance();
            // Calendar months start at 0, so row {3, 4, 10, ...} is 4 March 2024 at 10:00 local
            // time.
            cal.set(2024, (int) row[0] - 1, (int) row[1], (int) row[2], 0, 0);
            // getInstance keeps the current milliseconds, which would make the times differ from
            // run to run.
            cal.set(Calendar.MILLISECOND, 0);
            addEvent(topic, row[3], row[4], cal.getTimeInMillis(), null);
        }
    }

    /** Starts the app, then logs events of four kinds of category over days, weeks and months. */
    public static ActivityController<MainActivity> startWithSpreadEvents() throws Exception
    {
        ActivityController<MainActivity> main = startApp();
        // Tea has six events from March to May, two of them on 4 March; Flour falls in January and
        // February; Gym is weekly in March; Parking has prices only.
        addEvents(addTopic("Tea", TopicType.PRICE_AND_QUANTITY, "kilograms"), new double[][] {{3, 4, 10, 40, 60}, {3, 4, 18, 20, 30},
                {3, 6, 9, 30, 45}, {3, 20, 9, 50, 75}, {4, 10, 9, 10, 15}, {5, 15, 9, 25, 40}});
        addEvents(addTopic("Flour", TopicType.QUANTITY, "kilograms"), new double[][] {{1, 10, 9, 2, 0}, {2, 14, 9, 3, 0}});
        addEvents(addTopic("Gym", TopicType.COUNTER, null), new double[][] {{3, 1, 7, 0, 0}, {3, 8, 7, 0, 0}, {3, 15, 7, 0, 0}});
        addEvents(addTopic("Parking", TopicType.PRICE, null), new double[][] {{3, 5, 12, 0, 3.5}, {3, 12, 12, 0, 4}});
        idleMainLooper();
        return main;
    }

    /** Fuel (litres and price) and Run (kilometres), with two events each from the last minute. */
    public static Topic[] addFuelAndRun() throws Exception
    {
        Topic fuel = addTopic("Fuel", TopicType.PRICE_AND_QUANTITY, "litres");
        Topic run = addTopic("Run", TopicType.QUANTITY, "kilometres");
        long now = System.currentTimeMillis();
        for (int i = 0; i < 2; i++)
        {
            // Fuel gets 30 and 31 litres at 45.5 and 46.5, 20 and 19 seconds ago; Run gets 5 and 6
            // km at 30 and 29 seconds ago, so Run's events are the older ones.
            addEvent(fuel, 30 + i, 45.5 + i, now - (20 - i) * 1000L, null);
            addEvent(run, 5 + i, 0, now - (30 - i) * 1000L, null);
        }
        return new Topic[] {fuel, run};
    }

    public static int eventCount()
    {
        return new EventsStorageUtils(db()).getEventCount();
    }

    public static void setting(String key, boolean value)
    {
        // commit rather than apply, so the value is written before the screen reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, value).commit();
    }

    // ---- the user's ways through the screens

    /** Taps the home screen's tab with this title. */
    public static void tab(MainActivity main, String title)
    {
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++)
        {
            // Ignores case so callers can write titles as "Quick Links"; there is no break, so
            // every matching tab is clicked.
            if (((TextView) strip.getChildAt(i)).getText().toString().equalsIgnoreCase(title))
            {
                strip.getChildAt(i).performClick();
            }
        }
        idleMainLooper();
    }

    /** Taps a button of the More tab; the screen it starts is the home screen's next started activity. */
    public static void tapMore(MainActivity main, String button)
    {
        tab(main, "More");
        // Matches the whole text of a view inside the pager only; a missing button ends in a
        // NullPointerException.
        findText(main.findViewById(R.id.pager), button).performClick();
    }

    /** Opens a screen from the More tab and picks the category in its selector. */
    public static <T extends Activity> T openWithCategory(MainActivity main, String button, Class<T> type, String category)
    {
        tapMore(main, button);
        T screen = follow(main, type);
        selectCategory(screen, category);
        return screen;
    }

    /** Taps a button of the category's row on the home screen's Categories tab. */
    public static void tapCategoryButton(MainActivity main, String category, int buttonId)
    {
        tab(main, "Categories");
        ListView topics = fragment(main, MainScreenTopicsFragment.class).getListView();
        // A missing category gives index -1, and building that row fails.
        row(topics, column(topics, R.id.topics_row_name).indexOf(category)).findViewById(buttonId).performClick();
    }

    public static View drawerItem(BaseActivity activity, int textId)
    {
        // The drawer's first child holds the item views.
        ViewGroup items = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.left_drawer)).getChildAt(0);
        String text = activity.getString(textId);
        for (int i = 0; i < items.getChildCount(); i++)
        {
            View item = items.getChildAt(i);
            if (item instanceof TextView && text.contentEquals(((TextView) item).getText()))
            {
                return item;
            }
        }
        throw new AssertionError("No drawer item " + text);
    }

    /**
     * Opens the action bar's overflow as the user would and gives its menu, which AppCompat built
     * through the activity's onCreateOptionsMenu.
     */
    public static Menu optionsMenu(Activity activity)
    {
        // AppCompat's menu view is found anywhere under the window's decor view.
        ActionMenuView menuView = (ActionMenuView) find(activity.getWindow().getDecorView(), view -> view instanceof ActionMenuView);
        menuView.showOverflowMenu();
        idleMainLooper();
        // Fails here if the overflow could not open, rather than later on a missing item.
        assertTrue(menuView.isOverflowMenuShowing());
        return menuView.getMenu();
    }

    /** Clicks the first view that Android finds with this text or description. */
    public static void clickText(View root, String text)
    {
        ArrayList<View> found = new ArrayList<View>();
        // Android matches case-insensitively on contained text, so the first hit may be a longer
        // text holding this one.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertFalse(text, found.isEmpty());
        found.get(0).performClick();
        idleMainLooper();
    }

    /** Clicks a visible item of the action (mode) bar, through its overflow menu when it has no room. */
    public static void clickMenu(Activity activity, String title)
    {
        View bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar_container);
        ArrayList<View> found = new ArrayList<View>();
        // Only a description match counts as an item shown on the bar itself.
        bar.findViewsWithText(found, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        if (!found.isEmpty())
        {
            clickText(bar, title);
            return;
        }
        // The overflow button's English content description.
        clickText(bar, "More options");
        // The overflow list is the newest window added to the window manager.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        windows.get(windows.size() - 1).findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        View item = found.get(0);
        // Climbs from the matching text view to its row, whose index in the list is what gets
        // clicked.
        while (!(item.getParent() instanceof ListView))
        {
            item = (View) item.getParent();
        }
        ListView menu = (ListView) item.getParent();
        // indexOfChild counts visible rows, which equals the adapter position only while the list
        // is not scrolled.
        shadowOf(menu).performItemClick(menu.indexOfChild(item));
        idleMainLooper();
    }

    /** Sets the time in the time picker dialog just shown and confirms it. */
    public static void pickTime(int hour, int minute)
    {
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idleMainLooper();
    }

    /** Builds the activity of this class that the given one has just started. */
    public static <T extends Activity> T follow(Activity from, Class<T> type)
    {
        Intent next = shadowOf(from).getNextStartedActivity();
        // getNextStartedActivity takes the intent off the queue, so each start can be followed
        // only once; a different screen fails here.
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Built from the started intent, so its extras reach the new screen.
        T activity = Robolectric.buildActivity(type, next).setup().get();
        idleMainLooper();
        return activity;
    }

    /** Builds the activity that a started intent names, whatever its class. */
    public static Activity launch(Intent intent) throws Exception
    {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idleMainLooper();
        return activity;
    }

    /** Hands the finished activity's result back to the screen that started it. */
    public static void returnTo(Activity screen, Activity finished)
    {
        assertTrue(finished.isFinishing());
        // Robolectric finds the request by the finished activity's intent, so that activity must
        // have been started for a result from this screen with the same intent.
        shadowOf(screen).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idleMainLooper();
    }

    /** Taps the quick link with this description on the home screen's Quick Links tab. */
    public static <T extends Activity> T openQuickLink(MainActivity main, String description, Class<T> type)
    {
        tab(main, "Quick Links");
        ListView list = fragment(main, FavouritesFragment.class).getListView();
        // A missing description gives index -1.
        shadowOf(list).performItemClick(column(list, android.R.id.text1).indexOf(description));
        return follow(main, type);
    }

    /** Picks the category in a screen's category selector. */
    public static void selectCategory(Activity screen, String name)
    {
        Spinner selector = (Spinner) screen.findViewById(R.id.topicselector);
        for (int i = 0; i < selector.getAdapter().getCount(); i++)
        {
            // Builds each row view to read its name, since the spinner shows only the selected
            // one; with no break, the last match wins.
            if (text(selector.getAdapter().getView(i, null, selector), R.id.topics_row_name).equals(name))
            {
                selector.setSelection(i);
            }
        }
        idleMainLooper();
    }

    /**
     * Lets background work (loaders, tasks) run and posts its results on the main thread, until
     * the condition holds.
     */
    public static void waitFor(BooleanSupplier condition)
    {
        // At most 2000 rounds of 10 ms, about 20 seconds of real time.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++)
        {
            idleMainLooper();
            try
            {
                // A real sleep gives background threads time to run between idles.
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
        // Checked again after the loop so a timeout fails with a message.
        assertTrue("timed out", condition.getAsBoolean());
    }

    // ---- views

    public static View find(View root, Predicate<View> match)
    {
        if (match.test(root))
        {
            return root;
        }
        // Depth-first, parent before children, so the first match in layout order wins.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
        {
            View found = find(((ViewGroup) root).getChildAt(i), match);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    public static View findText(View root, String text)
    {
        return find(root, view -> view instanceof TextView && text.contentEquals(((TextView) view).getText()));
    }

    public static View actionItem(View root, int itemId)
    {
        return find(root, view -> view instanceof MenuView.ItemView && ((MenuView.ItemView) view).getItemData().getItemId() == itemId);
    }

    public static <T> T fragment(Activity activity, Class<T> type)
    {
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
        {
            if (type.isInstance(fragment))
            {
                return type.cast(fragment);
            }
        }
        // Null when no attached fragment has this type.
        return null;
    }

    public static View row(ListView list, int position)
    {
        // Builds a new row view each call, outside the list, so use it for reading rather than for
        // clicks that must reach the list.
        return list.getAdapter().getView(position, null, list);
    }

    /** The text of one view in every row, null where the row has no such view. */
    public static List<String> column(ListView list, int viewId)
    {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            TextView view = (TextView) row(list, i).findViewById(viewId);
            texts.add(view == null ? null : view.getText().toString());
        }
        return texts;
    }

    public static void longPress(ListView list, int position)
    {
        // Calls the listener directly with a null view, so the listener must not use the view it
        // is given.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getAdapter().getItemId(position));
        idleMainLooper();
    }

    public static String text(View parent, int id)
    {
        // A missing id, or a view that is not a TextView, throws here.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text without idling the looper; watchers run during setText.
     */
    public static void type(View root, int id, String text)
    {
        ((TextView) root.findViewById(id)).setText(text);
    }

    public static void type(Activity activity, int id, String text)
    {
        type(activity.getWindow().getDecorView(), id, text);
    }
}
