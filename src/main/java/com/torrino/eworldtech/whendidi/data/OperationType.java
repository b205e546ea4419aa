/*
 * Lists the operations a topic can apply, each with an integer database code.
 */
package com.torrino.eworldtech.whendidi.data;

/*
 * Operation applied for a topic
 *
 */
public enum OperationType {
    NO_OPERATION(0), MULTIPLY(1);

    private int m_dbValue;

    OperationType(int value) {
        m_dbValue = value;
    }

    public int getDbValue() {
        return m_dbValue;
    }

    public static OperationType fromValue(int intValue) {
        for (OperationType value : OperationType.values()) {
            if (value.getDbValue() == intValue) {
                return value;
            }
        }
        // Unknown codes fall back to NO_OPERATION rather than null.
        return NO_OPERATION;
    }
}
