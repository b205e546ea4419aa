/*
 * Keeps favourites in the favourites table: inserts them, re-inserts them under a known id,
 * updates, deletes and counts them per topic, and reads rows back into Favourite objects by column
 * position. The list-returning methods and fetchById open a cursor, let cursorToList or
 * createFavouriteFromCursor copy the data, and close it in finally. renameDescriptions links
 * favourites to topic renames by rewriting descriptions that contain the topic's current name.
 */
package com.torrino.eworldtech.whendidi.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.torrino.eworldtech.whendidi.data.Favourite;
import com.torrino.eworldtech.whendidi.data.FavouriteType;
import com.torrino.eworldtech.whendidi.data.Topic;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FavouritesStorageUtils  {
		
	private WhenDidIDatabaseAdapter m_dbAdapter;
	
	/**
	 * The order must match createFavouriteFromCursor, which reads columns by index.
	 */
	public static String [] ALL_COLUMNS = { 
		"_id",
		"description",
		"topicid" ,
		"groupid",
		"type",
		"param1",
		"param2",
		"param3",
		"param4",
		"textparam"
		};

	public FavouritesStorageUtils(WhenDidIDatabaseAdapter dbAdapter) {
		m_dbAdapter = dbAdapter;
	}
	
	public List<Favourite> fetchAllFavouritesList() {
		Cursor cursor = null;
		
		// The finally block closes the cursor only after cursorToList has copied every row into
		// the returned list.
		try {
			cursor = query(null, ALL_COLUMNS);
			return cursorToList(cursor);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
					
	}
	
	/**
	 * Returns an open cursor, which the caller must close.
	 */
	public Cursor fetchAllFavouritesCursor() {
		return query(null, ALL_COLUMNS);
	}
	
	/**
	 * @return empty list, not null
	 */
	public List<Favourite> fetchAllFavouritesByTopic( long topicId )  {
		
		Cursor cursor = null;
		 
		try {
			String selection = "topicid=" + topicId;
			cursor = query(selection, ALL_COLUMNS);
			return cursorToList(cursor);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}	
	}
	
	public Favourite fetchById(long favouriteId)
	{	
		Favourite fav = null;
		String selection = "_id=" + favouriteId;
		Cursor cursor = null;
		
		try {
			cursor = m_dbAdapter.getDatabase().query("favourites", 
					ALL_COLUMNS, selection, null, null, null, 
					null);
			
			// Returns null when no row has this id; otherwise only the first row is read.
			if (!cursor.moveToFirst()) {
				return fav;
			}
			
			fav = createFavouriteFromCursor(cursor);
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return fav;
	}
	
	/**
	 * A null selection matches every row, and without an ORDER BY the rows come back in no defined
	 * order.
	 */
	public Cursor query(String selection, String... columns)
	{
		return m_dbAdapter.getDatabase().query("favourites", columns, selection, null, null, null, null);

	}

	public long addFavourite( Favourite favourite ) {

		long id;
		try {
			m_dbAdapter.getDatabase().beginTransaction();

			//Create and populate a ContentValues map
			ContentValues values = new ContentValues();
			values.put("description", favourite.getDescription());
			// getFavouriteType must be non-null because getDbValue is called on it; on read,
			// FavouriteType.fromValue maps the stored int back.
			values.put("type", favourite.getFavouriteType().getDbValue() );
			values.put("param1", favourite.getParam1() );
			values.put("param2", favourite.getParam2() );
			values.put("param3", favourite.getParam3() );
			values.put("param4", favourite.getParam4() );
			values.put("topicid", favourite.getTopicId() );
			values.put("groupid", favourite.getGroupId() );


			// A null text param is left out, so the column takes its default.
			if(favourite.getTextParam() != null)
				values.put("textparam", favourite.getTextParam() );

			// The generated row id is written back onto the favourite.
			id = m_dbAdapter.getDatabase().insert("favourites", null, values);	
			favourite.setId(id);
			m_dbAdapter.getDatabase().setTransactionSuccessful();
		} finally {
			m_dbAdapter.getDatabase().endTransaction();
		}
		return id;
	}
	
	public void resyncFavourite( Favourite favourite )  {
		
		// A favourite with no type is skipped without error. Otherwise its row is inserted under
		// its existing _id, and the id returned by insert is not written back.
		if(favourite.getFavouriteType() != null) {
			try {
				m_dbAdapter.getDatabase().beginTransaction();

				//Create and populate a ContentValues map
				ContentValues values = new ContentValues();
				values.put("_id", favourite.getId() );
				values.put("description", favourite.getDescription());
				values.put("type", favourite.getFavouriteType().getDbValue() );
				values.put("param1", favourite.getParam1() );
				values.put("param2", favourite.getParam2() );
				values.put("param3", favourite.getParam3() );
				values.put("param4", favourite.getParam4() );
				values.put("topicid", favourite.getTopicId() );
				values.put("groupid", favourite.getGroupId() );


				if(favourite.getTextParam() != null)
					values.put("textparam", favourite.getTextParam() );

				m_dbAdapter.getDatabase().insert("favourites", null, values);	
				m_dbAdapter.getDatabase().setTransactionSuccessful();
			} finally {
				m_dbAdapter.getDatabase().endTransaction();
			}
		}
	}
	
	public void updateFavorite(Favourite favourite) {

		ContentValues values = new ContentValues();
		values.put("description", favourite.getDescription());
		values.put("type", favourite.getFavouriteType().getDbValue() );
		values.put("param1", favourite.getParam1() );
		values.put("param2", favourite.getParam2() );
		values.put("param3", favourite.getParam3() );
		values.put("param4", favourite.getParam4() );
		values.put("topicid", favourite.getTopicId() );
		values.put("groupid", favourite.getGroupId() );

		if(favourite.getTextParam() != null)
			values.put("textparam", favourite.getTextParam() );
		
		// Matches by _id outside a transaction; a null text param leaves textparam unchanged
		// rather than clearing it.
		m_dbAdapter.getDatabase().update("favourites", values, 
				"_id= "+ favourite.getId(), null);
	}
	
	public void delete( Favourite favourite ) {
		delete(favourite.getId());
	}
	
	public void delete( long favouriteId ) {

		try {
			// The single delete runs in its own transaction; deleting an id that has no row
			// changes nothing.
			m_dbAdapter.getDatabase().beginTransaction();

			//Perform the delete.
			String selection = "_id=" +favouriteId;
			m_dbAdapter.getDatabase().delete("favourites", selection, null);
			m_dbAdapter.getDatabase().setTransactionSuccessful();
		}
		finally{
			m_dbAdapter.getDatabase().endTransaction();
		}
	}
	
	public int getCountForTopic( long topicId ) {
		
		String sql = "select count(*) from "+
				"favourites"+
				" where topicid=?";
		// The topic id is passed as a bound argument. count(*) always yields one row, so a topic
		// with no favourites gives 0.
		Cursor cursor = m_dbAdapter.getDatabase().rawQuery(sql, new String[] {""+topicId});
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}
	
	public static Favourite createFavouriteFromCursor(Cursor cursor) {
		int i = 0;

		// Reads by position in ALL_COLUMNS order, with the id read as an int; the cursor must
		// already be on a row.
		int id = cursor.getInt(i++) ;
		String description = cursor.getString(i++);
		long topicId = cursor.getLong(i++);
		long groupId = cursor.getLong(i++);
		int typeDBValue = cursor.getInt(i++);

		long param1 = cursor.getLong(i++);
		long param2 = cursor.getLong(i++);
		long param3 = cursor.getLong(i++);
		long param4 = cursor.getLong(i++);

		String textParam = cursor.getString(i++);

		Favourite favourite = new Favourite();
		
		favourite.setId(id);
		favourite.setDescription(description);
		favourite.setTopicId(topicId);
		favourite.setGroupId(groupId);
		
		favourite.setParam1(param1);
		favourite.setParam2(param2);
		favourite.setParam3(param3);
		favourite.setParam4(param4);

		favourite.setTextParam(textParam);
		FavouriteType type = FavouriteType.fromValue(typeDBValue);
		favourite.setFavouriteType(type);
		
		return favourite;
	}
	
	public static List<Favourite> cursorToList(Cursor cursor) {
		// On an empty cursor, moveToFirst leaves it after the last row, so an empty list is
		// returned. The cursor is not closed here.
		cursor.moveToFirst();
		List<Favourite> favouritesList = new ArrayList<Favourite>();

		if (cursor.isAfterLast()) {
			return favouritesList;
		}

		do {
			Favourite favourite = createFavouriteFromCursor(cursor);
			favouritesList.add(favourite);

		} while (cursor.moveToNext());

		return favouritesList;
	}
	
	public void renameDescriptions(Topic topic, String newName) {
		
		// oldName comes from the topic, so this must run before the topic's name is changed to
		// newName.
		String oldName = topic.getName();
		
		List<Favourite> favouritesList = fetchAllFavouritesByTopic(topic.getId());
		for(Favourite favourite : favouritesList) {
			String description = favourite.getDescription();
			// Only the first match is replaced: an exact-case match is tried first, then the
			// all-lowercase form of the old name. With old "Coffee" and new "Tea", "coffee at
			// work" has no "Coffee" but does have "coffee", so it becomes "Tea at work".
			if(description != null && description.length() != 0) {
				String newDescription = description;
				// names are replaced literally, not as regular expressions
				if(description.contains(oldName)) {
					newDescription = description.replaceFirst(Pattern.quote(oldName), Matcher.quoteReplacement(newName));
				} else if(description.contains(oldName.toLowerCase())){
					newDescription = description.replaceFirst(Pattern.quote(oldName.toLowerCase()), Matcher.quoteReplacement(newName));
				}
				
				// Every non-empty description is written back through updateFavorite, even when no
				// name matched and the text is unchanged.
				favourite.setDescription(newDescription);
				updateFavorite(favourite);
			}
		}
	}
}
