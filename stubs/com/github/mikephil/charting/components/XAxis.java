// Stand-in for the MPAndroidChart 2.x API (no registry here serves it), written from the app's callers.
// Keeps the x axis settings the code gives; draws nothing.
package com.github.mikephil.charting.components;

public class XAxis {
    public enum XAxisPosition { BOTTOM }

    private XAxisPosition m_position;
    private boolean m_drawGridLines = true;
    private int m_spaceBetweenLabels;

    public void setPosition(XAxisPosition position) { m_position = position; }
    public void setDrawGridLines(boolean enabled) { m_drawGridLines = enabled; }
    public void setSpaceBetweenLabels(int characters) { m_spaceBetweenLabels = characters; }
}
