/*
 * Turns parallel lists of values, x-axis labels and dates into a filled, non-cubic line chart with
 * the MPAndroidChart API, where each Entry carries its list index as x and LineData takes the
 * label list. The constructor only stores the caller's list references, so DrawGraph reverses
 * those same lists in place, and a second call would restore their first order. The reversed dates
 * go to a CustomMarkerView, so a tapped point's index finds its date.
 */
package com.obleto.homeautomation.smartPower.PowerPhases;

import android.content.Context;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.obleto.homeautomation.smartPower.CustomMarkerView;

import java.util.ArrayList;
import java.util.Collections;

class DrawPhasesGraph
{
    private ArrayList<String> labels = new ArrayList<>();
    private ArrayList<String> dates = new ArrayList<>();
    private final LineChart chart;
    private final Context mContext;
    private ArrayList<Double> values = new ArrayList<>();

    //==============  class constructors  ===================================================================
    DrawPhasesGraph( ArrayList<String> labels, ArrayList<Double> values , LineChart chart , Context mContext,
                     ArrayList<String> dates )
    {
        this.labels = labels;
        this.values = values;
        this.chart = chart;
        this.mContext = mContext;
        this.dates = dates;
    }
    //==================================================================================================

    void DrawGraph() {


        // Values and dates are reversed together so that index i in each still refers to the same
        // record.
        Collections.reverse(values);
        Collections.reverse(dates);

        ArrayList<Entry> entries = new ArrayList<> ();
        // The loop runs to labels.size(), so values must hold at least that many items or get(i)
        // throws IndexOutOfBoundsException.
        for (int i = 0  ; i < labels.size() ; i++) {
            Float value = Float.parseFloat(values.get(i).toString());
            // The x position is the index i, the same index the marker uses to look up dates.
            entries.add(new Entry(value, i));
        }

        // Labels are reversed only now, but still before LineData reads them, so label i lines up
        // with entry i.
        Collections.reverse(labels);

        LineDataSet dataset = new LineDataSet ( entries,null);
        LineData data = new LineData (labels,dataset);
       //---------------- set chart line properties -------------------------------------------------------------
        dataset.setDrawCubic(false);
        dataset.setDrawFilled(true);
        //create chart with added data
        chart.setData(data);
        chart.animateY(5000);
        chart.getXAxis().setLabelsToSkip(0);
        chart.setDescription(null);
        Legend legend = chart.getLegend();
        legend.setEnabled(false);

        CustomMarkerView mv = new CustomMarkerView(mContext,dates );
        chart.setMarkerView(mv);
        chart.getAxisLeft().setSpaceTop(25f);
        chart.getXAxis().setDrawGridLines(false);
        chart.getAxisLeft().setDrawGridLines(false);
        chart.getAxisRight().setDrawLabels(false);
        chart.setPinchZoom(false);
        // At most ten x points show at once, so a series of 24 points scrolls instead of being
        // squeezed; scaling and pinch zoom are off.
        chart.setVisibleXRangeMaximum(10);
        chart.setScaleEnabled(false);
        chart.setHighlightPerTapEnabled(true);
    }
}
