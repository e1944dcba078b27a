package com.github.mikephil.charting.components;

/** Stand-in for MPAndroidChart's Legend (not served). */
public class Legend extends ComponentBase {
}
