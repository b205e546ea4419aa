/*
 * Reads, writes and counts rows of the events table for the app's topics, and turns cursor rows
 * into Event objects by column position. The day and range fetchers load a broad, time-bounded set
 * from the database and then filter it in Java. The add, resync and delete paths recount a topic's
 * events inside a transaction and store that number in topics.count. Add, update and delete report
 * to the observers registered with StorageObservers, and the ContentResolver overloads also signal
 * TOPIC_EVENTS_CONTENT_URI.
 */
package com.torrino.eworldtech.whendidi.storage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.torrino.eworldtech.whendidi.data.Event;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.errors.ErrorCode;
import com.torrino.eworldtech.whendidi.utils.DateUtils;
import com.torrino.eworldtech.whendidi.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EventsStorageUtils {

	private WhenDidIDatabaseAdapter m_dbAdapter;

	/**
	 * Column order matters: createEventFromCursor reads fields by index, so any projection it
	 * parses must list these columns in exactly this order.
	 */
	public static String [] ALL_COLUMNS = {"_id", 
		"time", 
		"quantity", 
		"price", 
		"eventtopicid", 
		"custom"};

	public EventsStorageUtils(WhenDidIDatabaseAdapter dbAdapter) {
		m_dbAdapter = dbAdapter;
	}

	public List<Event> fetchAllEventsByTopic( Topic topic )  {
		return fetchAllEventsByTopic(topic.getId());
	}
	
	public List<Event> fetchTopicEventsForToday(long id)
	{
		// The SQL lower bound is one day back from now, which always reaches before the start of
		// today; the loop below then keeps only events DateUtils.isToday accepts. At 10:00, for
		// example, the query returns events after 10:00 yesterday, and the filter drops
		// yesterday's afternoon events.
		Calendar yesterday = Calendar.getInstance();	
		yesterday.add(Calendar.DATE, -1);
		Cursor cursor = fetchCursorAllTopicEventsFromDate(id, yesterday.getTime());
		List<Event> allEventsList = cursorToList(cursor);
		cursor.close();
		
		List<Event> eventsTodayList = new ArrayList<Event>();
		for(Event event : allEventsList)
		{
			long eventDateMs = event.getTimeMs();
			if(DateUtils.isToday(eventDateMs)) {
				eventsTodayList.add(event);
			}
		}
		
		return eventsTodayList;
	}
	
	public List<Event> fetchTopicEventsForDay(long id,Calendar cal)
	{
		// A null cal yields an empty list without touching the database.
		List<Event> eventsTodayList = new ArrayList<Event>(); 
		if(cal != null) {
			
			// The one-day shift is applied to the DateUtils.copy result rather than to cal itself.
			// The query has no upper bound, so every later event is loaded and the isSameDay check
			// does the actual day selection.
			Calendar yesterday = DateUtils.copy(cal);
			yesterday.add(Calendar.DATE, -1);
			Cursor cursor = fetchCursorAllTopicEventsFromDate(id, yesterday.getTimeInMillis());
			List<Event> allEventsList = cursorToList(cursor);
			cursor.close();
			
			for(Event event : allEventsList)
			{
				long eventDateMs = event.getTimeMs();
				if(DateUtils.isSameDay(eventDateMs, cal)) {
					eventsTodayList.add(event);
				}
			}
		}
		return eventsTodayList;
	}

	public List<Event> fetchTopicEventsForDateRange(long id,Calendar from, Calendar to) {
		Calendar yesterday = Calendar.getInstance();	
		yesterday.add(Calendar.DATE, -1);
						
		// The effective range is from-exclusive and to-exclusive: the SQL bound time > from drops
		// an event at exactly from before the from <= check runs. Only the lower bound goes into
		// the query; to is applied in the loop.
		long fromDateMs = from.getTimeInMillis();
		long toDateMs = to.getTimeInMillis();

		Cursor cursor = fetchCursorAllTopicEventsFromDate(id, fromDateMs);
		List<Event> allEventsList = cursorToList(cursor);
		cursor.close();
		
		List<Event> eventsTodayList = new ArrayList<Event>();
		for(Event event : allEventsList)
		{
			long eventDateMs = event.getTimeMs();
			if(fromDateMs <= eventDateMs && eventDateMs < toDateMs) {
				eventsTodayList.add(event);
			}
		}
		
		return eventsTodayList;
	}

	public List<Event> fetchAllEventsByTopic( long topicId )  {
		// Uses ALL_COLUMNS so cursorToList can parse the rows, which come back newest first.
		Cursor eventsCursor = fetchCursorAllTopicEvents(topicId, ALL_COLUMNS);
		List<Event> eventsList = cursorToList(eventsCursor);
		eventsCursor.close();
		return   eventsList;
	}

	public Event fetchById(long eventId)
	{
		Event event = null;
		String selection = "_id=" + eventId ;
		Cursor cursor = null;

		try {

			cursor = m_dbAdapter.getDatabase().query("events", 
					ALL_COLUMNS, selection, 
					null, null, null, null);

			// An empty result returns null, and the finally block still closes the cursor on that
			// early return.
			if (!cursor.moveToFirst()) {
			    return event;
			}
			
			// cursorToList moves back to the first row itself, so the earlier moveToFirst does not
			// cause a row to be skipped.
			List<Event> eventsList  = cursorToList(cursor);
			if(eventsList.size() > 0){
				event = eventsList.get(0);
			}
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}			
		}
		return event;
	}

	public Event lastTopicEvent( long topicId  ) {
		Event event = null;

		Cursor cursor = null;

		try {

			String selection = "eventtopicid=" + topicId ;

			// Ordering by time DESC with a limit of "1" returns only the topic's newest event, or
			// null when the topic has none.
			cursor = m_dbAdapter.getDatabase().query("events", ALL_COLUMNS, selection, null, null, 
					null, "time DESC", "1");


			if (!cursor.moveToFirst()) {
			    return event;
			}
			
			event = createEventFromCursor(cursor);
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}

		return event;
	}

	public Cursor fetchCursorAllTopicEvents( long topicId  )
	{
		return fetchCursorAllTopicEvents(topicId, ALL_COLUMNS);	
	}
	
	/**
	 * selection is used as the raw WHERE text with no bound arguments; a null selection returns
	 * every event, newest first.
	 */
	public Cursor fetchCursorBySelection(String selection) {
		return m_dbAdapter.getDatabase().query("events", ALL_COLUMNS, 
				selection, null, null, null, 
				"time DESC");
	}
	
	public Cursor fetchCursorAllTopicEventsFromDate( long topicId, Date dateFrom  ) {
		String selection = "eventtopicid=" + topicId +
				" AND time > " + dateFrom.getTime() + " ";

		return m_dbAdapter.getDatabase().query("events", ALL_COLUMNS, 
				selection, null, null, 
				null, "time DESC");

	}
	
	/**
	 * Same filter as fetchCursorAllTopicEventsFromDate, but with the oldest event first.
	 */
	public Cursor fetchCursorAllTopicEventsFromDateAsc( long topicId, Date dateFrom  ) {
		String selection = "eventtopicid=" + topicId +
				" AND time > " + dateFrom.getTime() + " ";

		return m_dbAdapter.getDatabase().query("events", ALL_COLUMNS, 
				selection, null, null, 
				null, "time ASC");

	}
	
	public Cursor fetchCursorAllTopicsEventsFromDate( long [] topicIds, Date dateFrom )
	{
		return fetchCursorAllTopicsEventsFromDate(topicIds, dateFrom.getTime()) ;
	}
	
	/**
	 * Builds the IN list by joining the ids with commas, so {3, 7} gives "eventtopicid IN (3,7)".
	 * SELECT * leaves the column order to the table definition, unlike the ALL_COLUMNS queries.
	 */
	public Cursor fetchCursorAllTopicsEventsFromDate( long [] topicIds, long dateFromMs )  {

		String sql = "SELECT * FROM events";

		sql += " WHERE eventtopicid IN (";
		for( int i=0; i< topicIds.length; ++i ) {
			sql += topicIds[i];
			if( i < topicIds.length -1 ) {
				sql += ",";
			}
		}
		sql += ")";

		sql += " AND time > " + dateFromMs + " ";
		sql += " ORDER BY time DESC";
		
		Cursor cursor =  m_dbAdapter.getDatabase().rawQuery(sql, null);
		return cursor;	
	}
	
	public Cursor fetchCursorAllTopicEventsFromDate( long topicId, long dateFromMs  ) {
		String selection = "eventtopicid=" + topicId +
				" AND time > " + dateFromMs + " ";

		return m_dbAdapter.getDatabase().query("events", ALL_COLUMNS, 
				selection, null, null, 
				null, "time DESC");

	}
	
	/**
	 * The columns varargs becomes the projection; rows from any other projection are not in the
	 * order createEventFromCursor expects.
	 */
	public Cursor fetchCursorAllTopicEvents( long topicId, String ...columns  )
	{
		String selection =  "eventtopicid=" + topicId ;
		return m_dbAdapter.getDatabase().query("events", columns, 
				selection, null, null, 
				null, "time DESC");	
	}

	public void addEvent( ContentResolver contentResolver, Event event, Topic topic ) 
	throws StorageException {
		addEvent(event, topic);
		
		// Runs only after addEvent returns; if addEvent throws, no content notification is sent.
		contentResolver.notifyChange(WhenDidIContentProvider.TOPIC_EVENTS_CONTENT_URI, null);
	}

	public long addEvent( Event event, Topic topic  )
	throws StorageException	{
		long id;
		try {
			m_dbAdapter.getDatabase().beginTransaction();

			// These checks run after the transaction has begun. A throw ends the transaction in
			// finally without setTransactionSuccessful, so nothing is committed.
			if( topic == null) {
				throw new StorageException("topic is null", ErrorCode.ADD_EVENT_TOPIC_NULL );
			}
			if(!topic.isStored()){
				throw new StorageException("topic ["+topic.getName()+"] is not stored",ErrorCode.ADD_EVENT_TOPIC_NOT_STORED);
			} else if( topic.getId() == 0 ) {
				throw new StorageException("topic ["+topic.getName()+"] has no id",ErrorCode.ADD_EVENT_TOPIC_NO_ID);
			}

			//Create and populate a ContentValues map
			ContentValues values = new ContentValues();
			values.put("quantity", event.getQuantity());
			values.put("price", event.getPrice());
			values.put("eventtopicid", topic.getId() );
			values.put("time", event.getTimeMs() );

			// A null note is left out of the insert, so the custom column takes its table default.
			if(event.getNote() != null)
				values.put("custom", event.getNote() );

			// insert returns the new row id (-1 on failure in SQLiteDatabase), and that id is
			// written back to the event together with the topic id.
			id = m_dbAdapter.getDatabase().insert("events", null, values);	
			event.setTopicId(topic.getId());
			event.setId(id);
			
			// The recount runs inside the same transaction and so includes the new row. A topic
			// with 4 events, for example, ends up with count 5 in both the topics table and the
			// Topic object.
			int eventCount = getEventCount(topic.getId());	
			
			m_dbAdapter.getDatabase().execSQL( 	"UPDATE topics" +
					" SET count=? "+
					"WHERE _id=?", new String[] {""+eventCount, ""+topic.getId()} );

			topic.setEventCount(eventCount);

			m_dbAdapter.getDatabase().setTransactionSuccessful();

		} finally {
			m_dbAdapter.getDatabase().endTransaction();
			// Because this runs in finally, observers hear ADD for any non-null topic, even when a
			// check above threw.
			if( topic != null ) {
				notifyObservers(Action.ADD,topic.getId());
			}
		}
		return id;
	}
	
	public void resyncEvent( Event event ) throws StorageException	{
		try {
			m_dbAdapter.getDatabase().beginTransaction();

			if( event.getTopicId() == 0 ) {
				throw new StorageException("topic is not defined",ErrorCode.ADD_EVENT_TOPIC_NOT_STORED);
			} 

			//Create and populate a ContentValues map
			ContentValues values = new ContentValues();
			// Unlike addEvent, this inserts the event's existing _id explicitly so the row keeps
			// its id. It does not update a Topic object or notify observers.
			values.put("_id", event.getId() );
			values.put("quantity", event.getQuantity());
			values.put("price", event.getPrice());
			values.put("eventtopicid", event.getTopicId() );
			values.put("time", event.getTimeMs() );

			if(event.getNote() != null)
				values.put("custom", event.getNote() );

			long id = m_dbAdapter.getDatabase().insert("events", null, values);	
			event.setId(id);
			
			// The recount uses event.getTopicId() and is stored only in the topics table.
			int eventCount = getEventCount(event.getTopicId());	
			
			m_dbAdapter.getDatabase().execSQL( 	"UPDATE topics" +
					" SET count=? "+
					"WHERE _id=?", new String[] {""+eventCount, ""+event.getTopicId()} );

			m_dbAdapter.getDatabase().setTransactionSuccessful();

		} finally {
			m_dbAdapter.getDatabase().endTransaction();
		}
	}

	public void updateEvent(ContentResolver contentResolver, Event event) {
		updateEvent(event);
		
		contentResolver.notifyChange(WhenDidIContentProvider.TOPIC_EVENTS_CONTENT_URI, null);
	}
	
	public void updateEvent(Event event) {

		ContentValues values = new ContentValues();
		values.put("time", event.getTimeMs() );
		values.put("price", event.getPrice() );
		values.put("quantity", event.getQuantity() );
		values.put("eventtopicid", event.getTopicId() );

		// With a null note, custom is left as it was rather than cleared, because keys absent from
		// values are not updated.
		if(event.getNote() != null) 
			values.put("custom", event.getNote() );			

		// Runs outside a transaction and matches the row by _id. Observers then hear UPDATE for
		// the event's current topic id.
		m_dbAdapter.getDatabase().update("events", values, 
				"_id= "+ event.getId(), null);

		notifyObservers(Action.UPDATE,event.getTopicId());
	}

	public void delete( Event event, Topic topic ) {	
		delete(event.getId(), topic);
	}
	
	public void delete( long eventId, Topic topic ) {	
		try {
			m_dbAdapter.getDatabase().beginTransaction();	

			//Perform the delete.
			String selection = "_id=" +eventId;
			m_dbAdapter.getDatabase().delete("events", selection, null);
					
			// The recount follows the delete inside the same transaction, so 5 events become 4 in
			// topics.count and on topic. topic must be non-null because its id is read here.
			int eventCount = getEventCount(topic.getId());	
			
			m_dbAdapter.getDatabase().execSQL( 	"UPDATE topics" +
					" SET count=? "+
					"WHERE _id=?", new String[] {""+eventCount, ""+topic.getId()} );

			topic.setEventCount(eventCount);

			m_dbAdapter.getDatabase().setTransactionSuccessful();
		}
		finally{
			m_dbAdapter.getDatabase().endTransaction();
		}
		// Placed after finally, so observers hear DELETE only when the transaction code did not
		// throw.
		notifyObservers(Action.DELETE,topic.getId());		
	}
	
	enum Action
	{
		ADD,
		DELETE,
		UPDATE
	}
	
	private void notifyObservers( Action action, long topicId )
	{
		// The list is read from StorageObservers.INSTANCE at call time, and each observer gets the
		// one callback that matches action.
		List<EventsChangeObserver> list = StorageObservers.INSTANCE.getEventsChangeObserversList(); 
		
		for(EventsChangeObserver eventsChangeObserver : list)
		{
			switch(action)
			{
			case ADD:
				eventsChangeObserver.onAddEvent(topicId);
				break;
			case DELETE:
				eventsChangeObserver.onDeleteEvent(topicId);
				break;
			case UPDATE:
				eventsChangeObserver.onUpdateEvent(topicId);
				break;
			}
		}
	}
	
	public int getEventCount(long topicId)
	{
		// count(*) always returns exactly one row, so moveToFirst succeeds and getInt(0) reads the
		// total; a topic with no events gives 0.
		String sql = "select count(*) from events where eventtopicid=?";
		Cursor cursor = m_dbAdapter.getDatabase().rawQuery(sql, new String[] {""+topicId});
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}
	
	public int getEventCount()
	{
		String sql = "select count(*) from events";
		Cursor cursor = m_dbAdapter.getDatabase().rawQuery(sql, null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}
	
	public int countForSql(String whereClause)
	{
		int count = 0;
		
		// A blank clause returns 0 without querying, not the total row count. Otherwise
		// whereClause is appended verbatim after WHERE.
		if(!StringUtils.isBlank(whereClause))
		{
			String sql = "select count(*) from events where "+whereClause;
			Cursor cursor = m_dbAdapter.getDatabase().rawQuery(sql, null);
			cursor.moveToFirst();
			count = cursor.getInt(0);
			cursor.close();
		}
		
		return count;
	}
	
	/**
	 * Reads by position: 0 is _id, 1 is time in ms, 2 is quantity, 3 is price, 4 is eventtopicid
	 * and 5 is custom. The cursor must already be on a row.
	 */
	public static Event createEventFromCursor(Cursor cursor) {
		int i = 0;
		
		long id = cursor.getLong(i++);
		long timeMs = cursor.getLong(i++) ;
		double value = cursor.getDouble(i++);
		double price = cursor.getDouble(i++);
		long topicId = cursor.getLong(i++);
		String note = cursor.getString(i++);
		
		Event event = new Event();
		event.setId(id);
		event.setTimeMs(timeMs);
		event.setQuantity(value);
		event.setPrice(price);
		event.setTopicId(topicId);
		event.setNote(note);
		
		return event;
	}
	
	/**
	 * On an empty cursor, moveToFirst leaves it after the last row, and the isAfterLast check
	 * returns an empty list. Otherwise each row is read once until moveToNext fails. The caller
	 * still has to close the cursor.
	 */
	public List<Event> cursorToList(Cursor cursor) {
		cursor.moveToFirst();
		List<Event> topicsList = new ArrayList<Event>();

		if (cursor.isAfterLast()) {
			return topicsList;
		}

		do {
			Event event = createEventFromCursor(cursor);
			topicsList.add(event);

		} while (cursor.moveToNext());

		return topicsList;
	}
}
