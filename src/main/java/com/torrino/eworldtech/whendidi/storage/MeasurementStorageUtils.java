package com.torrino.eworldtech.whendidi.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.torrino.eworldtech.whendidi.data.Measurement;
import com.torrino.eworldtech.whendidi.data.MeasurementFormatType;
import com.torrino.eworldtech.whendidi.data.MeasurementType;
import com.torrino.eworldtech.whendidi.data.Topic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes rows of the measurement table through the adapter's database; each fetch opens
 * its own cursor and closes it before returning.
 */
public class MeasurementStorageUtils
{
    private WhenDidIDatabaseAdapter m_dbAdapter;

    public MeasurementStorageUtils(WhenDidIDatabaseAdapter dbAdapter)
    {
        m_dbAdapter = dbAdapter;
    }

    public static String[] ALL_COLUMNS = new String []
    {
        Storage.MEASUREMENT_ID,
        Storage.MEASUREMENT_NAME,
        Storage.MEASUREMENT_SYMBOL,
        Storage.MEASUREMENT_FORMAT,
        Storage.MEASUREMENT_TYPE
    };

    /**
     * Builds one Measurement per cursor row, starting from the first row whatever the cursor's
     * current position. An empty cursor gives an empty list. The cursor is left open for the
     * caller to close.
     */
    public static List<Measurement> cursorToList(Cursor cursor)
    {
        // Move to the first element
        cursor.moveToFirst();

        List<Measurement> measurementTypeList = new ArrayList<Measurement>();

        // Looked up once by name so the caller may pass a cursor whose columns are in any order,
        // but every column of ALL_COLUMNS must be present or getColumnIndex returns -1 and the
        // reads below fail.
        int idIdx = cursor.getColumnIndex(Storage.MEASUREMENT_ID);
        int nameIdx = cursor.getColumnIndex(Storage.MEASUREMENT_NAME);
        int symbolIdx = cursor.getColumnIndex(Storage.MEASUREMENT_SYMBOL);
        int formatIdx = cursor.getColumnIndex(Storage.MEASUREMENT_FORMAT);
        int typeIdx = cursor.getColumnIndex(Storage.MEASUREMENT_TYPE);

        // Guards the do/while, which would otherwise read a row from an empty cursor.
        if (cursor.isAfterLast() == false)
        {
            do
            {
                // Create the value from the record
                int id = cursor.getInt(idIdx);
                String name = cursor.getString(nameIdx);
                String symbol = cursor.getString(symbolIdx);
                int measurementFormatTypeInt = cursor.getInt(formatIdx);
                int measurementTypeInt = cursor.getInt(typeIdx);
                // Format and type are stored as ints and turned back into enums through fromValue,
                // so the stored values must match each enum's getDbValue.
                MeasurementFormatType measurementFormat = MeasurementFormatType.fromValue(measurementFormatTypeInt);
                MeasurementType measurementType = MeasurementType.fromValue(measurementTypeInt);

                // Create the measurement
                Measurement measurement = new Measurement();
                measurement.setId(id);
                measurement.setName(name);
                measurement.setSymbolText(symbol);
                measurement.setMeasurementFormat(measurementFormat);
                measurement.setMeasurementType(measurementType);
                measurementTypeList.add(measurement);
            }
            while(cursor.moveToNext());
        }

        return measurementTypeList;
    }

    /**
     * Same row mapping as cursorToList, keyed by measurement id. Duplicate ids keep the last row
     * read, and the map has no ordering, so the name sort of fetchCursorForAll is lost.
     */
    public static Map<Long, Measurement> cursorToMap(Cursor cursor)
    {
        // Move to the first element
        cursor.moveToFirst();

        Map<Long, Measurement> measurementMap = new HashMap<Long, Measurement>();

        int idIdx = cursor.getColumnIndex(Storage.MEASUREMENT_ID);
        int nameIdx = cursor.getColumnIndex(Storage.MEASUREMENT_NAME);
        int symbolIdx = cursor.getColumnIndex(Storage.MEASUREMENT_SYMBOL);
        int formatIdx = cursor.getColumnIndex(Storage.MEASUREMENT_FORMAT);
        int typeIdx = cursor.getColumnIndex(Storage.MEASUREMENT_TYPE);

        if (cursor.isAfterLast() == false)
        {
            do
            {
                // Create the value from the record
                int id = cursor.getInt(idIdx);
                String name = cursor.getString(nameIdx);
                String symbol = cursor.getString(symbolIdx);
                int measurementFormatTypeInt = cursor.getInt(formatIdx);
                int measurementTypeInt = cursor.getInt(typeIdx);
                MeasurementFormatType measurementFormat = MeasurementFormatType.fromValue(measurementFormatTypeInt);
                MeasurementType measurementType = MeasurementType.fromValue(measurementTypeInt);

                // Create the measurement
                Measurement measurement = new Measurement();
                measurement.setId(id);
                measurement.setName(name);
                measurement.setSymbolText(symbol);
                measurement.setMeasurementFormat(measurementFormat);
                measurement.setMeasurementType(measurementType);
                // Keyed by getId() rather than the int read above, so the map key follows whatever
                // id setId stored.
                measurementMap.put(measurement.getId(), measurement);
            }
            while(cursor.moveToNext());
        }

        return measurementMap;
    }

    /**
     * Returned in name order, ignoring case, from fetchCursorForAll.
     */
    public List<Measurement> fetchAllMeasurementsList()
    {
        // Create a cursor for the required columns
        Cursor cursor = fetchCursorForAll(ALL_COLUMNS);

        List<Measurement> measurementTypeList = cursorToList(cursor);

        cursor.close();
        return measurementTypeList;
    }   

    public Map<Long, Measurement> fetchAllMeasurementsMap()
    {
        // Create a cursor for all columns
        Cursor cursor = fetchCursorForAll(ALL_COLUMNS);

        Map<Long, Measurement> measurementMap = cursorToMap(cursor);

        cursor.close();
        return measurementMap;
    }
    /**
     * Delete the measurement
     * @param measurementId id of the measurement to delete
     */
    public void delete(long measurementId)
    {
        // The id is a long, so building the selection by concatenation gives a plain number such
        // as "_id=7".
        String selection = Storage.MEASUREMENT_ID + "=" + measurementId;
        m_dbAdapter.getDatabase().delete(Storage.MEASUREMENT_TABLE, selection, null);
    }

    /**
     * Fetch the measurement for the supplied topic
     */
    public Measurement fetchByTopic(Topic topic)
    {
        // The topic column defaults to 0, so a topic with no measurement looks up id 0, which an
        // autoincrement key does not hand out, giving null.
        return fetchById(topic.getMeasurementId());
    }

    /**
     * Fetch a measurement by id, or null if the id is negative or not found
     */
    public Measurement fetchById(long id)
    {
        Measurement measurement = null;
        // Negative ids skip the query; insert returns -1 on failure, so a failed addMeasurement
        // leaves an id that fetches null here.
        if (id >= 0)
        {
            Cursor cursor = fetchCursorById(id, ALL_COLUMNS);
            cursor.moveToFirst();
            // cursorToList moves to the first row itself, so the moveToFirst above changes
            // nothing.
            List<Measurement> measurementList = MeasurementStorageUtils.cursorToList(cursor);
            if (measurementList.size() > 0)
            {
                measurement = measurementList.get(0);
            }

            // Close the cursor
            cursor.close();            
        }
        return measurement;
    }

    /**
     * Add the measurement
     * @param measurement
     */
    public long addMeasurement(Measurement measurement)
    {
        // Only checked when assertions are enabled; otherwise a null measurement fails at its
        // first getter.
        assert measurement != null;

        // Build the values of the new measurement row
        ContentValues values = new ContentValues();
        // Format and type must be set, since getDbValue is called on them directly.
        values.put(Storage.MEASUREMENT_FORMAT, measurement.getMeasurementFormat().getDbValue());
        values.put(Storage.MEASUREMENT_SYMBOL, measurement.getSymbolText());
        values.put(Storage.MEASUREMENT_NAME, measurement.getName());
        values.put(Storage.MEASUREMENT_TYPE, measurement.getMeasurementType().getDbValue());

        // Insert the row       
        long id = m_dbAdapter.getDatabase().insert(Storage.MEASUREMENT_TABLE, null, values);        

        // Set the id.
        measurement.setId(id);

        return id;
    }

    /**
     * Inserts the row with the measurement's existing id instead of letting the database assign
     * one, so the id must not already be in the table or the insert fails and the measurement gets
     * id -1.
     */
    public void resyncMeasurement(Measurement measurement)
    {
        assert measurement != null;

        // Build the values of the measurement row, keeping its existing id
        ContentValues values = new ContentValues();
        values.put(Storage.MEASUREMENT_ID, measurement.getId());
        values.put(Storage.MEASUREMENT_FORMAT, measurement.getMeasurementFormat().getDbValue());
        values.put(Storage.MEASUREMENT_SYMBOL, measurement.getSymbolText());
        values.put(Storage.MEASUREMENT_NAME, measurement.getName());
        values.put(Storage.MEASUREMENT_TYPE, measurement.getMeasurementType().getDbValue());

        // Insert the row       
        long id = m_dbAdapter.getDatabase().insert(Storage.MEASUREMENT_TABLE, null, values);        

        // Set the id.
        measurement.setId(id);        
    }

    /**
     * Modify the measurement
     * @param measurement
     */
    public void modifyMeasurement(Measurement measurement)
    {
        assert measurement != null;

        // Build the new values of the measurement row identified by the given id value
        ContentValues values = new ContentValues();
        // The type column is left out, so modifying a measurement never changes its stored type.
        values.put(Storage.MEASUREMENT_FORMAT, measurement.getMeasurementFormat().getDbValue());
        values.put(Storage.MEASUREMENT_SYMBOL, measurement.getSymbolText());
        values.put(Storage.MEASUREMENT_NAME, measurement.getName());

        // Update the row
        String selection = Storage.MEASUREMENT_ID + "=" + measurement.getId();
        m_dbAdapter.getDatabase().update(Storage.MEASUREMENT_TABLE, values, selection, null);
    }

    /* ---------- UTILITY METHODS ---------- */
    /**
     * Fetch a cursor that contains the details of the measurement with the given id.
     * @param id a measurement id
     * @param columns The columns to include
     * @return a Cursor that points to the matching measurement
     */
    private Cursor fetchCursorById(long id, String... columns)
    {
        String selection = Storage.MEASUREMENT_ID + "=" + id;
        return query(selection, columns);
    }


    /**
     * Fetch a cursor that contains the details of all measurements of the type
     * @param type a measurement type
     * @param columns The columns to include
     * @return a Cursor that points to the measurements of the type
     */
    public Cursor fetchCursorByType(int type, String... columns)
    {
        // The type is an int, so the selection is a plain number such as "type=2".
        String selection = Storage.MEASUREMENT_TYPE + "=" + type;
        return query(selection, columns);
    }

    /**
     * The selection is passed raw with no arguments, so callers must build it from values that are
     * not free text.
     */
    public Cursor query(String selection, String... columns)
    {
        Cursor cursor = m_dbAdapter.getDatabase().query(Storage.MEASUREMENT_TABLE,
                                                        columns, 
                                                        selection, 
                                                        null,
                                                        null, 
                                                        null, 
                                                        null);
        return cursor;
    }
    
    /**
     * Fetch a cursor that contains the details of all measurements in the database.
     * @return a Cursor that points to all the measurements
     */
    public Cursor fetchCursorForAll()
    {
        return fetchCursorForAll(ALL_COLUMNS);
    }    
    
    /**
     * Fetch a cursor that contains the details of all measurements in the database.
     * @param columns The columns to include
     * @return a Cursor that points to all the measurements
     */
    public Cursor fetchCursorForAll(String... columns)
    {
        // Sort by name, ignoring case
        Cursor cursor = m_dbAdapter.getDatabase().query(Storage.MEASUREMENT_TABLE, 
        		                                        columns,
        		                                        null, 
        		                                        null, 
        		                                        null,
        		                                        null,
                                                        Storage.MEASUREMENT_NAME + " COLLATE NOCASE");
        return cursor;        
    }
    

  }
