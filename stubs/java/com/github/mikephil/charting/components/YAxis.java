// Stand-in for MPAndroidChart 2.x's YAxis: stores its settings; not the real library.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

public class YAxis {

    private boolean drawGridLines = true;
    private boolean drawLabels = true;
    private float spaceTop = 10f;
    private YAxisValueFormatter valueFormatter;
    private int labelCount = 6;
    private boolean forceLabels;
    private float axisMaxValue = Float.NaN;
    private float axisMinValue = Float.NaN;

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public void setSpaceTop(float percent) {
        spaceTop = percent;
    }

    public void setValueFormatter(YAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public void setLabelCount(int count, boolean force) {
        labelCount = count;
        forceLabels = force;
    }

    public void setAxisMaxValue(float max) {
        axisMaxValue = max;
    }

    public void setAxisMinValue(float min) {
        axisMinValue = min;
    }

    public float getAxisMaxValue() {
        return axisMaxValue;
    }

    public float getAxisMinValue() {
        return axisMinValue;
    }
}
