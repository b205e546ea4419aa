/*
 * Reads and writes name/value pairs in the appdata table, where each name stands for one stored
 * setting. Lookups go through fetchData, which returns the first matching row or null, and the
 * typed getters and updaterOrAdd build on it. Updates only touch existing rows, so a name must be
 * added before updateData has any effect.
 */
package com.torrino.eworldtech.whendidi.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.torrino.eworldtech.whendidi.data.AppData;
import com.torrino.eworldtech.whendidi.utils.Logger;

import java.util.List;

public class AppDataStorageUtils {

    public static final String[] ALL_COLUMNS = {
            "name",
            "value"
    };

    private WhenDidIDatabaseAdapter m_dbAdapter;

    public AppDataStorageUtils(WhenDidIDatabaseAdapter dbAdapter) {
        m_dbAdapter = dbAdapter;
    }

    public void add(AppData appData) {
        ContentValues values = new ContentValues();

        values.put("name", appData.getName());
        values.put("value", appData.getValue());

        m_dbAdapter.getDatabase().insert("appdata", null, values);
    }

    public void add(String name, String value) {
        ContentValues values = new ContentValues();

        values.put("name", name);
        values.put("value", value);

        m_dbAdapter.getDatabase().insert("appdata", null, values);
    }

    public void add(String name, int value) {
        ContentValues values = new ContentValues();

        values.put("name", name);
        // The int is stored as a number; getIntValue later reads it back as a string and parses
        // it.
        values.put("value", value);

        m_dbAdapter.getDatabase().insert("appdata", null, values);
    }

    public void updateData(String name, String value) {
        ContentValues values = new ContentValues();

        values.put("value", value);

        // The name is bound as a parameter, so any text in it is matched literally.
        String selection = "name=?";

        m_dbAdapter.getDatabase().update("appdata",
                values, selection, new String[]{String.valueOf(name)});
    }

    public void updateData(String name, int value) {
        ContentValues values = new ContentValues();

        values.put("value", value);

        String selection = "name=?";

        m_dbAdapter.getDatabase().update("appdata",
                values, selection, new String[]{String.valueOf(name)});
    }

    /**
     * Looks the name up first and chooses insert or update, so an existing name is updated instead
     * of gaining a second row.
     */
    public void updaterOrAdd(String name, int value) {

        AppData data = fetchData(name);

        if(data == null) {
            add(name, value);
        }
        else {
            updateData(name, value);
        }
    }


    public void updateFavouritePositions(String value) {
        updateData("favpos", value);
    }

    public void updateGroupPositions(List<Long> favouritePositionsList) {

        // Joins ids with a trailing comma, e.g. [3, 7] becomes "3,7,", and an empty list gives an
        // empty string; it is stored under favpos only if a favpos row already exists.
        String commaSeparatedPositions = "";

        for (Long id : favouritePositionsList) {
            commaSeparatedPositions += (id + ",");
        }

        updateFavouritePositions(commaSeparatedPositions);
    }

    public void delete(String name) {
        String selection = "name=?";

        m_dbAdapter.getDatabase().delete( "appdata",
                selection, new String[]{String.valueOf(name)});
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor cursorAllData() {
        Cursor cursor = query(null, ALL_COLUMNS);

        return cursor;
    }


    public String getFavouritePositions() {
        return getValue("favpos");
    }

    public String getValue(String name) {

        String ret = null;

        AppData data = fetchData(name);
        if (data != null) {
            ret = data.getValue();
        }

        return ret;
    }


    public int getIntValue(String name) {

        // -1 is returned when the name is missing or its value isn't a valid int, including a null
        // value, so a stored -1 reads the same as a failure.
        int ret = -1;

        try{
            AppData data = fetchData(name);
            if (data != null) {
                String val = data.getValue();
                ret = Integer.parseInt(val);
            }
        }
        catch (NumberFormatException e) {
            Logger.logDebug("Failed to get int value for appdata key[" + name + "]", e);

        }

        return ret;
    }



    public AppData fetchData(String name) {
        String selection = "name=?";

        Cursor cursor = m_dbAdapter.getDatabase().query(
                "appdata", ALL_COLUMNS,
                selection, new String[]{String.valueOf(name)}, null, null, null);

        try {
            // No row for this name yields null; the finally block still closes the cursor.
            if (!cursor.moveToFirst()) {
                return null;
            }

            AppData appData = createAppDataFromCursor(cursor);

            return appData;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    public Cursor query(String selection, String... columns) {

        return m_dbAdapter.getDatabase().query(
                "appdata", columns,
                selection, null, null, null, null);
    }


    /**
     * Reads by position, so the cursor's first two columns must be name then value, as in
     * ALL_COLUMNS.
     */
    public static AppData createAppDataFromCursor(Cursor cursor) {

        int columnIndex = 0;
        String name = cursor.getString(columnIndex++);
        String value = cursor.getString(columnIndex++);

        AppData ret = new AppData(name, value);
        return ret;
    }

}
