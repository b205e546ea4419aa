/*
 * Loads a topic's events starting from the beginning of a given month, week or day, and sums their
 * quantities and prices. Each fetch method first moves the Calendar to the period's first day,
 * except the day variant, which uses the given day. It takes the start of that day in milliseconds
 * and passes it to fetchCursorAllTopicEventsFromDate. It then converts the cursor to a list and
 * closes the cursor.
 */
package com.torrino.eworldtech.whendidi.utils;

import android.database.Cursor;

import com.torrino.eworldtech.whendidi.data.Event;
import com.torrino.eworldtech.whendidi.storage.EventsStorageUtils;
import com.torrino.eworldtech.whendidi.storage.WhenDidIDatabaseAdapter;

import java.util.Calendar;
import java.util.List;

public class StatsUtils {

    private final EventsStorageUtils m_eventsStorage;

    public StatsUtils(WhenDidIDatabaseAdapter dbAdapter) {
        m_eventsStorage = new EventsStorageUtils( dbAdapter );
    }

    /**
     * Moves the caller's Calendar to the first of its month. Example: a calendar on 17 March gives
     * a start time at the beginning of 1 March.
     */
    public List<Event> getEventsForMonth(long topicId, Calendar cal) {
        cal.set( Calendar.DAY_OF_MONTH, 1 );
        long startTimeInMs = DateUtils.toStartOfDay( cal.getTimeInMillis() );
        Cursor cursor = m_eventsStorage.fetchCursorAllTopicEventsFromDate( topicId, startTimeInMs );
        List<Event> allEventsList = m_eventsStorage.cursorToList( cursor );
        cursor.close();
        return allEventsList;
    }

    public List<Event> getEventsForDay(long topicId, Calendar cal) {
        long startTimeInMs = DateUtils.toStartOfDay( cal.getTimeInMillis() );
        Cursor cursor = m_eventsStorage.fetchCursorAllTopicEventsFromDate( topicId, startTimeInMs );
        List<Event> allEventsList = m_eventsStorage.cursorToList( cursor );
        cursor.close();
        return allEventsList;
    }

    /**
     * Moves the caller's Calendar to the first day of its week, which is Sunday or Monday
     * depending on getFirstDayOfWeek.
     */
    public List<Event> getEventsForWeek(long topicId, Calendar cal) {
        cal.set( Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek() );
        long startTimeInMs = DateUtils.toStartOfDay( cal.getTimeInMillis() );
        Cursor cursor = m_eventsStorage.fetchCursorAllTopicEventsFromDate( topicId, startTimeInMs );
        List<Event> allEventsList = m_eventsStorage.cursorToList( cursor );
        cursor.close();
        return allEventsList;
    }

    /**
     * Adds each event's quantity into a long. An empty list gives 0, and quantities 2 and 3 give
     * 5.
     */
    public long calculateQuantityTotal( List<Event> eventList ) {
        long quantityTotal = 0;
        for ( Event event : eventList ) {
            quantityTotal += event.getQuantity();
        }
        return quantityTotal;
    }

    /**
     * Sums prices as a double the same way; an empty list gives 0.0.
     */
    public double calculatePriceTotal( List<Event> eventList ) {
        double priceTotal = 0d;
        for ( Event event : eventList ) {
            priceTotal += event.getPrice();
        }
        return priceTotal;
    }
}
