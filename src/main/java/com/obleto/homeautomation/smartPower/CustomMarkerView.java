/*
 * Chart marker that shows a highlighted point's value. It takes the point's x label, a yyyyMMddHH
 * stamp, and shows it as month, day and 12-hour time. It draws itself at a position held inside
 * fixed bounds.
 */
package com.obleto.homeautomation.smartPower;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.obleto.homeautomation.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CustomMarkerView  extends MarkerView{

    private final TextView tvContent, tvLabel;
    private ArrayList<String> labels = new ArrayList<>();

    public CustomMarkerView(Context context, ArrayList<String> label) {
        super(context, R.layout.marker_layout);
        // The list is held by reference, not copied. Each entry's x index must be a valid index
        // into it.
        labels = label;
        tvLabel = findViewById(R.id.tvLabel);
        tvContent = findViewById(R.id.tvContent);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        tvContent.setText(""+e.getVal());
        String x = labels.get(e.getXIndex());
        // Ten digits are read as year, month, day and hour. With the output pattern below, hour 14
        // shows as "02 PM".
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMddHH", Locale.ENGLISH);
        Date dt = null;
        Log.d("DATE_FORMATTED", ""+x);
        try {
            dt = inputFormat.parse(x);
            Log.d("DATE_FORMATTED", ""+dt);
        } catch (ParseException pe){
            pe.printStackTrace();
        }
        SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd, hh a", Locale.ENGLISH);
        x = outputFormat.format(dt);
        Log.d("DATE_FORMATTED", ""+x);
        tvLabel.setText(x);
    }

    @Override
    public void draw(Canvas canvas, float posX, float posY) {
        // Keeps the marker origin with x in 20..600 and y at most 400, then translates the canvas
        // and draws there. Both offset methods return zero, so nothing shifts it further.
        if(posX < 20)
            posX = 20;
        if(posX > 3*200)
            posX= 3*200;
        if(posY > 400)
            posY = 400;
        canvas.translate(posX, posY);
        draw(canvas);
    }

    @Override
    public int getXOffset(float xpos) {
        return 0;
    }

    @Override
    public int getYOffset(float ypos) {
        return 0;
    }
}
