// Stand-in for MPAndroidChart 2.x's YAxisValueFormatter: formats a y axis label; not the real library.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.YAxis;

public interface YAxisValueFormatter {

    String getFormattedValue(float value, YAxis yAxis);
}
