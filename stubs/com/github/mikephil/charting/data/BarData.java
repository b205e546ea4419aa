// Stand-in for the MPAndroidChart 2.x API (no registry here serves it), written from the app's callers.
// The x labels and bar data sets of a bar chart.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class BarData extends ChartData<BarDataSet> {
    public BarData() { super(new ArrayList<String>(), new ArrayList<BarDataSet>()); }
    public BarData(List<String> xVals, List<BarDataSet> dataSets) { super(xVals, dataSets); }
}
