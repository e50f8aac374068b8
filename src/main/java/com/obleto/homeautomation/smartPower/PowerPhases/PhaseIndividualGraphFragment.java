/*
 * Reads a title, a JSON array string and an attribute key from the fragment arguments. From each
 * array record it takes the attribute's number and its "created" text, and passes the resulting
 * value, hour-label and date lists to DrawPhasesGraph to draw in the inflated chart. Parsing stops
 * at the first JSONException, and whatever was collected before it is still drawn.
 */
package com.obleto.homeautomation.smartPower.PowerPhases;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.obleto.homeautomation.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class PhaseIndividualGraphFragment extends Fragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate( R.layout.phases_graph_layout, container, false );
        LineChart chart = view.findViewById ( R.id.phasesGraph );
        TextView textViewPhasesTitle = view.findViewById ( R.id.textViewRoom_PhaseTitle );
        final Context mContext = getContext();

        //==============  retrieve value from subject fragment  ============================================================
        String phasesTitle = getArguments ().getString ( "title" );
        String event = getArguments ().getString ( "event" );
        // The "index" argument is the JSON key read from every record, not a position.
        String attribute = getArguments ().getString ( "index" );

        textViewPhasesTitle.setText ( phasesTitle );
        //================================================================================================
        ArrayList<String> labels = new ArrayList<> ();
        ArrayList<Double> values = new ArrayList<> ();
        ArrayList<String> dateTime = new ArrayList<> ();
        try {
            JSONArray arrayObj = new JSONArray(event);
            for (int i = 0; i < arrayObj.length(); i++) {
                // Read first, so a record without the attribute ends the loop before its date and
                // label are added and the lists stay the same length.
                double value = arrayObj.getJSONObject(i).getDouble(attribute);
                String DateFormatted = arrayObj.getJSONObject(i).getString("created");
                Log.d("DATE_FORMATTED", DateFormatted );
                dateTime.add ( DateFormatted );
                // Everything after the first eight characters is taken as the hour, so for a
                // remainder of "13" the parser below sees "13:00".
                String time = DateFormatted.substring ( 8 );
                SimpleDateFormat f24Hours = new SimpleDateFormat ( "H:mm" , Locale.ENGLISH);
                // If the time does not parse, the record's date and value are still added but no
                // label, so labels is then shorter than the other two lists and DrawGraph draws
                // only labels.size() points.
                try {
                    Date hour = f24Hours.parse ( time+ ":00"  );
                    // Pattern "k" prints hours 1 to 24, so midnight (hour 0) is labelled "24" and
                    // 13:00 is labelled "13".
                    labels.add ( new SimpleDateFormat ( "k" , Locale.ENGLISH).format ( hour ) );
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                values.add(value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DrawPhasesGraph drawPhasesGraph = new DrawPhasesGraph ( labels , values , chart,mContext,dateTime );
        drawPhasesGraph.DrawGraph ();
        return view;
    }
}
