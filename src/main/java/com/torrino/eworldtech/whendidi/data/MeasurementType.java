/*
 * Wraps an integer bit mask of category flags stored in the database. The predicates test single
 * bits, so one value can be both reserved and a duration.
 */
package com.torrino.eworldtech.whendidi.data;

// Flags denote general high level categories such as Duration
// e.g 3 = Duration, Reserved
//
// This allows grouping for charts etc
//
public class MeasurementType {
    public static final int DEFAULT_VALUE = 0;
    public static final int RESERVED_FLAG = 1;
    public static final int DURATION_FLAG = 2;

    private final int m_dbValue;

    public static final MeasurementType DEFAULT = new MeasurementType(DEFAULT_VALUE);
    /**
     * DURATION holds 1 + 2 = 3, so both isReserved and isDuration are true for it.
     */
    public static final MeasurementType DURATION = new MeasurementType(RESERVED_FLAG + DURATION_FLAG);

    MeasurementType(int value) {
        m_dbValue = value;
    }

    public boolean isDefault() {
        return m_dbValue == DEFAULT_VALUE;
    }

    /**
     * Keeps only the duration bit: 3 gives 2, and a value without that bit gives 0 whatever other
     * bits it has.
     */
    public int getCategoryMask() {
        int mask = 0;
        if (isDuration()) {
            mask = m_dbValue & 0x02;
        }
        return mask;
    }


    public boolean isReserved() {
        return (m_dbValue & RESERVED_FLAG) == RESERVED_FLAG;
    }

    public boolean isDuration() {
        return (m_dbValue & DURATION_FLAG) == DURATION_FLAG;

    }

    public int getDbValue() {
        return m_dbValue;
    }

    /**
     * Accepts any int without checking, and each call builds a new instance.
     */
    public static MeasurementType fromValue(int intValue) {
        return new MeasurementType(intValue);
    }
}
