package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

/** Stand-in for MPAndroidChart's PieChart (see Chart): one slice per entry, with a hole in the middle. */
public class PieChart extends Chart<PieData> {
    private int entryLabelColor = Color.WHITE;
    private int holeColor = Color.WHITE;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEntryLabelColor(int color) {
        entryLabelColor = color;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no data this stub draws nothing, whereas MPAndroidChart draws its no-data text.
        if (data == null) return;
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        for (PieDataSet set : data.getDataSets()) {
            float total = 0;
            for (PieEntry entry : set.getEntries()) total += entry.getValue();
            if (total <= 0) continue;
            float start = -90;
            for (int i = 0; i < set.getEntries().size(); i++) {
                PieEntry entry = set.getEntries().get(i);
                float sweep = 360 * entry.getValue() / total;
                paint.setColor(set.getColor(i));
                canvas.drawArc(oval, start, sweep, true, paint);
                double middle = Math.toRadians(start + sweep / 2);
                float lx = cx + (float) Math.cos(middle) * radius * 0.75f, ly = cy + (float) Math.sin(middle) * radius * 0.75f;
                paint.setTextSize(set.getValueTextSize());
                paint.setColor(entryLabelColor);
                canvas.drawText(entry.getLabel(), lx, ly, paint);
                if (set.isDrawValuesEnabled()) {
                    paint.setColor(set.getValueTextColor());
                    // Values are cut to whole numbers here, so 12.7 shows as 12; MPAndroidChart
                    // formats them through the data set's value formatter.
                    canvas.drawText(String.valueOf((int) entry.getValue()), lx, ly + set.getValueTextSize(), paint);
                }
                start += sweep;
            }
        }
        paint.setColor(holeColor);
        canvas.drawCircle(cx, cy, radius * 0.5f, paint);
    }
}
