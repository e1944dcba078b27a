package com.github.mikephil.charting.components;

/** Stand-in for MPAndroidChart's AxisBase (not served): whether labels, grid lines and the axis line are drawn. */
public abstract class AxisBase extends ComponentBase {
    protected boolean drawLabels = true, drawGridLines = true, drawAxisLine = true;

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

}
