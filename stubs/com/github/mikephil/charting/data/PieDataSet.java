// Stand-in for the MPAndroidChart 2.x API (no registry here serves it), written from the app's callers.
// A labelled series of pie slice entries with its settings.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet extends DataSet<Entry> {
    private float m_sliceSpace;
    private float m_selectionShift;

    public PieDataSet(List<Entry> yVals, String label) { super(yVals, label); }

    public void setSliceSpace(float space) { m_sliceSpace = space; }
    public void setSelectionShift(float shift) { m_selectionShift = shift; }
}
