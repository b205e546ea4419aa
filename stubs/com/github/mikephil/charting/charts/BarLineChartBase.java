// Stand-in for the MPAndroidChart 2.x API (no registry here serves it), written from the app's callers.
// The axis and zoom settings shared by the bar and combined charts; kept, not drawn.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;

public abstract class BarLineChartBase<T> extends Chart<T> {
    private final XAxis m_xAxis = new XAxis();
    private final YAxis m_axisLeft = new YAxis();
    private final YAxis m_axisRight = new YAxis();
    private float m_scaleXMin = 1f;
    private float m_scaleYMin = 1f;
    private boolean m_pinchZoom;
    private boolean m_drawGridBackground = true;

    public BarLineChartBase(Context context) { super(context); }
    public BarLineChartBase(Context context, AttributeSet attrs) { super(context, attrs); }

    public XAxis getXAxis() { return m_xAxis; }
    public YAxis getAxisLeft() { return m_axisLeft; }
    public YAxis getAxisRight() { return m_axisRight; }
    public void setScaleMinima(float scaleX, float scaleY) { m_scaleXMin = scaleX; m_scaleYMin = scaleY; }
    public void setPinchZoom(boolean enabled) { m_pinchZoom = enabled; }
    public void setDrawGridBackground(boolean enabled) { m_drawGridBackground = enabled; }
}
