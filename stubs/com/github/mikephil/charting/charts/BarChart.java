/*
 * Draws plain bars only, with no axes, grid or borders, unlike MPAndroidChart;
 * setDrawGridBackground and setDrawBorders are ignored.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/** Stand-in for MPAndroidChart's BarChart (see Chart): one bar per entry at its x (0, 1, ...), scaled to the largest. */
public class BarChart extends Chart<BarData> {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setDrawBorders(boolean enabled) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) return;
        for (BarDataSet set : data.getDataSets()) {
            int count = set.getEntries().size();
            float max = 0;
            for (BarEntry entry : set.getEntries()) max = Math.max(max, entry.getY());
            if (count == 0 || max <= 0) continue;
            float slot = getWidth() / (float) count;
            paint.setTextSize(set.getValueTextSize());
            for (int i = 0; i < count; i++) {
                BarEntry entry = set.getEntries().get(i);
                float value = entry.getY();
                float top = getHeight() * (1 - value / max);
                float left = entry.getX() * slot + slot * 0.1f;
                paint.setColor(set.getColor(i));
                canvas.drawRect(left, top, left + slot * 0.8f, getHeight(), paint);
                if (set.isDrawValuesEnabled()) {
                    paint.setColor(set.getValueTextColor());
                    canvas.drawText(String.valueOf(value), left, top, paint);
                }
            }
        }
    }
}
