// Stand-in for MPAndroidChart 2.x's YAxis: keeps the axis range it is given (it draws no axis); not the real library.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

public class YAxis {

    private float axisMaxValue = Float.NaN;
    private float axisMinValue = Float.NaN;

    public void setDrawGridLines(boolean enabled) {
    }

    public void setDrawLabels(boolean enabled) {
    }

    public void setSpaceTop(float percent) {
    }

    public void setValueFormatter(YAxisValueFormatter formatter) {
    }

    public void setLabelCount(int count, boolean force) {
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
