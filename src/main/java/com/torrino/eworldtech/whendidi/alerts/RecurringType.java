/*
 * Lists the four ways an alert can recur, each paired with a fixed integer stored in the database.
 */
package com.torrino.eworldtech.whendidi.alerts;

public enum RecurringType { 
    DAILY(10),
    WEEKLY(20),
    MONTHLY(30),
    DAYS_AFTER_EVENT(40);
    
    private final int m_dbValue;

    RecurringType(int dbValue) {
        this.m_dbValue = dbValue;
    }

    public int getDbValue() {
        return m_dbValue;
    }// getDbValue
    
    /**
     * Scans the four types in turn, and an unknown value such as 25 returns null rather than
     * throwing.
     */
    static public RecurringType fromValue(int intValue) {
        RecurringType[] values = RecurringType.values();
        for (RecurringType eachType : values) {
            if (eachType.getDbValue() == intValue) {
                return eachType;
            }
        }
        return null;
    }//fromValue
    
}// RecurringType
