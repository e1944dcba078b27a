package com.github.mikephil.charting.animation;

/** Stand-in for MPAndroidChart's Easing (not served): the easing curves a chart animation takes. */
public class Easing {
    public interface EasingFunction {
        float getInterpolation(float input);
    }

    public static final EasingFunction Linear = input -> input;
}
