// Stand-in for the MPAndroidChart 2.x API (no registry here serves it), written from the app's callers.
// Only names the easing the code asks for; no animation is run.
package com.github.mikephil.charting.animation;

public class Easing {
    public enum EasingOption { EaseInOutQuad }
}
