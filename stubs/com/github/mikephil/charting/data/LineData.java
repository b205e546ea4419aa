// Stand-in for the MPAndroidChart 2.x API (no registry here serves it), written from the app's callers.
// The line data sets of a chart.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

public class LineData extends ChartData<LineDataSet> {
    public LineData() { super(new ArrayList<String>(), new ArrayList<LineDataSet>()); }
}
