/*
 * Keeps one reference-counted database connection for the whole app. getInstance makes the single
 * instance on its first call and calls open on every call, so each getInstance must be matched by
 * a close before the database really shuts. The first open after a full close builds the helper
 * and gets a writable database. If the helper asks for seed data, it then inserts measurement
 * units, sample topics, favourites and two example events. cleanDatabase and deleteTable use the
 * same connection, so they need an open outstanding.
 */
package com.torrino.eworldtech.whendidi.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.torrino.eworldtech.whendidi.data.FavouriteType;
import com.torrino.eworldtech.whendidi.data.MeasurementFormatType;
import com.torrino.eworldtech.whendidi.data.MeasurementType;
import com.torrino.eworldtech.whendidi.data.TopicType;
import com.torrino.eworldtech.whendidi.utils.DateUtils;

import java.util.Calendar;

public class WhenDidIDatabaseAdapter {


    // NOTE: Using Singleton Pattern


    private static WhenDidIDatabaseAdapter s_instance = null;

    /**
     * Non-null only while the count of unmatched opens is above zero; set back to null on the
     * final close.
     */
    private SQLiteDatabase m_database = null;
    protected SQLOpenHelper m_dbHelper = null;
    
    /**
     * Opens not yet matched by a close; reaching zero in close is what truly closes the helper and
     * database.
     */
    private int m_counter = 0;
    
    
    /**
     * Always the application context (see getInstance), so the long-lived singleton holds no
     * activity.
     */
    protected Context m_context;
    
    private WhenDidIDatabaseAdapter(Context context)
    {
        m_context = context;
    }

   
    /**
     * Synchronized so two first callers cannot create two instances. A context passed after the
     * first call is ignored. Example: two getInstance calls then one close leaves the count at 1
     * and the database still open.
     */
    public static synchronized WhenDidIDatabaseAdapter getInstance(Context context)
    {
        if (s_instance == null)
        {
            // The application context outlives any activity that made the first call.
            s_instance = new WhenDidIDatabaseAdapter(context.getApplicationContext());
        }
        
        // Runs on every call, not just on creation, so each caller adds one to the count.
        s_instance.open();
        return s_instance;    
    }
    

    
    
    /**
     * Every open counts, so the database shuts only when each open has had its close.
     */
    protected void open() 
    {
        m_counter ++;
        // Only the first open since the last full close builds the helper; later opens just raise
        // the count.
        if (m_database == null)
        {
            //NOTE: For increased speed, open database when requested, 
            //when closed just reduce counter
            //when counter reaches 0 then really close the database
            //this means can tightly wrap any database operations without worrying about readability
            //or speed, at least at the moment
            
            m_dbHelper = new SQLOpenHelper(m_context);
            m_database = m_dbHelper.getWritableDatabase();
    
            // Seeding runs inside the first open, so the first caller gets a database that already
            // holds the sample rows.
            if (m_dbHelper.doPrepopuate())
            {
                prePopulate();
                
                // Cleared after seeding so this helper does not report the need again.
                m_dbHelper.setPrePopulate(false);
            }         
        }
    }

    protected void close()
    {
        m_counter --;
        
        // Extra closes cannot leave a negative count. Example: count 0, close makes it -1, it is
        // reset to 0, and the close block below runs again.
        if (m_counter < 0)
        {   // Should never happen
            
            m_counter = 0;
        }
        
        
        if (m_counter == 0)
        {
            // Both are null-checked because an unmatched close can reach here after they were
            // already cleared.
            if (m_dbHelper != null)
            {
                 m_dbHelper.close();
            }
           
            if (m_database != null)
            {  
                  m_database.close();
            }

            // Clearing both makes the next open build a fresh helper and database.
            m_database = null;
            m_dbHelper = null;
        }        
    }
    
    /**
     * Returns null when no open is outstanding, so callers should hold an open from getInstance.
     */
    public SQLiteDatabase getDatabase()
    {
        return m_database;
    }
    

    
    
    /**
     * A null where clause deletes every row, so the six tables stay but are emptied.
     */
    public void cleanDatabase()
    {
        m_database.delete("measurement", null, null);
        m_database.delete("topics", null, null);
        m_database.delete("events", null, null);
        m_database.delete("favourites", null, null);
        m_database.delete("appdata", null, null);
        m_database.delete("alerts", null, null);
    }
    
    /**
     * Empties the named table the same way; the table itself is not dropped.
     */
    public void deleteTable(String table)
    {
        m_database.delete(table, null, null);
    }
    
    
    /**
     * insert returns the new row id (or -1 on failure). Some of those ids are saved so that later
     * rows can refer to them. That is why units go in before topics, and topics before favourites
     * and events.
     */
    private void prePopulate()
    {
        ContentValues cv;
        
        // -----------------------------------------------------------------
        // Measurement types
        
        cv = new ContentValues();
        cv.put("name", "litres");
        cv.put("symbol", "l");
        cv.put("format", MeasurementFormatType.LABEL_AFTER.getDbValue());
        // Kept as the unit of the Petrol topic.
        long measuremntIdLitres = m_database.insert("measurement", null, cv);
        
        cv = new ContentValues();
        cv.put("name", "gallons");
        cv.put("symbol", "gal");
        cv.put("format", MeasurementFormatType.LABEL_AFTER.getDbValue());
        m_database.insert("measurement", null, cv);
        
        
        cv = new ContentValues();
        cv.put("name", "miles");
        cv.put("symbol", "m");
        cv.put("format", MeasurementFormatType.LABEL_AFTER.getDbValue());
        m_database.insert("measurement", null, cv);
        
        cv = new ContentValues();
        cv.put("name", "kilograms");
        cv.put("symbol", "kg");
        cv.put("format", MeasurementFormatType.LABEL_AFTER.getDbValue());
        m_database.insert("measurement", null, cv);
        

        cv = new ContentValues();
        cv.put("name", "kilometres");
        cv.put("symbol", "km");
        cv.put("format", MeasurementFormatType.LABEL_AFTER.getDbValue());
        // Kept as the unit of the Cross Trainer topic.
        long measurementIdKM = m_database.insert("measurement", null, cv);
        
        cv = new ContentValues();
        cv.put("name", "metres");
        cv.put("symbol", "m");
        cv.put("format", MeasurementFormatType.LABEL_AFTER.getDbValue());
        m_database.insert("measurement", null, cv);
        
        cv = new ContentValues();
        cv.put("name", "seconds");
        cv.put("symbol", "s");
        cv.put("format", MeasurementFormatType.DURATION_SS.getDbValue());
        // Duration units also set the type column, which the label-after units above leave out.
        cv.put("type", MeasurementType.DURATION.getDbValue());
        m_database.insert("measurement", null, cv);
        
        cv = new ContentValues();
        cv.put("name", "minutes");
        cv.put("symbol", "mins");
        cv.put("format", MeasurementFormatType.DURATION_MM.getDbValue());
        cv.put("type", MeasurementType.DURATION.getDbValue());
        m_database.insert("measurement", null, cv);
        
        cv = new ContentValues();
        cv.put("name", "hours");
        cv.put("symbol", "hrs");
        cv.put("format", MeasurementFormatType.DURATION_HH.getDbValue());
        cv.put("type", MeasurementType.DURATION.getDbValue());
        m_database.insert("measurement", null, cv);
        
        
        cv = new ContentValues();
        cv.put("name", "Duration");
        cv.put("symbol", "hh:mm");
        cv.put("format", MeasurementFormatType.DURATION_HHMM.getDbValue());
        cv.put("type", MeasurementType.DURATION.getDbValue());
        // Kept as the unit of the Cycle topic.
        long measurementIdDuration = m_database.insert("measurement", null, cv);
        
        cv = new ContentValues();
        cv.put("name", "Duration Short");
        cv.put("symbol", "mm:ss");
        cv.put("format", MeasurementFormatType.DURATION_MMSS.getDbValue());
        cv.put("type", MeasurementType.DURATION.getDbValue());
        m_database.insert("measurement", null, cv);
        
        
        cv = new ContentValues();
        cv.put("name", "Elapsed");
        cv.put("symbol", "hh:mm:ss");
        cv.put("format", MeasurementFormatType.DURATION_HHMMSS.getDbValue());
        cv.put("type", MeasurementType.DURATION.getDbValue());
        m_database.insert("measurement", null, cv);
        
 
        
        
        // ----------------------------------------------------------------------
        // Predefined topics
        

        cv = new ContentValues();
        cv.put("name", "Petrol");
        cv.put("description", "Petrol amount");
        cv.put("count", 1);
        cv.put("topictype", TopicType.QUANTITY.getDbValue());
        cv.put("measurementid", measuremntIdLitres);
        long topicIdPetrol = m_database.insert("topics", null, cv);
        
        
        
        cv = new ContentValues();
        cv.put("name", "Cross Trainer");
        cv.put("description", "Distance covered on Cross Trainer");
        cv.put("count", 0);
        cv.put("topictype", TopicType.QUANTITY.getDbValue());
        cv.put("measurementid", measurementIdKM);
        m_database.insert("topics", null, cv);
        
        
        cv = new ContentValues();
        cv.put("name", "Work Lunch");
        cv.put("description", "Cost of lunch when at work.");
        cv.put("count", 1);
        cv.put("topictype", TopicType.PRICE.getDbValue());
        // PRICE and COUNTER topics get -1 instead of a unit row id.
        cv.put("measurementid", -1);
        // Kept so two favourites and one example event can point at this topic.
        long topicIdWorkLunch = m_database.insert("topics", null, cv);
        
        
        cv = new ContentValues();
        cv.put("name", "Haircut");
        cv.put("description", "When did I have a haircut");
        cv.put("count", 0);
        cv.put("topictype", TopicType.COUNTER.getDbValue());
        cv.put("measurementid", -1);
        m_database.insert("topics", null, cv);
        
        cv = new ContentValues();
        cv.put("name", "Cycle");
        cv.put("description", "Time taken to cycle to work");
        cv.put("count", 0);
        cv.put("topictype", TopicType.QUANTITY.getDbValue());
        cv.put("measurementid", measurementIdDuration);
        m_database.insert("topics", null, cv);
        
        
        
        
        
        // -------------------------------------------------------------------------
        // Favourites
        
        cv = new ContentValues();
        cv.put("description", "Add event for Work Lunch");
        cv.put("type", FavouriteType.ADD_EVENT_TOPIC.getDbValue());
        cv.put("topicid", topicIdWorkLunch);
        m_database.insert("favourites", null, cv);
        
        cv = new ContentValues();
        cv.put("description", "Show summary for Work Lunch");
        cv.put("type", FavouriteType.SHOW_SUMMARY.getDbValue());
        cv.put("topicid", topicIdWorkLunch);
        m_database.insert("favourites", null, cv);
        
        cv = new ContentValues();
        cv.put("description", "Add event for Petrol");
        cv.put("type", FavouriteType.ADD_EVENT_TOPIC.getDbValue());
        cv.put("topicid", topicIdPetrol);
        m_database.insert("favourites", null, cv);
        
        
        // ---------------------------------------------------------------------------
        // Initial Events
        
        
        //NOTE: Create use dates, first use time in the past
        Calendar calendar = Calendar.getInstance();
        // Both example events are stamped relative to this instant so they appear in the past.
        long timeNow = calendar.getTimeInMillis();
        
        
        
        cv = new ContentValues();
        cv.put("quantity", 0);
        cv.put("price", 5);
        cv.put("eventtopicid", topicIdWorkLunch);
        // One hour before now.
        cv.put("time", timeNow - DateUtils.MS_IN_HOUR);
        cv.put("custom", "Example event with price. Long press to delete.");
        m_database.insert("events", null, cv);
        
        
        cv = new ContentValues();
        cv.put("quantity", 52.5);
        cv.put("price", 0);
        cv.put("eventtopicid", topicIdPetrol);
        // One day before now, so it sorts before the lunch event.
        cv.put("time", timeNow - DateUtils.MS_IN_DAY);
        cv.put("custom", "Example event with quantity. Long press to delete.");
        m_database.insert("events", null, cv);
    }
}
