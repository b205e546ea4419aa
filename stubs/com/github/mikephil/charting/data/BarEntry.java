// Stand-in for the MPAndroidChart 2.x API (no registry here serves it), written from the app's callers.
// One bar value at an x index.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    public BarEntry(float val, int xIndex) { super(val, xIndex); }
}
