// Stand-in for the MPAndroidChart 2.x API (no registry here serves it), written from the app's callers.
// Keeps the y axis settings the code gives; draws nothing.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.utils.ValueFormatter;

public class YAxis {
    public enum YAxisLabelPosition { OUTSIDE_CHART }

    private boolean m_enabled = true;
    private YAxisLabelPosition m_position;
    private ValueFormatter m_valueFormatter;
    private float m_spaceTop;
    private int m_labelCount;
    private float[] m_gridDash;

    public void setEnabled(boolean enabled) { m_enabled = enabled; }
    public void setPosition(YAxisLabelPosition position) { m_position = position; }
    public void setValueFormatter(ValueFormatter formatter) { m_valueFormatter = formatter; }
    public void setSpaceTop(float percent) { m_spaceTop = percent; }
    public void setLabelCount(int count) { m_labelCount = count; }
    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) { m_gridDash = new float[] {lineLength, spaceLength, phase}; }
}
