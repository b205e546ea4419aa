/*
 * Lists what values an event of a topic carries, with an integer database code for each type.
 */
package com.torrino.eworldtech.whendidi.data;

/*
 * Describes potential values for an event from the type
 */
public enum TopicType {
    COUNTER(0), QUANTITY(1),  PRICE(2), PRICE_AND_QUANTITY(3);

    private int m_dbValue;

    TopicType(int value) {
        m_dbValue = value;
    }

    public int getDbValue() {
        return m_dbValue;
    }


    public static TopicType fromValue(int intValue) {
        for (TopicType value : TopicType.values()) {
            if (value.getDbValue() == intValue) {
                return value;
            }
        }
        // Unknown codes fall back to COUNTER.
        return COUNTER;
    }

    public static boolean isPriceBased(TopicType type) {
        // These checks compare constants directly, so PRICE_AND_QUANTITY counts as both price
        // based and quantity based.
        return type == PRICE || type == PRICE_AND_QUANTITY;
    }

    public static boolean isQuantityBased(TopicType type) {
        return type == QUANTITY || type == PRICE_AND_QUANTITY;
    }
}
