// Stand-in for the MPAndroidChart 2.x API (no registry here serves it), written from the app's callers.
// A labelled series of entries with the value and colour settings the code gives.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.List;

public abstract class DataSet<E extends Entry> {
    private final List<E> m_yVals;
    private final String m_label;
    private int[] m_colors;
    private float m_valueTextSize;
    private int m_valueTextColor;
    private ValueFormatter m_valueFormatter;
    private boolean m_drawValues = true;

    public DataSet(List<E> yVals, String label) { m_yVals = yVals; m_label = label; }

    public List<E> getYVals() { return m_yVals; }
    public String getLabel() { return m_label; }
    public void setColor(int color) { m_colors = new int[] {color}; }
    public void setColors(int[] colors) { m_colors = colors; }
    public void setValueTextSize(float size) { m_valueTextSize = size; }
    public void setValueTextColor(int color) { m_valueTextColor = color; }
    public void setValueFormatter(ValueFormatter formatter) { m_valueFormatter = formatter; }
    public void setDrawValues(boolean enabled) { m_drawValues = enabled; }
}
