package com.github.mikephil.charting.components;

import android.graphics.Color;

/** Stand-in for MPAndroidChart's ComponentBase (not served): a chart part that may be drawn. */
public abstract class ComponentBase {
    protected boolean enabled = true;
    protected int textColor = Color.BLACK;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTextColor(int color) {
        textColor = color;
    }
}
