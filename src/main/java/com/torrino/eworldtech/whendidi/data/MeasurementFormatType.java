/*
 * Lists how a measurement's values are labelled and converted, and ties each constant to an
 * integer database code.
 */
package com.torrino.eworldtech.whendidi.data;

/*
 * Describes displayed label and conversions
 */
public enum MeasurementFormatType {
    LABEL_AFTER(0), LABEL_BEFORE(1), DURATION_SS(2), DURATION_MM(3), DURATION_HH(4), DURATION_HHMM(5), DURATION_HHMMSS(6), DURATION_MMSS(7);

    private final int m_dbValue;

    MeasurementFormatType(int value) {
        m_dbValue = value;
    }

    public int getDbValue() {
        return m_dbValue;
    }

    public static MeasurementFormatType fromValue(int intValue) {
        for (MeasurementFormatType value : MeasurementFormatType.values()) {
            if (value.getDbValue() == intValue) {
                return value;
            }
        }
        // Unknown codes return null, unlike OperationType and TopicType, which fall back to a
        // default constant.
        return null;
    }

}
