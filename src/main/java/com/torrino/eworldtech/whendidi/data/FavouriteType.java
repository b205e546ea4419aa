/*
 * Ties each favourite kind to the fixed integer used to store it, and maps stored integers back.
 */
package com.torrino.eworldtech.whendidi.data;

public enum FavouriteType {
    LIST_EVENT_TOPIC(0),
    ADD_EVENT_TOPIC(1),
    LIST_EVENTS_DATE_RANGE(2),
    SHOW_STATS(20),
    SHOW_SUMMARY(30),
    SHOW_CHART(40),
    LIST_FILTERED_EVENT(50);

    private final int m_dbValue;

    private FavouriteType(int dbVal) {
        m_dbValue = dbVal;
    }

    public int getDbValue() {
        return m_dbValue;
    }

    /**
     * Linear search over all constants; an unmapped value such as 3 returns null, not an
     * exception.
     */
    public static FavouriteType fromValue(int val) {
        FavouriteType ret = null;
        for (FavouriteType type : FavouriteType.values()) {
            if (type.getDbValue() == val) {
                ret = type;
                break;
            }
        }
        return ret;
    }
}
