/*
 * Builds and migrates the app's SQLite schema through the platform's open-helper callbacks.
 * onCreate makes every table in its current layout, while onUpgrade runs only the steps from the
 * stored version onward. Both paths call createVersion3Tables, which also seeds four default end
 * times. onCreate then raises a flag that callers can read through doPrepopuate to decide whether
 * to fill the new database with starting data.
 */
package com.torrino.eworldtech.whendidi.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class SQLOpenHelper extends SQLiteOpenHelper
{
	/**
	 * Starts false and is set to true by onCreate, so it shows whether this helper instance
	 * created the database file.
	 */
	private boolean m_prePopulate = false;
	
	public SQLOpenHelper(Context context) 
	{
		// Passing Storage.DATABASE_VERSION makes the platform call onCreate when the file is
		// missing, or onUpgrade when the stored version is lower, so raising that constant is what
		// triggers a migration.
		super(context, Storage.DATABASE_NAME, null, Storage.DATABASE_VERSION);
	}

	
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		// Event time defaults to the insert time, so a row inserted without a time gets the
		// current timestamp.
		db.execSQL("CREATE TABLE " + Storage.EVENTS_TABLE + 
				     "(" + 
				      Storage.EVENT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				      Storage.EVENT_TIME + " TIMESTAMP NOT NULL DEFAULT current_timestamp, " +
				      Storage.EVENT_QUANTITY + " REAL INTEGER NOT NULL DEFAULT 0, " +
				      Storage.EVENT_PRICE + " REAL INTEGER NOT NULL DEFAULT 0, " +
				      Storage.EVENT_TOPIC_ID + " INTEGER, " +
				      Storage.EVENT_NOTE + " TEXT)");
		// Indexing the topic id speeds up queries that filter events by topic.
		db.execSQL("CREATE INDEX eventtopic_id_idx ON " + Storage.EVENTS_TABLE + "(" +  Storage.EVENT_TOPIC_ID+ ");");

		db.execSQL("CREATE TABLE " + Storage.TOPICS_TABLE + 
				    "(" + 
				     Storage.TOPIC_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				     Storage.TOPIC_NAME + " TEXT, " +
				     Storage.TOPIC_DESCRIPTION + " TEXT, " +
				     Storage.TOPIC_EVENT_COUNT + " INTEGER, " +
					 Storage.TOPIC_TYPE + " INTEGER NOT NULL DEFAULT 0, " +
				     Storage.TOPIC_MEASUREMENT_ID + " INTEGER NOT NULL DEFAULT 0, " +
				     Storage.TOPIC_OPERATION_TYPE + " INTEGER NOT NULL DEFAULT 0, " +
				     Storage.TOPIC_CONFIG + " TEXT, " +
				     Storage.TOPIC_ARCHIVED + " INTEGER NOT NULL DEFAULT 0)");

		// Format and type default to 0 when an insert leaves them out.
		db.execSQL("CREATE TABLE " + Storage.MEASUREMENT_TABLE + 
				    "(" + 
				     Storage.MEASUREMENT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				     Storage.MEASUREMENT_NAME + " TEXT, " +
				     Storage.MEASUREMENT_SYMBOL + " TEXT, " +
				     Storage.MEASUREMENT_FORMAT + " INTEGER NOT NULL DEFAULT 0, " +
				     Storage.MEASUREMENT_TYPE + " INTEGER NOT NULL DEFAULT 0, " +
				     Storage.MEASUREMENT_CUSTOM + " TEXT)");

	    db.execSQL("CREATE TABLE " + Storage.FAVOURITES_TABLE + 
	    		    "(" + 
	    		     Storage.FAVOURITE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
	    		     Storage.FAVOURITE_DESCRIPTION + " TEXT, " +
	    		     Storage.FAVOURITE_TYPE + " INTEGER, " +
	    		     Storage.FAVOURITE_TOPIC_ID + " INTEGER, " +
	    		     Storage.FAVOURITE_GROUP_ID + " INTEGER NOT NULL DEFAULT 0, " +
			         Storage.FAVOURITE_PARAM1 + " INTEGER, " +
					 Storage.FAVOURITE_PARAM2 + " INTEGER, " +
					 Storage.FAVOURITE_PARAM3 + " INTEGER, " +
					 Storage.FAVOURITE_PARAM4 + " INTEGER, " +
					 Storage.FAVOURITE_TEXT_PARAM + " TEXT, " +
	    		     Storage.FAVOURITE_CUSTOM + " TEXT)");		
		
	    // The appdata table has no id or key column and holds plain name and value pairs, such as
	    // the favourites position stored under favpos.
	    db.execSQL("CREATE TABLE " + Storage.APPDATA_TABLE + 
			         " (" + 
	    	             Storage.APPDATA_NAME + " TEXT, " +
	    	             Storage.APPDATA_VALUE + " TEXT)");
	     
	    // Sharing this step with the upgrade path gives fresh and migrated databases the same two
	    // tables and the same default end times.
	    createVersion3Tables(db);
		setPrePopulate(true);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{		
		// Cases fall through so that all later updates are run from the old version onwards
		switch (oldVersion)
		{
			// Cases fall through, so upgrading from 1 to 4 creates favourites and appdata, then
			// the version 3 tables, then adds the archived column. The table definitions here must
			// match those in onCreate so that upgraded and fresh databases agree.
			case 1:	
				// Add Favorites Table and appdata table
				db.execSQL("CREATE TABLE " + Storage.FAVOURITES_TABLE + 
	    		            "(" + 
	    		             Storage.FAVOURITE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
	    		             Storage.FAVOURITE_DESCRIPTION + " TEXT, " +
	    		             Storage.FAVOURITE_TYPE + " INTEGER, " +
	    		             Storage.FAVOURITE_TOPIC_ID + " INTEGER, " +
	    		             Storage.FAVOURITE_GROUP_ID + " INTEGER NOT NULL DEFAULT 0, " +
			                 Storage.FAVOURITE_PARAM1 + " INTEGER, " +
					         Storage.FAVOURITE_PARAM2 + " INTEGER, " +
						     Storage.FAVOURITE_PARAM3 + " INTEGER, " +
						     Storage.FAVOURITE_PARAM4 + " INTEGER, " +
						     Storage.FAVOURITE_TEXT_PARAM + " TEXT, " +
	    		             Storage.FAVOURITE_CUSTOM + " TEXT)");				
				
			    db.execSQL("CREATE TABLE " + Storage.APPDATA_TABLE + 
				         " (" + 
			    	             Storage.APPDATA_NAME + " TEXT, " +
			    	             Storage.APPDATA_VALUE + " TEXT)");				
				
			case 2:
				createVersion3Tables(db);
				
			// The break comes after this last step, so any step placed after it would not run for
			// databases upgraded from older versions.
			case 3:
				// onCreate already builds topics with the archived column, so only upgraded
				// databases need this step. Existing topics take the default value 0.
				db.execSQL("ALTER TABLE " + Storage.TOPICS_TABLE + " ADD COLUMN " + Storage.TOPIC_ARCHIVED + " INTEGER NOT NULL DEFAULT 0 ");				
				break;
				
		}		
	}

	protected void createVersion3Tables(SQLiteDatabase db)
	{
	    db.execSQL("CREATE TABLE " + Storage.PREDEFINED_END_TIMES_TABLE + 
                    " (" + 
                     Storage.PREDEFINED_END_TIME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                     Storage.PREDEFINED_END_TIME_TITLE + " TEXT, " +
                     Storage.PREDEFINED_END_TIME + " INTEGER)");                

	    db.execSQL("CREATE TABLE " + Storage.ALERTS_TABLE + 
                    " (" + 
                     Storage.ALERT_ID+ " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                     Storage.ALERT_TITLE + " TEXT, " +
                     Storage.ALERT_DESCRIPTION + " TEXT, " +
                     Storage.ALERT_TOPIC_ID + " INTEGER, " +
                     Storage.ALERT_DATA + " TEXT, " +
                     Storage.ALERT_CUSTOM + " TEXT)");                
	 
        // Insert default values
        ContentValues values = new ContentValues();
        // End times are stored in HHMM form, so 9 * 100 = 900 stands for 09:00 and 22 * 100 = 2200
        // stands for 22:00.
        values.put(Storage.PREDEFINED_END_TIME, Long.valueOf(9 * 100));
        values.put(Storage.PREDEFINED_END_TIME_TITLE, "Early Morning");
        db.insert(Storage.PREDEFINED_END_TIMES_TABLE, null, values);                
        
        ContentValues values2 = new ContentValues();
        values2.put(Storage.PREDEFINED_END_TIME, Long.valueOf(12 * 100));
        values2.put(Storage.PREDEFINED_END_TIME_TITLE, "Lunch Time");
        db.insert(Storage.PREDEFINED_END_TIMES_TABLE, null, values2);                

        ContentValues values3 = new ContentValues();
        values3.put(Storage.PREDEFINED_END_TIME, Long.valueOf(18 * 100));
        values3.put(Storage.PREDEFINED_END_TIME_TITLE, "Evening");
        db.insert(Storage.PREDEFINED_END_TIMES_TABLE, null, values3);                

        ContentValues values4 = new ContentValues();
        values4.put(Storage.PREDEFINED_END_TIME, Long.valueOf(22 * 100));
        values4.put(Storage.PREDEFINED_END_TIME_TITLE, "Night");
        db.insert(Storage.PREDEFINED_END_TIMES_TABLE, null, values4);                
	}
	/**
	 * @param prePopulate the prePopulate to set
	 */
	public void setPrePopulate(boolean prePopulate) {
		m_prePopulate = prePopulate;
	}

	/**
	 * @return true if prepopulate should be run
	 */
	public boolean doPrepopuate() {
		// Returns true only after onCreate has run on this instance or after setPrePopulate(true)
		// has been called.
		return m_prePopulate;
	}	
}
