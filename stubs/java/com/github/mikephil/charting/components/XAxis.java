// Stand-in for MPAndroidChart 2.x's XAxis: stores its settings; not the real library.
package com.github.mikephil.charting.components;

public class XAxis {

    private int labelsToSkip;
    private boolean drawGridLines = true;

    public void setLabelsToSkip(int count) {
        labelsToSkip = count;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }
}
