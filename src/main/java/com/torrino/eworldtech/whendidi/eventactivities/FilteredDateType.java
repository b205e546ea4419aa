package com.torrino.eworldtech.whendidi.eventactivities;

import java.util.ArrayList;
import java.util.List;

/**
 * Enum to represent possible date filters;
 * each enum value maintains a display string and
 * an integer value used for persisting the values to the database.
 */
public enum FilteredDateType
{
    /**
     * The db values are persisted, so changing an existing number breaks the mapping for rows
     * already stored.
     */
    TODAY("Today", 0),
    LAST_7DAYS("Last 7 days", 1),
    LAST_30DAYS("Last 30 days", 2),
    RANGE("Range", 3);

    private String m_displayText;
    private int m_dbValue;

    FilteredDateType(String displayText, int dbValue)
    {
        m_displayText = displayText;
        m_dbValue = dbValue;
    }

    public String getDisplayText()
    {
        return m_displayText;
    }

    public int getDbValue()
    {
        return m_dbValue;
    }

    /**
     * Returns a new list each call, so callers may modify it. RANGE is excluded.
     */
    public static List<FilteredDateType> getOrderedList()
    {
        // RANGE is not part of the ordered list
        List<FilteredDateType> orderedList = new ArrayList<FilteredDateType>();
        orderedList.add(TODAY);
        orderedList.add(LAST_7DAYS);
        orderedList.add(LAST_30DAYS);
        return orderedList;
    }

    public static FilteredDateType fromValue(int dbValue)
    {
        for (FilteredDateType type: FilteredDateType.values())
        {
            if (type.getDbValue() == dbValue)
            {
                return type;
            }
        }
        // Any unknown stored value falls back to TODAY instead of failing.
        return TODAY;   // return a default value
    }

    public static FilteredDateType fromDisplayText(String displayText)
    {
        for (FilteredDateType type: FilteredDateType.values())
        {
            // Matching ignores case. A null or unmatched text gives TODAY.
            if (type.getDisplayText().equalsIgnoreCase(displayText))
            {
                return type;
            }
        }
        return TODAY;
    }
}
