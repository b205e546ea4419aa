// Stand-in for the MPAndroidChart 2.x API (no registry here serves it), written from the app's callers.
// A plain View that keeps its PieData and settings; it draws no slices, does not rotate or highlight.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;

public class PieChart extends Chart<PieData> {
    private boolean m_usePercentValues;
    private float m_dragDecelerationFrictionCoef;
    private boolean m_drawHole = true;
    private boolean m_holeTransparent;
    private int m_transparentCircleColor;
    private float m_holeRadius;
    private float m_transparentCircleRadius;
    private boolean m_drawCenterText = true;
    private String m_centerText;
    private float m_rotationAngle;
    private boolean m_rotationEnabled = true;

    public PieChart(Context context) { super(context); }
    public PieChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setUsePercentValues(boolean enabled) { m_usePercentValues = enabled; }
    public void setDragDecelerationFrictionCoef(float coef) { m_dragDecelerationFrictionCoef = coef; }
    public void setDrawHoleEnabled(boolean enabled) { m_drawHole = enabled; }
    public void setHoleColorTransparent(boolean enabled) { m_holeTransparent = enabled; }
    public void setTransparentCircleColor(int color) { m_transparentCircleColor = color; }
    public void setHoleRadius(float percent) { m_holeRadius = percent; }
    public void setTransparentCircleRadius(float percent) { m_transparentCircleRadius = percent; }
    public void setDrawCenterText(boolean enabled) { m_drawCenterText = enabled; }
    public void setCenterText(String text) { m_centerText = text; }
    public String getCenterText() { return m_centerText; }
    public void setRotationAngle(float angle) { m_rotationAngle = angle; }
    public void setRotationEnabled(boolean enabled) { m_rotationEnabled = enabled; }
    // Nothing is ever highlighted here; the callers only clear highlights (null).
    public void highlightValues(Object[] highlights) { }
}
