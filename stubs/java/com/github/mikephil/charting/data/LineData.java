// Stand-in for MPAndroidChart 2.x's LineData: x labels and the line data sets; not the real library.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LineData {

    private final List<String> xVals;
    private final List<LineDataSet> dataSets;
    private boolean drawValues = true;

    public LineData(List<String> xVals, LineDataSet dataSet) {
        this(xVals, Collections.singletonList(dataSet));
    }

    public LineData(List<String> xVals, List<LineDataSet> dataSets) {
        this.xVals = xVals;
        this.dataSets = new ArrayList<>(dataSets);
    }

    public List<String> getXVals() {
        return xVals;
    }

    public List<LineDataSet> getDataSets() {
        return dataSets;
    }

    /**
     * Only stored; MPAndroidChart passes this flag on to each data set.
     */
    public void setDrawValues(boolean drawValues) {
        this.drawValues = drawValues;
    }
}
