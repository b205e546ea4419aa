// Stand-in for the MPAndroidChart 2.x API (no registry here serves it), written from the app's callers.
// One value at an x index.
package com.github.mikephil.charting.data;

public class Entry {
    private final float m_val;
    private final int m_xIndex;

    public Entry(float val, int xIndex) { m_val = val; m_xIndex = xIndex; }

    public float getVal() { return m_val; }
}
