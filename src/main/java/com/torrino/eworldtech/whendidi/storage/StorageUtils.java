package com.torrino.eworldtech.whendidi.storage;

import android.database.Cursor;

import com.torrino.eworldtech.whendidi.utils.Logger;

/**
 * Provides data storage utils and interfaces to data storage providers.
 * In general the utilities for providing values from a storage mechanism are not extremely complicated
 * but added to by having a number of consumers, so the intent is that these utilities be used by all code
 * interacting with the storage providers.   
 */
public class StorageUtils
{
	/**
	 * Gets the long value from the supplied cursor or returns a 0 if it is null or throws an error.
	 * @param cursor the cursor containing the quanity value
	 * @param columnIndex index of the column to return
	 * @return The long value which should be extracted from the supplied cursor
	 */
	public static long getLong(Cursor cursor, int columnIndex)
	{
		// Null columns and read errors both give 0, so a caller cannot tell a stored 0 from a
		// missing or bad value.
		long value = 0;
		try
		{
			if (!cursor.isNull(columnIndex))
			{
				value = cursor.getLong(columnIndex);				
			}			
		}
		catch (Throwable tr)
		{
			// Any failure is logged and swallowed, including a bad column index such as -1.
			Logger.logError("StorageUtils.getLong() [c] - " + columnIndex, tr);
		}
		
		return value;
	}


    /**
     * Gets the int value from the supplied cursor or returns a 0 if it is null or throws an error.
     * @param cursor the cursor containing the quanity value
     * @param columnIndex index of the column to return
     * @return The int value which should be extracted from the supplied cursor
     */
    public static int getInt(Cursor cursor, int columnIndex)
    {
        // As with getLong, null or failing reads give 0 rather than an error.
        int value = 0;
        try
        {
            if (!cursor.isNull(columnIndex))
            {
                value = cursor.getInt(columnIndex);              
            }           
        }
        catch (Throwable tr)
        {
            Logger.logError("StorageUtils.getInt() [c] - " + columnIndex, tr);
        }
        
        return value;
    }
}
