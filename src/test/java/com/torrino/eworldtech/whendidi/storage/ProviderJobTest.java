/*
 * Tests the content provider that lets another app log events. An update on a topic's events URI
 * adds one event, and the call returns WhenDidIContentProvider.SUCCESS or FAIL. The first test
 * sets the Recent tab to a range that shows the two events already in the database, adds two
 * events through the provider, and waits for the tab to show them on top. It then checks the
 * stored values with EventsStorageUtils. The second test checks the refusals: no time, an unknown
 * topic id, and one event more than WhenDidIApplication.MAX_LITE_EVENTS.
 */
package com.torrino.eworldtech.whendidi.storage;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torrino.eworldtech.whendidi.MainActivity;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.WhenDidIApplication;
import com.torrino.eworldtech.whendidi.data.Event;
import com.torrino.eworldtech.whendidi.eventactivities.MainScreenEventsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.torrino.eworldtech.whendidi.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class ProviderJobTest
{
    private MainActivity m_main;
    private WhenDidIDatabaseAdapter m_db;
    /**
     * A ContentResolver from the app context. Every call through it reaches the provider only by
     * URI, not through app classes.
     */
    private ContentResolver m_otherApp;

    @Before
    public void install() throws Exception
    {
        // freshInstall returns the database adapter, kept so tests can read stored events
        // directly.
        m_db = freshInstall();
        m_main = startApp().get();
        m_otherApp = m_main.getApplicationContext().getContentResolver();
    }

    /**
     * Sends fixed quantity 2.5 and price 4.2 with the given note. The event is added with update
     * on TOPIC_EVENTS_CONTENT_URI plus the topic id, not with insert, and the int returned is the
     * provider's status code. A null time leaves the "time" key out altogether.
     */
    private int addFromOtherApp(long topicId, Long time, String note)
    {
        ContentValues values = new ContentValues();
        values.put("quantity", 2.5);
        values.put("price", 4.2);
        values.put("note", note);
        values.put("appname", "Tracker");
        if (time != null)
        {
            values.put("time", time);
        }
        Uri uri = Uri.withAppendedPath(WhenDidIContentProvider.TOPIC_EVENTS_CONTENT_URI, String.valueOf(topicId));
        return m_otherApp.update(uri, values, null, null);
    }

    /**
     * Builds one "category: note" string per row, in list order, from rows the adapter builds
     * afresh.
     */
    private static List<String> notesOnTheRecentTab(final ListView list)
    {
        List<String> notes = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            View row = list.getAdapter().getView(i, null, list);
            notes.add(((TextView) row.findViewById(R.id.topic)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.eventrow_note)).getText());
        }
        return notes;
    }

    @Test
    public void anotherAppAddsEventsThatTheRecentTabShows()
    {
        // The Sort item is found by title because its id is not known here. Its dialog lists
        // ranges, and item 1 is the one that shows both events present after a fresh install.
        tab(m_main, "Recent");
        ListView recent = (ListView) fragment(m_main, MainScreenEventsFragment.class).getView().findViewById(android.R.id.list);
        Menu menu = optionsMenu(m_main);
        for (int i = 0; i < menu.size(); i++)
        {
            if ("Sort".contentEquals(menu.getItem(i).getTitle()))
            {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            }
        }
        AlertDialog ranges = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(ranges.getListView()).performItemClick(1);
        // The list fills in after the range is chosen, so the test waits until the adapter exists
        // and holds those 2 rows.
        waitFor(() -> recent.getAdapter() != null && recent.getAdapter().getCount() == 2);

        long now = System.currentTimeMillis();
        // Times of 1 and 2 minutes ago fall inside the chosen range, so the count goes from 2 to
        // 4. Newest first, the Cycle event sits above the Cross Trainer one.
        assertEquals(WhenDidIContentProvider.SUCCESS, addFromOtherApp(topic("Cycle").getId(), now - 60000, "ride to work"));
        assertEquals(WhenDidIContentProvider.SUCCESS, addFromOtherApp(topic("Cross Trainer").getId(), now - 120000, "gym"));
        waitFor(() -> recent.getAdapter().getCount() == 4);
        List<String> notes = notesOnTheRecentTab(recent);
        assertEquals("Cycle: ride to work", notes.get(0));
        assertEquals("Cross Trainer: gym", notes.get(1));

        // The first event fetched for Cycle is the one just added. Quantity, price and the exact
        // millisecond time are stored as sent.
        Event added = new EventsStorageUtils(m_db).fetchAllEventsByTopic(topic("Cycle").getId()).get(0);
        assertEquals(2.5, added.getQuantity(), 0);
        assertEquals(4.2, added.getPrice(), 0);
        assertEquals(now - 60000, added.getTimeMs());
    }

    @Test
    public void theProviderRefusesAMissingTimeAnUnknownCategoryAndEventsPastTheLiteCap()
    {
        EventsStorageUtils events = new EventsStorageUtils(m_db);
        long cycle = topic("Cycle").getId();
        // A missing time and topic id 9999 are both refused, and the count stays at the 2 events
        // the install holds.
        assertEquals(WhenDidIContentProvider.FAIL, addFromOtherApp(cycle, null, "no time"));
        assertEquals(WhenDidIContentProvider.FAIL, addFromOtherApp(9999, System.currentTimeMillis(), "no such category"));
        assertEquals(2, events.getEventCount());

        // Fills the database up to MAX_LITE_EVENTS with times 1000 ms apart, each accepted. Once
        // the cap is reached, one more is refused and the count does not change.
        for (int i = events.getEventCount(); i < WhenDidIApplication.MAX_LITE_EVENTS; i++)
        {
            assertEquals(WhenDidIContentProvider.SUCCESS, addFromOtherApp(cycle, 1000L * i, "ride " + i));
        }
        assertEquals(WhenDidIApplication.MAX_LITE_EVENTS, events.getEventCount());
        assertEquals(WhenDidIContentProvider.FAIL, addFromOtherApp(cycle, System.currentTimeMillis(), "one too many"));
        assertEquals(WhenDidIApplication.MAX_LITE_EVENTS, events.getEventCount());
    }
}
