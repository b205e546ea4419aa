// Stand-in for the MPAndroidChart 2.x API (no registry here serves it), written from the app's callers.
// Colour lists for data sets; the colours are this stand-in's own, and the holo blue is Android's.
package com.github.mikephil.charting.utils;

public class ColorTemplate {
    public static final int[] VORDIPLOM_COLORS = {0xFF9CCC65, 0xFFFFEE58, 0xFFFFB74D, 0xFF4FC3F7, 0xFFF06292};
    public static final int[] LIBERTY_COLORS = {0xFF26A69A, 0xFF80CBC4, 0xFF00897B, 0xFFB2DFDB, 0xFF004D40};
    public static final int[] COLORFUL_COLORS = {0xFFE53935, 0xFF1E88E5, 0xFF43A047, 0xFFFDD835, 0xFF8E24AA};
    public static final int[] JOYFUL_COLORS = {0xFFFF7043, 0xFFFFCA28, 0xFF66BB6A, 0xFF29B6F6, 0xFFAB47BC};
    public static final int[] PASTEL_COLORS = {0xFFB39DDB, 0xFF90CAF9, 0xFFA5D6A7, 0xFFFFCC80, 0xFFEF9A9A};

    public static int getHoloBlue() { return 0xFF33B5E5; }
}
