// Stand-in for the MPAndroidChart 2.x API (no registry here serves it), written from the app's callers.
// The shared x labels plus the bar data and line data of a combined chart.
package com.github.mikephil.charting.data;

import java.util.List;

public class CombinedData {
    private final List<String> m_xVals;
    private BarData m_barData;
    private LineData m_lineData;

    public CombinedData(List<String> xVals) { m_xVals = xVals; }

    public List<String> getXVals() { return m_xVals; }
    public BarData getBarData() { return m_barData; }
    public LineData getLineData() { return m_lineData; }
    public void setData(BarData data) { m_barData = data; }
    public void setData(LineData data) { m_lineData = data; }
}
