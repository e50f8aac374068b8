// Stand-in for MPAndroidChart 2.x's XAxis: takes its settings (it draws no axis); not the real library.
package com.github.mikephil.charting.components;

public class XAxis {

    public void setLabelsToSkip(int count) {
    }

    public void setDrawGridLines(boolean enabled) {
    }
}
