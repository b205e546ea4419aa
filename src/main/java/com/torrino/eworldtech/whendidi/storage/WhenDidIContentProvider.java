/*
 * Serves the app's database to other components through content URIs, with one write path that
 * records an event for a topic. The static UriMatcher turns each path into an int code; query
 * dispatches on that code to a storage helper built per call on the adapter from the
 * DatabaseAccessor created in onCreate. update handles only topicevents/<id>: it reads optional
 * values, checks the time and the topic, enforces a stored-event cap, adds the event, then updates
 * the widget and notifies observers. getType, insert and delete return null or 0 without touching
 * data.
 */
package com.torrino.eworldtech.whendidi.storage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.torrino.eworldtech.whendidi.data.Event;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.utils.Logger;
import com.torrino.eworldtech.whendidi.widget.MainWidgetProvider;

public class WhenDidIContentProvider extends ContentProvider
{
	/**
	 * Every content URI below is built from this authority, and the matcher only matches URIs that
	 * carry it.
	 */
	private static final String AUTHORITY = "com.torrino.eworldtech.whendidilite.contentprovider";

	/**
	 * Keys looked up in the ContentValues given to update; an absent key leaves the default set
	 * there.
	 */
	private static final String QUANTITY_KEY = "quantity";
	private static final String TIME_KEY = "time";
	private static final String PRICE_KEY = "price";
	private static final String APPNAME_KEY = "appname";
	private static final String NOTE_KEY = "note";

	public static final String TOPICS_BASE_PATH = "topics";
	public static final String TOPIC_EVENTS_BASE_PATH = "topicevents";
	public static final String MEASUREMENTS_BASE_PATH = "measurements";
	public static final String FAVOURITES_BASE_PATH = "favourites";
	public static final String EVENTS_BASE_PATH = "events";
	public static final String APP_DATA_BASE_PATH = "appdata";
	public static final String END_TIMES_BASE_PATH = "endtimes";	
	public static final String ALERTS_BASE_PATH = "alerts";	

	private static final String MEASUREMENTS_TYPE_BASE_PATH = "measurementstype";
	public static final String TOPICS_MEASUREMENTS_TYPE_PATH = "topicsmeasurementtype";

	public static final String TOPIC_CONTENT_TYPE = "vnd.android.cursor.dir/topics";
	public static final String TOPIC_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/topic";
	/**
	 * update returns these in place of a changed-row count.
	 */
	public static final int SUCCESS = 1;
	public static final int FAIL = 0;

	// Mark these as public static so clients can refer to them directly.
	public static final Uri CONTENT_TOPICS_URI = Uri.parse("content://" + AUTHORITY + "/" + TOPICS_BASE_PATH);
	public static final Uri TOPIC_MEASUREMENTS_TYPE_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TOPICS_MEASUREMENTS_TYPE_PATH);
	public static final Uri EVENTS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + EVENTS_BASE_PATH);
	public static final Uri TOPIC_EVENTS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TOPIC_EVENTS_BASE_PATH);
	public static final Uri MEASUREMENTS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + MEASUREMENTS_BASE_PATH);
	public static final Uri FAVOURITES_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + FAVOURITES_BASE_PATH);
	public static final Uri APP_DATA_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + APP_DATA_BASE_PATH);
	public static final Uri END_TIMES_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + END_TIMES_BASE_PATH);
	public static final Uri ALERTS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + ALERTS_BASE_PATH);	

	public static final int TOPICS = 10;
	private static final int EVENTS = 20;
	private static final int TOPIC_EVENTS = 21;
	public static final int TOPICS_MEASUREMENTS_TYPE = 11;
	private static final int MEASUREMENTS = 30;
	private static final int MEASUREMENTS_TYPE = 31;
	private static final int FAVOURITES = 40;
	private static final int APP_DATA = 50;
	private static final int END_TIMES = 60;	
	private static final int ALERTS = 70;	

	/**
	 * With NO_MATCH, unregistered paths match as -1, which query turns into
	 * IllegalArgumentException and update into FAIL. The "/#" patterns accept only a numeric last
	 * segment, so the parseLong and parseInt calls below receive digits.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static
	{
		sURIMatcher.addURI(AUTHORITY, TOPICS_BASE_PATH, TOPICS);
		sURIMatcher.addURI(AUTHORITY, EVENTS_BASE_PATH, EVENTS);
		sURIMatcher.addURI(AUTHORITY, TOPIC_EVENTS_BASE_PATH + "/#", TOPIC_EVENTS);
		sURIMatcher.addURI(AUTHORITY, TOPICS_MEASUREMENTS_TYPE_PATH + "/#", TOPICS_MEASUREMENTS_TYPE);
		sURIMatcher.addURI(AUTHORITY, MEASUREMENTS_BASE_PATH, MEASUREMENTS);
		sURIMatcher.addURI(AUTHORITY, FAVOURITES_BASE_PATH, FAVOURITES);
		sURIMatcher.addURI(AUTHORITY, APP_DATA_BASE_PATH, APP_DATA);
		sURIMatcher.addURI(AUTHORITY, END_TIMES_BASE_PATH, END_TIMES);		
		sURIMatcher.addURI(AUTHORITY, ALERTS_BASE_PATH, ALERTS);		
	}

	/**
	 * Built in onCreate; query and update both read it, so they depend on onCreate having run
	 * first.
	 */
	DatabaseAccessor m_dbAccessor = null;

	@Override
	public boolean onCreate()
	{
		m_dbAccessor = new DatabaseAccessor(getContext());
		return false;
	}

	/**
	 * sortOrder and selectionArgs are not used by any branch; projection matters only when a
	 * selection is given for measurements, favourites or app data.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		WhenDidIDatabaseAdapter dbAdapter = m_dbAccessor.getDBAdapter();
		Cursor cursor;

		int uriType = sURIMatcher.match(uri);
		if(uriType == TOPICS)
		{
			// Default construction leaves m_fetchArchived false, so archived topics are left out
			// here.
			TopicsStorageUtils storageUtil = new TopicsStorageUtils(dbAdapter);
			cursor = storageUtil.fetchCursorAllTopics();
		}
		else if(uriType == EVENTS)// return all previously stored events.
		{
			EventsStorageUtils storageUtil = new EventsStorageUtils(dbAdapter);
			cursor = storageUtil.fetchCursorBySelection(selection);
		}
		else if(uriType == TOPIC_EVENTS)// return events for a topic.
		{
			// When a selection is given, the topic id in the path is not used and the selection
			// alone picks the rows.
			EventsStorageUtils storageUtil = new EventsStorageUtils(dbAdapter);
			String lastPathValue = uri.getLastPathSegment();
			long topicId = Long.parseLong(lastPathValue);
			if(selection == null)
				cursor = storageUtil.fetchCursorAllTopicEvents(topicId);
			else
				cursor = storageUtil.fetchCursorBySelection(selection);
		}
		else if(uriType == TOPICS_MEASUREMENTS_TYPE) // the last path segment is the measurement type.
		{
			// For example, topicsmeasurementtype/2 returns topics whose measurement has type 2.
			TopicsStorageUtils storageUtil = new TopicsStorageUtils(dbAdapter);
			String stringType = uri.getLastPathSegment();
			int measurementTypeInt = Integer.parseInt(stringType);
			cursor = storageUtil.fetchCursorByMeasurementType(measurementTypeInt);
		}
		else if(uriType == MEASUREMENTS)
		{
			MeasurementStorageUtils storageUtil = new MeasurementStorageUtils(dbAdapter);
			if(selection == null || selection.length() <= 0)
				cursor = storageUtil.fetchCursorForAll();
			else
				cursor = storageUtil.query(selection, projection);
		}
		else if(uriType == FAVOURITES)
		{
			FavouritesStorageUtils storageUtil = new FavouritesStorageUtils(dbAdapter);
			if(selection == null || selection.length() <= 0)
				cursor = storageUtil.fetchAllFavouritesCursor();
			else
				cursor = storageUtil.query(selection, projection);
		}
		else if(uriType == APP_DATA)
		{
			AppDataStorageUtils storageUtil = new AppDataStorageUtils(dbAdapter);
			if(selection == null || selection.length() <= 0)
				cursor = storageUtil.cursorAllData();
			else
				cursor = storageUtil.query(selection, projection);
		}
		else if(uriType == END_TIMES)
		{
			AlertsStorageUtils storageUtil = new AlertsStorageUtils(dbAdapter);
			cursor = storageUtil.fetchCursorAllPredefinedEndTimes();
		}
		else if(uriType == ALERTS)
		{
			AlertsStorageUtils storageUtil = new AlertsStorageUtils(dbAdapter);
			cursor = storageUtil.fetchCursorAllAlerts();
		}
		else
		{
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		return cursor;

	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	/**
	 * Only TOPIC_EVENTS is handled. Quantity and price default to 0 and the app name to "UNKNOWN";
	 * time defaults to -1, so a missing time fails the check below.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		WhenDidIDatabaseAdapter dbAdapter = m_dbAccessor.getDBAdapter();
		int uriType = sURIMatcher.match(uri);
		if(uriType == TOPIC_EVENTS)
		{
			EventsStorageUtils eventStorage = new EventsStorageUtils(dbAdapter);
			TopicsStorageUtils topicStorage = new TopicsStorageUtils(dbAdapter);

			double quantity = 0;
			long time = -1;
			double price = 0;
			String appName = "UNKNOWN";
			String note = null;

			if(values.containsKey(QUANTITY_KEY))
				quantity = values.getAsDouble(QUANTITY_KEY);
			if(values.containsKey(TIME_KEY))
				time = values.getAsLong(TIME_KEY);
			if(values.containsKey(PRICE_KEY))
				price = values.getAsDouble(PRICE_KEY);
			if(values.containsKey(APPNAME_KEY))
				appName = values.getAsString(APPNAME_KEY);
			if(values.containsKey(NOTE_KEY))
				note = values.getAsString(NOTE_KEY);

			// make sure timestamp came in OK:
			if(time < 0)
				return FAIL;

			String lastPathValue = uri.getLastPathSegment();
			long topicId = Long.parseLong(lastPathValue);
			// fetchTopicById uses queryAll, so an archived topic still accepts events.
			Topic topic = topicStorage.fetchTopicById(topicId);

			if(topic == null)
			{
				return FAIL;
			}

			Event evt = new Event();

			evt.setQuantity(quantity);
			evt.setTimeMs(time);
			evt.setPrice(price);
			evt.setNote(note);

			try
			{
				// if we already have a certain number of events, don't store this event.
				boolean hasExceeded = eventLimitExceeded(eventStorage);
				if(hasExceeded)
				{
					Logger.logError("Event limit reached from " + appName);
					return FAIL;
				}

				// addEvent may throw StorageException, which the catch below turns into FAIL; the
				// widget broadcast and notifyChange run only after the event is stored.
				eventStorage.addEvent(evt, topic);
				// Send broadcast to update homescreen widget.
				Context context = getContext();
				MainWidgetProvider.broadCastUpdate(context, topicId);
				// Notify anyone else who cares:

				context.getContentResolver().notifyChange(uri, null);
				return SUCCESS;
			}
			catch(StorageException e)
			{
				Logger.logError("Unable to update event from " + appName, e);
				return FAIL;
			}

		}

		return FAIL;
	}

	/**
	 * Returns true once 31 or more events are stored: with 30 the new event is allowed, with 31 it
	 * is refused. Being protected, it can be overridden.
	 */
	protected boolean eventLimitExceeded(EventsStorageUtils eventStorage)
	{
		int maxEventsAllowed = 31;
		int eventCount = eventStorage.getEventCount();
		boolean hasExceeded = eventCount >= maxEventsAllowed;
		return hasExceeded;
	}


}
