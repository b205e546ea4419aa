// Stand-in for the MPAndroidChart 2.x API (no registry here serves it), written from the app's callers.
// Turns a chart value into its label text.
package com.github.mikephil.charting.utils;

public interface ValueFormatter {
    String getFormattedValue(float value);
}
