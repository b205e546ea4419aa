// Stand-in for the MPAndroidChart 2.x API (no registry here serves it), written from the app's callers.
// The x labels and data sets of a chart; the value settings are handed to every data set.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T extends DataSet<?>> {
    private final List<String> m_xVals;
    private final List<T> m_dataSets;

    public ChartData(List<String> xVals, List<T> dataSets) { m_xVals = xVals; m_dataSets = new ArrayList<>(dataSets); }

    public List<String> getXVals() { return m_xVals; }
    public List<T> getDataSets() { return m_dataSets; }
    public void addDataSet(T dataSet) { m_dataSets.add(dataSet); }
    public void setValueFormatter(ValueFormatter formatter) { for (T set : m_dataSets) set.setValueFormatter(formatter); }
    public void setValueTextSize(float size) { for (T set : m_dataSets) set.setValueTextSize(size); }
    public void setValueTextColor(int color) { for (T set : m_dataSets) set.setValueTextColor(color); }
}
