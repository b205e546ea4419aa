/*
 * Robolectric tests for the storage layer: categories (topics), events, measurements, quick links
 * (favourites) and alerts. Each test runs against the database adapter that freshInstall()
 * returns, and checks results through the storage utilities and through direct SQL row counts. The
 * tests cover the sample data written on first open, cascading deletes when a category goes, and
 * the per-category event count that adding and deleting events must keep in step with the events
 * table.
 */
package com.torrino.eworldtech.whendidi.storage;

import android.database.DatabaseUtils;

import com.torrino.eworldtech.whendidi.alerts.AlertEndTime;
import com.torrino.eworldtech.whendidi.alerts.PredefinedEndTime;
import com.torrino.eworldtech.whendidi.alerts.RecurringInfo;
import com.torrino.eworldtech.whendidi.alerts.RecurringType;
import com.torrino.eworldtech.whendidi.alerts.TopicAlert;
import com.torrino.eworldtech.whendidi.data.Event;
import com.torrino.eworldtech.whendidi.data.Favourite;
import com.torrino.eworldtech.whendidi.data.FavouriteType;
import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.data.MeasurementFormatType;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.data.TopicType;
import com.torrino.eworldtech.whendidi.errors.ErrorCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.torrino.eworldtech.whendidi.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class StorageTest
{
    private WhenDidIDatabaseAdapter m_db;
    private TopicsStorageUtils m_topics;
    private EventsStorageUtils m_events;

    @Before
    public void setUp() throws Exception
    {
        // A new adapter for each test, so every test starts from the sample data: 5 visible
        // categories, 2 events, 3 quick links and 12 measurements.
        m_db = freshInstall();
        m_topics = new TopicsStorageUtils(m_db);
        m_events = new EventsStorageUtils(m_db);
    }

    /**
     * Builds an event that has not been stored. Tests read getId() after addEvent, so they rely on
     * addEvent to write the new id back into this object.
     */
    private Event event(long timeMs, double quantity, String note)
    {
        Event event = new Event();
        event.setTimeMs(timeMs);
        event.setQuantity(quantity);
        event.setNote(note);
        return event;
    }

    /**
     * Counts rows with plain SQL instead of the storage utilities, so a delete can be checked
     * table by table. The id is bound as a string: rows("alerts", "topicid", 7) counts rows where
     * topicid = "7".
     */
    private long rows(String table, String column, long id)
    {
        return DatabaseUtils.queryNumEntries(m_db.getDatabase(), table, column + "=?", new String[] {"" + id});
    }

    @Test
    public void firstOpenCreatesSchemaWithSampleData()
    {
        assertEquals(12, new MeasurementStorageUtils(m_db).fetchAllMeasurementsList().size());
        StringBuilder names = new StringBuilder();
        for (Topic topic : m_topics.fetchAllTopicsList())
        {
            names.append(topic.getName()).append(';');
            // Passing the name as the message means a failure names the category whose stored
            // count differs from the real number of its events.
            assertEquals(topic.getName(), m_events.getEventCount(topic.getId()), topic.getEventCount());
        }
        // Every name is followed by ';', including the last one, so the expected string ends with
        // a separator.
        assertEquals("Cross Trainer;Cycle;Haircut;Petrol;Work Lunch;", names.toString());
        assertEquals(2, m_events.getEventCount());
        assertEquals(3, new FavouritesStorageUtils(m_db).fetchAllFavouritesList().size());
        StringBuilder ends = new StringBuilder();
        for (PredefinedEndTime end : new AlertsStorageUtils(m_db).fetchAllPredefinedEndTimesList())
        {
            ends.append(end.getEndTimeHHMM()).append(';');
        }
        // End times are stored as HHMM integers, so 900 means 09:00 and 2200 means 22:00.
        assertEquals("900;1200;1800;2200;", ends.toString());
        assertTrue(new AlertsStorageUtils(m_db).fetchAllAlertsList().isEmpty());

        // A second user that opens and closes the database leaves it open for the app
        WhenDidIDatabaseAdapter.getInstance(RuntimeEnvironment.getApplication()).close();
        assertNotNull(m_db.getDatabase());
    }

    @Test
    public void categoryIsAddedChangedAndDeletedWithItsEventsQuickLinksAndAlerts() throws Exception
    {
        Topic topic = new Topic();
        topic.setName("Run");
        topic.setTopicType(TopicType.QUANTITY);
        // A QUANTITY category needs a unit, so this borrows the id of the first sample
        // measurement.
        topic.setMeasurementId(new MeasurementStorageUtils(m_db).fetchAllMeasurementsList().get(0).getId());
        long id = m_topics.addTopic(topic);
        assertEquals(TopicType.QUANTITY, m_topics.fetchTopicById(id).getTopicType());

        topic.setName("Jog");
        topic.setIsArchived(true);
        m_topics.updateTopic(topic);
        assertEquals("Jog", m_topics.fetchTopicById(id).getName());
        assertTrue(m_topics.fetchTopicById(id).isArchived());
        // Five, not six: there are 5 sample categories plus "Jog", but Jog is now archived, and
        // the list leaves out archived categories.
        assertEquals(5, m_topics.fetchAllTopicsList().size());

        // The event, quick link and alert added here give the delete below one dependent row in
        // each of the three tables.
        m_events.addEvent(event(1000L, 5, null), topic);
        Favourite favourite = new Favourite();
        favourite.setDescription("Add event for Jog");
        favourite.setFavouriteType(FavouriteType.ADD_EVENT_TOPIC);
        favourite.setTopicId(id);
        new FavouritesStorageUtils(m_db).addFavourite(favourite);
        TopicAlert alert = new TopicAlert();
        alert.setTopicId(id);
        RecurringInfo info = new RecurringInfo();
        info.setRecurringType(RecurringType.DAILY);
        info.setAlertEndTime(new AlertEndTime(-1, 1930));
        alert.setRecurringInfo(info);
        new AlertsStorageUtils(m_db).addAlert(alert);
        assertEquals(1, rows("alerts", "topicid", id));

        // Deleting the category must also remove its events, quick links and alerts. The totals
        // then return to the sample values of 2 events and 3 quick links.
        m_topics.delete(topic);
        assertNull(m_topics.fetchTopicById(id));
        assertEquals(0, rows("events", "eventtopicid", id));
        assertEquals(0, rows("favourites", "topicid", id));
        assertEquals(0, rows("alerts", "topicid", id));
        assertEquals(2, m_events.getEventCount());
        assertEquals(3, new FavouritesStorageUtils(m_db).fetchAllFavouritesList().size());
    }

    @Test
    public void eventIsAddedChangedAndDeletedKeepingTheCategoryCount() throws Exception
    {
        Topic petrol = topic("Petrol");
        Event event = event(System.currentTimeMillis(), 40, "full tank");
        m_events.addEvent(event, petrol);
        // Petrol has 1 sample event, so the count goes to 2. It must rise both on the passed
        // object and in storage, as the next line reads it back.
        assertEquals(2, petrol.getEventCount());
        assertEquals(2, topic("Petrol").getEventCount());

        event.setQuantity(45);
        m_events.updateEvent(event);
        assertEquals(45, m_events.fetchById(event.getId()).getQuantity(), 0);
        // The new event is timestamped now, so it is the latest Petrol event and its note comes
        // back.
        assertEquals("full tank", m_events.lastTopicEvent(petrol.getId()).getNote());
        // Updating an event must not change the category count.
        assertEquals(2, topic("Petrol").getEventCount());

        m_events.delete(event, petrol);
        assertNull(m_events.fetchById(event.getId()));
        assertEquals(1, topic("Petrol").getEventCount());

        try
        {
            // An unsaved Topic has no stored id, so addEvent has to throw
            // ADD_EVENT_TOPIC_NOT_STORED instead of writing an orphan event.
            m_events.addEvent(event(1000L, 1, null), new Topic());
            fail();
        }
        catch (StorageException e)
        {
            assertEquals(ErrorCode.ADD_EVENT_TOPIC_NOT_STORED, e.getErrorCode());
        }
        // The total is back at the sample value of 2: one event was added and deleted, and the
        // failed add wrote nothing.
        assertEquals(2, m_events.getEventCount());
    }

    @Test
    public void measurementIsAddedAndDeleted()
    {
        MeasurementStorageUtils measurements = new MeasurementStorageUtils(m_db);
        Measurement measurement = new Measurement();
        measurement.setName("laps");
        measurement.setSymbolText("lp");
        measurement.setMeasurementFormat(MeasurementFormatType.LABEL_BEFORE);
        // Adding and deleting takes the sample list from 12 to 13 and back to 12. The symbol and
        // format must survive a round trip through the table.
        long id = measurements.addMeasurement(measurement);
        Measurement stored = measurements.fetchById(id);
        assertEquals("lp", stored.getSymbolText());
        assertEquals(MeasurementFormatType.LABEL_BEFORE, stored.getMeasurementFormat());
        assertEquals(13, measurements.fetchAllMeasurementsList().size());

        measurements.delete(id);
        assertNull(measurements.fetchById(id));
        assertEquals(12, measurements.fetchAllMeasurementsList().size());
    }
}
