/*
 * Loads a device's power readings for a date range and period from a web API and draws them as a
 * line chart. onCreateView first loads the current month up to today, daily. The filter button
 * opens GraphFilterDialogFragment; when it closes, the chosen dates are stored as yyyyMMdd, the
 * period radio group appears set to Daily, and the data reloads. The radio buttons then reload the
 * same range hourly, daily or monthly. Each load sends one request that only closes the progress
 * dialog and, when a session exists, an authenticated one whose callback fills the chart.
 */
package com.obleto.homeautomation.smartPower;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.obleto.homeautomation.LoginActivity;
import com.obleto.homeautomation.R;
import com.obleto.homeautomation.supportClasses.AppSingleton;
import com.obleto.homeautomation.supportClasses.Session;
import com.obleto.homeautomation.supportClasses.VolleyRequest;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphFragment extends Fragment implements View.OnClickListener {

    /**
     * Hidden until a filter has been applied, so the period buttons are used only after a range is
     * chosen.
     */
    private RadioGroup radioGroup;

    Session session;
    Context mContext;
    /**
     * This instance's device, from the "id" argument that newInstance sets.
     */
    private String DeviceID;

    private LineChart lineChart;
    private DateFormat dateFormat;
    /**
     * Both hold yyyyMMdd strings and stay null until the filter dialog sets them. Keeping the
     * radio group hidden until then ensures onClick never reads them unset.
     */
    private String StartDate, EndDate;
    private ProgressDialog pDialog;

    /**
     * This is the way to build the fragment: onCreateView reads the "id" argument set here, and
     * getArguments would return null without it.
     */
    public static GraphFragment newInstance(String id){
        GraphFragment fragment = new GraphFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_graph, container, false);
        DeviceID = getArguments().getString("id");

        lineChart = rootView.findViewById(R.id.powerGraph);

        mContext = getContext();

        // Session, listeners and the first load are set up only when a context is available.
        if(mContext!=null){
            session = new Session(mContext);
            radioGroup = rootView.findViewById(R.id.radioGroup);
            radioGroup.setVisibility(View.GONE);

            RadioButton radioButtonHourly = rootView.findViewById(R.id.radioHourly);
            radioButtonHourly.setOnClickListener(this);
            RadioButton radioButtonDaily = rootView.findViewById(R.id.radioDaily);
            radioButtonDaily.setOnClickListener(this);
            RadioButton radioButtonMonthly = rootView.findViewById(R.id.radioMonthly);
            radioButtonMonthly.setOnClickListener(this);

            Button filter = rootView.findViewById(R.id.setGraphFilter);
            filter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startFilterDialog();
                }
            });

            // This one format serves two purposes: it builds the range sent in the URL and it
            // parses the "created" dates in responses.
            dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);

            Calendar calendar = Calendar.getInstance();

            // Sets the date to the first day of the current month; the time of day is unchanged.
            calendar.set(Calendar.DAY_OF_MONTH, 1);

            Date cDateStart = calendar.getTime();
            // Resets the calendar to now. Adding zero days keeps it at today, so the first range
            // runs from the month's first day to today.
            calendar.setTime(new Date());
            calendar.add(Calendar.DAY_OF_MONTH, 0);
            Date cDateEnd = calendar.getTime();
            getData(dateFormat.format(cDateStart), dateFormat.format(cDateEnd), "daily");
        }
        return rootView;
    }

    private void startFilterDialog() {
        final GraphFilterDialogFragment filterDialog = new GraphFilterDialogFragment();
        filterDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // This runs on any dismissal, Cancel included. An unset "null" date fails to
                // parse, so the ParseException below is caught and nothing reloads.
                String[] dates = filterDialog.getDates();
                DateFormat d = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
                Date startDate = null;
                Date endDate = null;
                try {
                    startDate = d.parse(dates[0]);
                    endDate = d.parse(dates[1]);
                    // Converts dd/MM/yyyy to yyyyMMdd. The parse also accepts the unpadded day and
                    // month the dialog stores.
                    StartDate = dateFormat.format(startDate);
                    EndDate = dateFormat.format(endDate);
                    radioGroup.setVisibility(View.VISIBLE);
                    // check() does not fire the buttons' click listeners; Daily matches the
                    // request below.
                    radioGroup.check(R.id.radioDaily);
                    getData(StartDate, EndDate, "daily");

                } catch (ParseException e) {
                    e.printStackTrace();
                }


            }
        });
        // The dialog only opens here; all work happens later in the dismiss listener.
        filterDialog.show(getFragmentManager(), "FilterDialog");
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle("OTTO HOME");
    }

    private void getData(String startDate, String endDate, String period){

        // Raw lists: labels holds String x labels, and entries holds Entry points in the same
        // order.
        final ArrayList labels = new ArrayList<>();
        final ArrayList entries = new ArrayList<>();

        // limit=10 caps the items returned, which matches the chart's visible range of 10 below.
        String GraphUrl = "https://smarthome.example/api/v1/organizations/rooms/devices/" + DeviceID
                + "/events/power/"+period+"/?limit=10&startDate="+startDate+"&endDate="+endDate;

        Log.d("GraphUrl", GraphUrl);

        // Each call creates its own progress dialog and replaces the field. Later callbacks dismiss
        // whichever dialog the field holds at that moment.
        pDialog = new ProgressDialog(getContext());
        pDialog.setMessage("Loading...");
        pDialog.show();

        // This request only closes the progress dialog; its response body is never read.
        JsonArrayRequest req = new JsonArrayRequest(GraphUrl,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        pDialog.dismiss();

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
            }
        });

        // Adding request to request queue
        AppSingleton.getInstance().addToRequestQueue(req);

        // Without a session only the plain request is sent, and the chart is not filled.
        if (session != null){

            VolleyRequest.reqJsonArrayWithAuth(GraphUrl, session.getUserAuthToken(), new VolleyRequest.ServerStringCallback() {
                @Override
                public void onSuccess(String result, Boolean statusError) {
                    Log.d("PowerGraph", ""+result);
                    pDialog.dismiss();
                    // When statusError is set, result holds an error message. "session expire"
                    // logs the user out, closes the activity and opens the login screen; any other
                    // message shows a toast.
                    if(statusError){
                        switch (result){
                            case "session expire":
                                Toast.makeText(mContext, "session expire", Toast.LENGTH_SHORT).show();
                                session.logout();
                                // The activity may be gone if the fragment detached before the
                                // response arrived.
                                if(getActivity()!=null) {
                                    getActivity().finish();
                                    Intent intent = new Intent(mContext, LoginActivity.class);
                                    startActivity(intent);
                                }
                                break;
                            default:
                                Toast.makeText(mContext, "Graph loading fail", Toast.LENGTH_SHORT).show();
                        }
                    }else {
                        Log.d("PowerGraph", ""+result);
                        JSONObject powerGraph;
                        String date;
                        Float energyT;
                        try {
                            JSONArray jsonArray = new JSONArray(result);
                            for(int i=0; i<jsonArray.length(); i++){
                                try {
                                    String x = "";
                                    // A malformed item is skipped. Later entries still take
                                    // their x from their array index, counted from the end.
                                    powerGraph = jsonArray.getJSONObject(i);
                                    date = powerGraph.getString("created");
                                    try {
                                        // The label is the short weekday name of the date in the
                                        // first eight characters of "created", parsed as yyyyMMdd.
                                        // If parsing fails, the label stays empty.
                                        x = (String) android.text.format.DateFormat.format("EE", dateFormat.parse(date.substring(0, Math.min(date.length(), 8))));
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    // A non-numeric energyT throws NumberFormatException, and
                                    // the item is skipped like a malformed one.
                                    energyT = Float.parseFloat(powerGraph.getString("energyT"));
                                    labels.add(x);
                                    // The x index counts from the end of the array. With three
                                    // items, i = 0, 1, 2 get x = 2, 1, 0.
                                    entries.add(new Entry(energyT, jsonArray.length() - 1 - i));
                                } catch (JSONException | NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Reversing both lists puts the entries in ascending x order. In the
                            // three-item case, the item at i = 2 comes first with x = 0, and its
                            // label is at index 0.
                            Collections.reverse(labels);
                            Collections.reverse(entries);

                            LineDataSet dataSet = new LineDataSet(entries, null);
                            // The label list supplies the x-axis values; each entry's x index
                            // points into it.
                            LineData lineData = new LineData(labels, dataSet);
                            lineData.setDrawValues(true);
                            dataSet.setDrawCubic(false);
                            dataSet.setDrawFilled(true);
                            lineChart.setData(lineData);
                            // The values rise into place over 5000 ms.
                            lineChart.animateY(5000);
                            // Skipping zero labels draws a label under every point.
                            lineChart.getXAxis().setLabelsToSkip(0);

                            lineChart.setDescription(null);
                            lineChart.getLegend().setEnabled(false);
                            lineChart.getAxisLeft().setSpaceTop(25);

                            lineChart.getXAxis().setDrawGridLines(false);
                            lineChart.getAxisLeft().setDrawGridLines(false);
                            lineChart.getAxisRight().setDrawLabels(false);

                            lineChart.setPinchZoom(false);
                            // At most 10 x values are visible at once. With scaling and pinch zoom
                            // off, the user cannot change that window.
                            lineChart.setVisibleXRangeMaximum(10);
                            lineChart.setScaleEnabled(false);
                            lineChart.setHighlightPerTapEnabled(true);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Only the three radio buttons register this listener, so the cast holds.
        boolean checked = ((RadioButton) v).isChecked();
        switch (v.getId()){
            case R.id.radioHourly:
                if (checked) {
                    getData(StartDate, EndDate, "hourly");

                }
                break;
            case R.id.radioDaily:
                if(checked){
                    getData(StartDate, EndDate, "daily");
                }
                break;
            case R.id.radioMonthly:
                // Cutting yyyyMMdd to its first six characters gives yyyyMM for the monthly
                // period. This runs before the checked test and relies on StartDate and EndDate
                // already being set.
                String startDate = StartDate.substring(0, 6);
                String endDate = EndDate.substring(0, 6);
                if(checked){
                    getData(startDate, endDate, "monthly");
                }
                break;
        }
    }
}
