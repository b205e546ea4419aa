// Stand-in for the MPAndroidChart 2.x API (no registry here serves it), written from the app's callers.
// A plain View that keeps its CombinedData and settings; it draws no bars or lines.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.CombinedData;

public class CombinedChart extends BarLineChartBase<CombinedData> {
    private boolean m_drawBarShadow;
    private boolean m_drawValueAboveBar = true;

    public CombinedChart(Context context) { super(context); }
    public CombinedChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setDrawBarShadow(boolean enabled) { m_drawBarShadow = enabled; }
    public void setDrawValueAboveBar(boolean enabled) { m_drawValueAboveBar = enabled; }
}
