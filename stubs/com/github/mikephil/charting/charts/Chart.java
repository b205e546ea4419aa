// Stand-in for the MPAndroidChart 2.x API (no registry here serves it), written from the app's callers.
// A plain View that keeps the data and settings it is given; it draws nothing beyond its background.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;

public abstract class Chart<T> extends View {
    private final Legend m_legend = new Legend();
    private T m_data;
    private String m_description;
    private float m_descriptionTextSize;
    private boolean m_highlightEnabled = true;
    private int m_animationMillis;
    private Easing.EasingOption m_easing;

    public Chart(Context context) { super(context); }
    public Chart(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setData(T data) { m_data = data; invalidate(); }
    public T getData() { return m_data; }
    public Legend getLegend() { return m_legend; }
    public void setDescription(String description) { m_description = description; }
    public void setDescriptionTextSize(float size) { m_descriptionTextSize = size; }
    public void setHighlightEnabled(boolean enabled) { m_highlightEnabled = enabled; }
    public void animateY(int millis) { m_animationMillis = millis; }
    public void animateY(int millis, Easing.EasingOption easing) { m_animationMillis = millis; m_easing = easing; }
}
