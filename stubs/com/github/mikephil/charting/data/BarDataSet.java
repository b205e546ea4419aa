// Stand-in for the MPAndroidChart 2.x API (no registry here serves it), written from the app's callers.
// A labelled series of bar entries with its settings.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> {
    private float m_barSpacePercent;

    public BarDataSet(List<BarEntry> yVals, String label) { super(yVals, label); }

    public void setBarSpacePercent(float percent) { m_barSpacePercent = percent; }
}
