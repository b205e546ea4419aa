// Stand-in for the MPAndroidChart 2.x API (no registry here serves it), written from the app's callers.
// A labelled series of line entries with its settings.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet extends DataSet<Entry> {
    private float m_lineWidth;
    private int m_circleColor;
    private float m_circleSize;
    private int m_fillColor;
    private boolean m_drawCubic;

    public LineDataSet(List<Entry> yVals, String label) { super(yVals, label); }

    public void setLineWidth(float width) { m_lineWidth = width; }
    public void setCircleColor(int color) { m_circleColor = color; }
    public void setCircleSize(float size) { m_circleSize = size; }
    public void setFillColor(int color) { m_fillColor = color; }
    public void setDrawCubic(boolean enabled) { m_drawCubic = enabled; }
}
