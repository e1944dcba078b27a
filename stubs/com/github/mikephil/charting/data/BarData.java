package com.github.mikephil.charting.data;

/** Stand-in for MPAndroidChart's BarData (not served). */
public class BarData extends ChartData<BarDataSet> {
    public BarData(BarDataSet dataSet) {
        super(dataSet);
    }
}
