/*
 * Reads and writes rows of the topics table through the adapter's database and turns each row into
 * a Topic. Fetch methods build a selection string, pass it to one of the query variants, then
 * convert the cursor into a list or map through createTopicFromCursor, which reads columns by
 * position. The m_fetchArchived flag, set at construction or through setFetchArchived, makes query
 * and queryOrdered add an "archived= 0" filter when it is false; queryAll, queryAllOrdered and
 * fetchCursorById skip that filter. Deleting a topic removes its events, favourites and alerts in
 * the same transaction as the topic row.
 */
package com.torrino.eworldtech.whendidi.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.torrino.eworldtech.whendidi.data.MeasurementType;
import com.torrino.eworldtech.whendidi.data.OperationType;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.data.TopicType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopicsStorageUtils
{
	/**
	 * Order matters: createTopicFromCursor reads indexes 0 to 7 in exactly this order, so
	 * reordering or adding a column here needs the same change there.
	 */
	public final static String[] ALL_COLUMNS = 
	{ 
		"_id",
		"name",
		"description",
		"count",
		"topictype",
		"measurementid",
		"operationtype",
		"archived" 
	};
	
	private final WhenDidIDatabaseAdapter m_dbAdapter;
	/**
	 * When false, query and queryOrdered hide archived topics; it is read on every call, so
	 * setFetchArchived affects later queries on the same instance.
	 */
	private boolean m_fetchArchived;
	
	public TopicsStorageUtils(WhenDidIDatabaseAdapter a_dbAdapter)
	{
		m_dbAdapter = a_dbAdapter;
		m_fetchArchived = false;
	}	

	public TopicsStorageUtils(WhenDidIDatabaseAdapter a_dbAdapter, boolean fetchArchived)
	{
		m_dbAdapter = a_dbAdapter;
		m_fetchArchived = fetchArchived;
	}
	

	/**
	 * Goes through queryAll, so archived topics are found whatever m_fetchArchived is; returns
	 * null when no row has this id, and the finally block closes the cursor on both paths.
	 */
	public Topic fetchTopicById(long a_id)
	{
		Cursor cursor = null;
		try
		{
			cursor = fetchCursorById(a_id, ALL_COLUMNS);
			List<Topic> topicsList = cursorToList(cursor);
			if(topicsList.size() == 0)
				return null;
			return topicsList.get(0);
		}
		finally
		{
			if(cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Keeps topics whose joined measurement row has the given type, with no archived filter; the
	 * caller owns and must close the cursor. Because topics.* is read by position later, the
	 * table's declared column order must match ALL_COLUMNS.
	 */
	public Cursor fetchCursorByMeasurementType(int a_measurementType)
	{
		String sql = "select topics.* from topics join measurement on topics.measurementid=measurement._id where measurement.type=" + a_measurementType;
		Cursor cursor = m_dbAdapter.getDatabase().rawQuery(sql, null);
		return cursor;
	}
	
	public List<Topic> fetchAllTopicsList()
	{
		Cursor cursor = query(null, ALL_COLUMNS);
		List<Topic> topicsList = cursorToList(cursor);
		cursor.close();
		return topicsList;
	}

	public List<Topic> fetchAllTopicsListBySortOrder(String sortOrder)
	{
		return fetchAllTopicsList(null, sortOrder);
	}
	
	public List<Topic> fetchAllTopicsListBySelection(String selection)
	{
		return fetchAllTopicsList(selection, null);
	}
	
	/**
	 * A null or empty sortOrder falls back to query's case-insensitive name ordering; otherwise
	 * the given ORDER BY text is used as is. Both paths apply the archived filter.
	 */
	public List<Topic> fetchAllTopicsList(String selection, String sortOrder)
	{
		List<Topic> topicsList = new ArrayList<Topic>();
		Cursor cursor;
		if(sortOrder == null || sortOrder.length() == 0)
		{
			cursor = query(selection, ALL_COLUMNS);
			topicsList = cursorToList(cursor);
			cursor.close();
		}
		else
		{
			cursor = queryOrdered(selection, sortOrder, ALL_COLUMNS);
			topicsList = cursorToList(cursor);
			cursor.close();
		}

		return topicsList;
	}
	
	/**
	 * Keys are topic ids, so each row gets its own entry.
	 */
	public Map<Long, Topic> fetchAllTopicsMap()
	{
		Cursor cursor = query(null, ALL_COLUMNS);
		Map<Long, Topic> topicsMap = cursorToMap(cursor);
		cursor.close();
		return topicsMap;
	}
	
	public List<Topic> fetchTopicsforMeasurementType(MeasurementType a_type)
	{
		Cursor cursor = fetchCursorByMeasurementType(a_type.getDbValue());
		List<Topic> topicList = cursorToList(cursor);
		cursor.close();
		return topicList;
	}

	public List<Topic> fetchTopicsforMeasurement(long a_measurementId)
	{
		String selection = "measurementid=" + a_measurementId;
		Cursor cursor = query(selection, ALL_COLUMNS);
		List<Topic> topicList = cursorToList(cursor);
		cursor.close();
		return topicList;
	}
	
	public Cursor fetchCursorAllTopics()
	{
		return query(null, ALL_COLUMNS);
	}
	
	/**
	 * Unlike fetchCursorAllTopics, this includes archived topics because queryAll skips
	 * adjustSelection.
	 */
	public Cursor fetchCursorAllStoredTopics()
	{
		return queryAll(null, ALL_COLUMNS);
	}
	
	/**
	 * Picks the topic with the smallest _id, archived or not; returns null when the table is
	 * empty.
	 */
	public Topic getFirstTopic()
	{
		Topic topic = null;
		Cursor cursor = m_dbAdapter.getDatabase().rawQuery("SELECT * FROM topics ORDER BY _id ASC LIMIT 1", null);
		if(cursor.moveToFirst())
			topic = createTopicFromCursor(cursor);

		return topic;
	}
	
	/**
	 * Ordering by name with NOCASE puts "apple" before "Banana", where a plain comparison would
	 * put uppercase first.
	 */
	public Cursor query(String selection, String... columns)
	{
		String adjustedSelection = adjustSelection(selection);
		return m_dbAdapter.getDatabase().query("topics", columns, adjustedSelection, null, null, null, "name COLLATE NOCASE");
	}
	
	public Cursor queryAll(String selection, String... columns)
	{
		return m_dbAdapter.getDatabase().query("topics", columns, selection, null, null, null, "name COLLATE NOCASE");
	}
	
	
	public Cursor queryOrdered(String selection, String sortOrder, String... columns)
	{
		String adjustedSelection = adjustSelection(selection);
		return m_dbAdapter.getDatabase().query("topics", columns, adjustedSelection, null, null, null, sortOrder);
	}

	public Cursor queryAllOrdered(String selection, String sortOrder, String... columns)
	{
		return m_dbAdapter.getDatabase().query("topics", columns, selection, null, null, null, sortOrder);
	}
	
	/**
	 * Uses queryAll, so lookups by id ignore the archived flag.
	 */
	public Cursor fetchCursorById(long a_id, String... columns)
	{
		String selection = "_id=" + a_id;
		return queryAll(selection, columns);
	}	
	
	/**
	 * Count is stored as 0 whatever the topic holds; the returned row id is written back into the
	 * topic, which is then marked stored. SQLite's insert returns -1 on failure, and that value is
	 * set as the id too.
	 */
	public long addTopic(Topic a_topic)
	{
		ContentValues values = new ContentValues();	
		values.put("name", a_topic.getName());
		values.put("description", a_topic.getDescription());
		values.put("count", 0);
		values.put("topictype", a_topic.getTopicType().getDbValue());
		values.put("measurementid", a_topic.getMeasurementId());
		values.put("operationtype", a_topic.getOperationType().getDbValue());
		values.put("archived", a_topic.isArchived() ? 1 : 0);
		
		long id = m_dbAdapter.getDatabase().insert("topics", null, values);

		a_topic.setId(id);
		a_topic.setStored(true);
		return id;
	}

	/**
	 * Same as addTopic but inserts the topic's existing _id instead of letting the database assign
	 * one; the topic's id field is left unchanged by the returned value.
	 */
	public long resyncTopic(Topic a_topic)
	{
		ContentValues values = new ContentValues();	
		values.put("_id", a_topic.getId());		
		values.put("name", a_topic.getName());
		values.put("description", a_topic.getDescription());
		values.put("count", 0);
		values.put("topictype", a_topic.getTopicType().getDbValue());
		values.put("measurementid", a_topic.getMeasurementId());
		values.put("operationtype", a_topic.getOperationType().getDbValue());
		values.put("archived", a_topic.isArchived() ? 1 : 0);
		
		long id = m_dbAdapter.getDatabase().insert("topics", null, values);
		a_topic.setStored(true);
		return id;
	}
	
	/**
	 * Unlike both insert paths, this writes the topic's current event count.
	 */
	public void updateTopic(Topic a_topic)
	{
		ContentValues values = new ContentValues();
		values.put("name", a_topic.getName());
		values.put("description", a_topic.getDescription());
		values.put("count", a_topic.getEventCount());
		values.put("topictype", a_topic.getTopicType().getDbValue());
		values.put("measurementid", a_topic.getMeasurementId());
		values.put("operationtype", a_topic.getOperationType().getDbValue());
		values.put("archived", a_topic.isArchived() ? 1 : 0);

		m_dbAdapter.getDatabase().update("topics", values, 
				"_id= " + a_topic.getId(), null);
	}
	
	public void delete(Topic a_topic)
	{
		delete(a_topic.getId());
		a_topic.setStored(false);
	}
	
	/**
	 * Child rows in events, favourites and alerts go first, then the topic row.
	 * setTransactionSuccessful is reached only if every delete returns normally; otherwise
	 * endTransaction in the finally block rolls all four back.
	 */
	public void delete(long a_id)
	{
		try
		{
			m_dbAdapter.getDatabase().beginTransaction();
			String evtSelection = "eventtopicid=" + a_id;
			m_dbAdapter.getDatabase().delete("events", evtSelection, null);		

			String favSelection = "topicid=" + a_id;
			m_dbAdapter.getDatabase().delete("favourites", favSelection, null);

			String alertsSelection = "topicid=" + a_id;
			m_dbAdapter.getDatabase().delete("alerts", alertsSelection, null);

			String topicsSelection = "_id=" + a_id;
			m_dbAdapter.getDatabase().delete("topics", topicsSelection, null);
			m_dbAdapter.getDatabase().setTransactionSuccessful();
		}
		finally
		{
			m_dbAdapter.getDatabase().endTransaction();
		}
	}	
	
	public void setFetchArchived(boolean fetchArchived)
	{
		m_fetchArchived = fetchArchived;
	}
	
	/**
	 * The cursor must sit on a row whose columns follow ALL_COLUMNS order. An unknown topic type
	 * falls back to COUNTER and an unknown operation to MULTIPLY. Archived is true only for 1, so
	 * a stored 2 reads as not archived.
	 */
	public static Topic createTopicFromCursor(Cursor cursor)
	{
		int cursorIndex = 0;
		long id = cursor.getLong(cursorIndex++);
		String name = cursor.getString(cursorIndex++);
		String description = cursor.getString(cursorIndex++);
		int eventCount = cursor.getInt(cursorIndex++);
		int topicTypeInt = cursor.getInt(cursorIndex++);
		long quantityMeasurementTypeId = cursor.getLong(cursorIndex++);
		int operationTypeInt = cursor.getInt(cursorIndex++);
		int archiveInt = cursor.getInt(cursorIndex++);
		
		TopicType topicType = TopicType.fromValue(topicTypeInt);
		if(topicType == null)
			topicType = TopicType.COUNTER;
		OperationType operationType = OperationType.fromValue(operationTypeInt);
		if(operationType == null)
			operationType = OperationType.MULTIPLY;	
		boolean isArchived = archiveInt == 1;
		

		Topic topic = new Topic();
		topic.setId(id);
		topic.setName(name);
		topic.setDescription(description);
		topic.setEventCount(eventCount);
		topic.setTopicType(topicType);
		topic.setMeasurementId(quantityMeasurementTypeId);
		topic.setOperationType(operationType);
		topic.setIsArchived(isArchived);
		topic.setStored(true);
		
		return topic;
		
	}
	
	/**
	 * moveToFirst followed by the isAfterLast check keeps an empty cursor from being read,
	 * returning an empty list; the cursor is left open for the caller.
	 */
	public static List<Topic> cursorToList(Cursor cursor)
	{
		cursor.moveToFirst();
		List<Topic> topicsList = new ArrayList<Topic>();
		if(cursor.isAfterLast() == false)
		{
			do
			{
				Topic topic = createTopicFromCursor(cursor);
				topicsList.add(topic);
			}
			while(cursor.moveToNext());
		}
		
		return topicsList;
	}
	
	/**
	 * A repeated id would replace the earlier entry.
	 */
	public Map<Long, Topic> cursorToMap(Cursor cursor)
	{
		cursor.moveToFirst();
		Map<Long, Topic> topicsMap = new HashMap<Long, Topic>();
		if(cursor.isAfterLast() == false)
		{
			do
			{
				Topic topic = createTopicFromCursor(cursor);
				topicsMap.put(topic.getId(), topic);
			}
			while(cursor.moveToNext());
		}
		
		return topicsMap;
	}
	
	
	/**
	 * The caller's selection is wrapped in parentheses so an OR inside it stays bounded: "a=1 OR
	 * b=2" becomes "(a=1 OR b=2) AND archived= 0". A null selection becomes the filter alone.
	 */
	private String adjustSelection(String a_selection)
	{
		if(m_fetchArchived == false)
		{
			if(a_selection == null)
				a_selection = "archived= 0";
			else
				a_selection = "(" + a_selection + ") AND archived= 0";
		}
		return a_selection;
	}
	
	/**
	 * Ids keep the list's order.
	 */
	public static long[] toIdArray(List<Topic> a_topicsList)
	{
		long[] ids = new long[a_topicsList.size()];
		for(int i = 0; i < a_topicsList.size(); i++)
			ids[i] = a_topicsList.get(i).getId();
		
		return ids;
	}
	

	public static List<Long> toIdList(List<Topic> a_topicsList)
	{
		List<Long> idList = new ArrayList<Long>();
		for(Topic topic: a_topicsList)
			idList.add(topic.getId());
		
		return idList;
	}
	
	/**
	 * A later topic with the same id replaces the earlier one.
	 */
	public static Map<Long, Topic> toIdMap(List<Topic> a_topicsList)
	{
		Map<Long, Topic> idMap = new HashMap<Long, Topic>();
		for(Topic topic: a_topicsList)
			idMap.put(topic.getId(), topic);
		
		return idMap;
	}
	
	
}
