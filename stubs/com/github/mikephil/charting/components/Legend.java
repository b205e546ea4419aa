// Stand-in for the MPAndroidChart 2.x API (no registry here serves it), written from the app's callers.
// Keeps the legend settings the code gives; draws nothing.
package com.github.mikephil.charting.components;

public class Legend {
    public enum LegendPosition { BELOW_CHART_CENTER, RIGHT_OF_CHART }
    public enum LegendForm { CIRCLE }

    private LegendPosition m_position;
    private LegendForm m_form;
    private float m_formSize;
    private float m_textSize;
    private float m_xEntrySpace;
    private float m_yEntrySpace;

    public void setPosition(LegendPosition position) { m_position = position; }
    public void setForm(LegendForm form) { m_form = form; }
    public void setFormSize(float size) { m_formSize = size; }
    public void setTextSize(float size) { m_textSize = size; }
    public void setXEntrySpace(float space) { m_xEntrySpace = space; }
    public void setYEntrySpace(float space) { m_yEntrySpace = space; }
}
