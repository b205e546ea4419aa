/*
 * Gives each chart kind a number and display text; fromNumber searches values() for a matching
 * number.
 */
package com.torrino.eworldtech.whendidi.chart;

public enum ChartType {

    BAR_CHART(301, "Bar Chart"),
    PIE_CHART(302, "Pie Chart"),
    MULTI_DATA_BAR_CHART(303, "Multiple Data Chart");

    private int m_number;
    private String m_displayText;

    ChartType(int number, String displayText) {
        m_number = number;
        m_displayText = displayText;
    }

    public int asNumber() {
        return m_number;
    }

    public String asDisplayText() {
        return m_displayText;
    }

    public static ChartType fromNumber(int val) {
        ChartType[] types = values();
        for (ChartType type : types) {
            if (type.asNumber() == val) {
                return type;
            }
        }
        // Any unmatched number falls back to the bar chart, so fromNumber(999) returns BAR_CHART.
        return BAR_CHART;
    }
}
