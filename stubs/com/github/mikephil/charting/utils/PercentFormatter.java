// Stand-in for the MPAndroidChart 2.x API (no registry here serves it), written from the app's callers.
// Labels a value as a percentage with one decimal.
package com.github.mikephil.charting.utils;

import java.text.DecimalFormat;

/**
 * Unlike MPAndroidChart's, this pattern has no grouping separators: 1234.5 gives "1234.5 %", not
 * "1,234.5 %".
 */
public class PercentFormatter implements ValueFormatter {
    private final DecimalFormat m_format = new DecimalFormat("##0.0");

    @Override
    public String getFormattedValue(float value) { return m_format.format(value) + " %"; }
}
