/*
 * Shows water analytics for one device passed in the fragment arguments. It always tries to draw a
 * daily consumption and volume line chart fetched over HTTP. When the device metadata says a motor
 * is attached, it also shows the latest motor on and off times and a motor status chart.
 * onCreateView binds the views, builds an MQTT client, reads the arguments and queues the Volley
 * requests. Each response callback turns its JSON array into label and value lists and hands them
 * to a drawing method. Live MotorStatus messages for the device arrive over MQTT and update the
 * same on and off text views as the bundled motorEvent entries.
 */
package com.obleto.homeautomation.smartWater;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.grabner.circleprogress.CircleProgressView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.obleto.homeautomation.R;
import com.obleto.homeautomation.model.Device;
import com.obleto.homeautomation.supportClasses.AppSingleton;
import com.obleto.homeautomation.supportClasses.Session;
import com.obleto.homeautomation.supportClasses.Variables;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaterAnalyticsFragment extends Fragment {


    /**
     * Captured once in onCreateView and used later by the toasts in the request error listeners
     * and by the MQTT client.
     */
    Context mContext;

    CircleProgressView cpv;

    /**
     * updateMotorUI writes the time of a value 0 event to MotorOffDateTimeText and any other value
     * to MotorOnDateTimeText, both from the bundle and from MQTT.
     */
    TextView MotorOnDateTimeText, MotorOffDateTimeText, motorGraphTitle;

    LineChart motorGraph, waterConsumptionGraph;

    /**
     * Hidden together with motorGraph and motorGraphTitle when the metadata states that no motor
     * is attached.
     */
    LinearLayout motorAnalyticsLayout;

    /**
     * Created on every onCreateView but connected only through MotorMqttClient; onDestroyView
     * disconnects it if it is connected and then releases its resources.
     */
    private MqttAndroidClient mqttAndroidClient;

    /**
     * Holds the broker user name and password that MotorMqttClient passes to connect.
     */
    private MqttConnectOptions mqttConnectOptions;

    static Boolean requestAllowed = false;

    /**
     * Set only when both a context and arguments exist; every request is queued inside that same
     * branch, so the header builders always find it set when Volley sends them.
     */
    Session session;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_water_analytics, container, false);

        motorAnalyticsLayout = view.findViewById(R.id.motorAnalyticsLayout);

        // getContext is null when the fragment is not attached; the check below then skips reading
        // the device, and the inflated view is returned empty.
        mContext = this.getContext();

        MotorOnDateTimeText = view.findViewById(R.id.MotorOnDateTimeText);

        MotorOffDateTimeText = view.findViewById(R.id.MotorOffDateTimeText);

        motorGraphTitle = view.findViewById(R.id.motorGraphTitle);

        cpv = view.findViewById(R.id.circleViewWaterLevel);

        motorGraph = view.findViewById(R.id.motorGraph);

        waterConsumptionGraph = view.findViewById(R.id.waterConsumptionGraph);

        Log.d("WaterScroll", "" + requestAllowed);


        // Built whether or not a motor is attached, which lets onDestroyView call it without a
        // null check.
        mqttAndroidClient = new MqttAndroidClient(mContext, "ssl://YOUR_ORG_ID.messaging.internetofthings.ibmcloud.com:8883", Variables.clientId);

        mqttConnectOptions = new MqttConnectOptions();
        mqttConnectOptions.setUserName("YOUR_API_KEY");
        mqttConnectOptions.setPassword("YOUR_API_TOKEN".toCharArray());

        // WaterPagerAdapter puts waterDevice, waterEvent and motorEvent in this bundle.
        Bundle bundle = this.getArguments();

        if (mContext != null && bundle != null) {
            session = new Session(mContext);

            final Device waterDevice = (Device) bundle.getSerializable("waterDevice");

            if (waterDevice != null) {


                // Without metadata nothing is fetched or drawn, not even the consumption graph.
                if (waterDevice.getMetaData() != null) {

                    try {
                        // Metadata that is not a JSON object throws here, and the catch at the end
                        // skips both graphs.
                        JSONObject validateJson = new JSONObject(waterDevice.getMetaData());

                        // A missing or non-boolean "motor" key reads as false. Only a stated key
                        // shows or hides the motor part; the consumption graph is drawn either way.
                        boolean isMotorAttached = validateJson.optBoolean("motor");

                        if (validateJson.has("motor")) {

                            if (!isMotorAttached) {
                                motorAnalyticsLayout.setVisibility(View.GONE);
                                motorGraph.setVisibility(View.GONE);
                                motorGraphTitle.setVisibility(View.GONE);

                            } else {

                                // Connecting is asynchronous; the subscription, and with it live
                                // updates, starts only once the broker accepts the connection.
                                MotorMqttClient();

                                // motorEvent is read as a JSON array string; a malformed value
                                // throws JSONException, which skips the motor request and the
                                // consumption graph as well.
                                String motorEvent = bundle.getString("motorEvent");

                                JSONArray motorEventJsonObj = new JSONArray(motorEvent);


                                // Reads the first two entries, or as many as motorEvent holds.
                                for (int i = 0; i < 2 && i < motorEventJsonObj.length(); i++) {

                                    // Each entry sets the on or off text by its value, so if both
                                    // entries have the same value the second one overwrites the
                                    // first.
                                    int value = Integer.parseInt(motorEventJsonObj.getJSONObject(i).getInt("value") + "");

                                    String created = motorEventJsonObj.getJSONObject(i).get("created").toString();

                                    updateMotorUI(value, created);


                                }

                                //Draw motor Status graph

                                String motorUsageUrl = "https://backend.example/api/v1/organizations/rooms/devices/" + waterDevice.getDeviceId() + "/events?type=MotorStatus&sort=created:number&order=desc";

                                // The query asks for only MotorStatus events, ordered by created
                                // descending.
                                JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, motorUsageUrl, null, new Response.Listener<JSONArray>() {
                                    @Override
                                    public void onResponse(@NonNull JSONArray response) {

                                        ArrayList<String> motorDateLabels = new ArrayList<>();

                                        ArrayList<Integer> motorValues = new ArrayList<>();

                                        Log.d("Motor Status : ", "" + response);

                                        // A failing entry is skipped before either list is
                                        // appended to, so labels and values stay the same length.
                                        for (int i = 0; i < response.length(); i++) {

                                            try {

                                                int value = Integer.parseInt(response.getJSONObject(i).getInt("value") + "");

                                                // created is yyyyMMddHHmmss, so dropping eight
                                                // characters leaves HHmmss. For example,
                                                // "20170315142530" becomes "142530" and then
                                                // "14:25:30". A string shorter than 14 characters
                                                // throws StringIndexOutOfBoundsException, and the
                                                // catch skips that entry.
                                                String created = response.getJSONObject(i).get("created").toString().substring(8);

                                                String formattedDate = created.substring(0, 2) + ":" + created.substring(2, 4) + ":" + created.substring(4, 6);

                                                motorDateLabels.add(formattedDate);
                                                motorValues.add(value);

                                            } catch (JSONException | StringIndexOutOfBoundsException e) {
                                                e.printStackTrace();
                                            }


                                        }

                                        // Called even when every entry failed, which leaves an
                                        // empty chart.
                                        DrawMotorGraph(motorDateLabels, motorValues);

                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {

                                        // Volley calls this once the retries in the policy below
                                        // have run out.
                                        Toast.makeText(mContext, "Fail to get data from sever", Toast.LENGTH_LONG).show();

                                    }
                                }) {
                                    /**
                                     * Passing some request headers
                                     */
                                    @NonNull
                                    @Override
                                    public Map<String, String> getHeaders() throws AuthFailureError {
                                        HashMap<String, String> headers = new HashMap<>();
                                        // The token is read each time Volley builds the headers,
                                        // not when this request object is made.
                                        headers.put("Authorization", "Bearer " + session.getUserAuthToken());
                                        return headers;
                                    }

                                };

                                // First timeout 2000 ms with up to 3 retries; the default
                                // multiplier of 1 doubles the timeout each retry, giving 2000,
                                // 4000, 8000 and 16000 ms.
                                jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(2000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                                // Adding JsonArray request to request queue
                                AppSingleton.getInstance().addToRequestQueue(jsonArrayRequest);
                            }
                        }

                        //draw water consumption graph

                        String urlWaterConsumptionGraph = "https://backend.example/api/v1/organizations/rooms/devices/" + waterDevice.getDeviceId() + "/events/water/dailyConsumption";

                        // Runs whenever the metadata parses, whether the motor key is absent,
                        // false or true.
                        DrawWaterConsumptionGraph(urlWaterConsumptionGraph);


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }


            }

        }


        return view;
    }

    /**
     * date must be yyyyMMddHHmmss. For example, "20170315142530" shows as "Mar 15, 2017 02:25:30
     * PM". Locale.ENGLISH keeps month names and AM/PM in English on any device. An unparsable date
     * is shown as it came.
     */
    private void updateMotorUI(int value, String date) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        Date motorOnTimeDate = null;
        try {
            motorOnTimeDate = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        SimpleDateFormat sdf2 = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.ENGLISH);

        String finalTime = motorOnTimeDate != null ? sdf2.format(motorOnTimeDate) : date;


        // Any non-zero value counts as on, so 2 or -1 would also go to the on text.
        if (value == 0) {

            MotorOffDateTimeText.setText(finalTime);

        } else {

            MotorOnDateTimeText.setText(finalTime);

        }
    }

    /**
     * The three lists are filled inside the response callback and handed to DrawWaterGraph there,
     * so the chart is drawn only after the request returns.
     */
    private void DrawWaterConsumptionGraph(String urlWaterConsumptionGraph) {

        final ArrayList<String> dateLabels = new ArrayList<>();

        final ArrayList<Double> consumptionValues = new ArrayList<>();

        final ArrayList<Double> volumeValues = new ArrayList<>();

        Log.d("water Graph Url", urlWaterConsumptionGraph);

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, urlWaterConsumptionGraph , null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(@NonNull JSONArray response) {

                // One try wraps the whole loop, so a JSONException stops reading at that row,
                // while rows read before it are still drawn.
                try {

                    for (int i = 0; i < response.length(); i++) {

                        // Characters 6 to 8 of a yyyyMMdd-prefixed date are the day of the month;
                        // for example "20170315142530" gives "15".
                        String dateLabel = response.getJSONObject(i).get("created").toString().substring(6, 8);

                        double consumptionValue = response.getJSONObject(i).getDouble("consumption");

                        double volumeValue = response.getJSONObject(i).getDouble("volume");

                        // All three lists are appended only after every field of the row was read,
                        // so they always have equal length.
                        dateLabels.add(dateLabel);
                        consumptionValues.add(consumptionValue);
                        volumeValues.add(volumeValue);



                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Called after the catch too, so a partly read response still yields a chart of
                // the rows before the failure.
                DrawWaterGraph(dateLabels, consumptionValues, volumeValues);


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(@NonNull VolleyError error) {

                NetworkResponse response = error.networkResponse;

                // When the server answered, its body is logged; either way a toast is shown.
                if(response != null){
                    // The body bytes are turned into a String with the platform default charset.
                    Log.d("waterGraph response", new String(response.data));
                    Toast.makeText(mContext, "Water graph loading fail", Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(mContext, "Water graph loading fail", Toast.LENGTH_SHORT).show();
                }


            }
        }) {
            /**
             * Passing some request headers
             */
            @NonNull
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + session.getUserAuthToken());
                return headers;
            }

        };

        // A longer first timeout than the motor request: 8000, then 16000, 32000 and 64000 ms over
        // 3 retries.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding JsonArray request to request queue
        AppSingleton.getInstance().addToRequestQueue(jsonArrayRequest);

    }

    /**
     * Turns each reading into a vertical step by adding two entries at the same x index: first the
     * opposite level (0 for on, 1 for off), then the reading's own value.
     */
    private void DrawMotorGraph(ArrayList<String> motorDateLabels, ArrayList<Integer> motorValues) {

        ArrayList<Entry> motorEntries = new ArrayList<>();


        // Runs for half the label count; for example 6 labels give i = 0, 1, 2 and six entries
        // built from the first three values, while the x axis still lists all six labels.
        for (int i = 0; i < motorDateLabels.size() / 2; i++) {

            // Converts through the Integer's string form, so a value of 1 becomes 1.0f.
            Float value = Float.parseFloat(motorValues.get(i).toString());

            if (value == 1) {
                motorEntries.add(new Entry(0, i));
            } else {
                motorEntries.add(new Entry(1, i));
            }

            motorEntries.add(new Entry(value, i));

        }

        LineDataSet dataSet1 = new LineDataSet(motorEntries, null);

        // Each Entry(value, i) is placed at label index i of motorDateLabels.
        LineData data = new LineData(motorDateLabels, dataSet1);

        dataSet1.setDrawCubic(false);

        dataSet1.setDrawFilled(false);

        dataSet1.setLineWidth(3f);

        dataSet1.setValueTextSize(8f);

        motorGraph.setData(data);

        motorGraph.animateY(5000);//draw new series


        motorGraph.setMinOffset(0);

        motorGraph.getXAxis().setLabelsToSkip(0);

        motorGraph.setDescription(null);

        motorGraph.getLegend().setEnabled(false);

        // Casts each axis value to int; with the axis fixed at 0 to 1 and two forced labels, they
        // read 0 and 1.
        motorGraph.getAxisLeft().setValueFormatter(new MyValueFormatter());

        motorGraph.setExtraRightOffset(20f);

        motorGraph.setExtraLeftOffset(15f);

        motorGraph.setExtraTopOffset(10f);

        motorGraph.setExtraBottomOffset(10f);


        YAxis leftAxis = motorGraph.getAxisLeft();

        // Passing true forces exactly two labels, one at the minimum and one at the maximum.
        leftAxis.setLabelCount(2, true);

        leftAxis.setAxisMaxValue(1);

        leftAxis.setAxisMinValue(0);

        motorGraph.getAxisLeft().setSpaceTop(25f);

        motorGraph.getAxisRight().setDrawGridLines(false);

        motorGraph.getAxisLeft().setDrawGridLines(false);

        motorGraph.getXAxis().setDrawGridLines(false);

        motorGraph.getAxisRight().setDrawLabels(false);

        motorGraph.setPinchZoom(false);

        // At most 5 x positions are visible at once.
        motorGraph.setVisibleXRangeMaximum(5f);

        motorGraph.setScaleEnabled(false);

        motorGraph.setHighlightPerTapEnabled(true);
    }


    /**
     * Connects asynchronously, subscribes when the connection succeeds, and sets a callback that
     * filters incoming messages by device and type. A failed connect is ignored, so no live
     * updates arrive.
     */
    private void MotorMqttClient() {


        try {

            mqttAndroidClient.connect(mqttConnectOptions).setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {

                    try {
                        // The + wildcard matches any id at that topic level, so events from every
                        // Server device arrive and are filtered in messageArrived; QoS 0 gives at
                        // most once delivery.
                        mqttAndroidClient.subscribe("iot-2/type/Server/id/+/evt/Events/fmt/json", 0);
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                }
            });
        } catch (MqttException e1) {
            e1.printStackTrace();
        }

        mqttAndroidClient.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {

            }

            @Override
            public void messageArrived(String topic, @NonNull MqttMessage message) throws Exception {
                // A payload that is not a JSON object, or that lacks deviceId, throws out of
                // messageArrived.
                JSONObject objJson = new JSONObject(message.toString());

                Object deviceId = objJson.get("deviceId");

                // Messages for any other device are dropped without touching the UI.
                if (Variables.getWaterDeviceID().equals(deviceId)) {
                    String eventType = objJson.getString("type");

                    switch (eventType) {

                        // Only MotorStatus events update the UI; every other type reaches default
                        // and is ignored.
                        case "MotorStatus":
                            int value = objJson.getInt("value");

                            String created = objJson.getString("created");

                            updateMotorUI(value, created);


                            break;


                        default:
                            break;


                    }

                } else {
                    return;
                }

            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {

            }
        });

    }

    /**
     * The client made in onCreateView ends with its view: connected, it is disconnected, and it
     * stops receiving.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            if (mqttAndroidClient.isConnected()) {
                mqttAndroidClient.disconnect();
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
        // Sits outside the try, so resources are released even if disconnect throws.
        mqttAndroidClient.unregisterResources();
    }

    /**
     * Builds two lines that share the date labels; both value lists must be at least as long as
     * dateLabels, which holds because DrawWaterConsumptionGraph fills all three together.
     */
    private void DrawWaterGraph(ArrayList<String> dateLabels, ArrayList<Double> consumptionValues, ArrayList<Double> volumeValues) {

        ArrayList<Entry> consumptionEntries = new ArrayList<>();
        ArrayList<Entry> volumeEntries = new ArrayList<>();

        for (int i = 0; i < dateLabels.size(); i++) {
            Float value = Float.parseFloat(consumptionValues.get(i).toString());
            consumptionEntries.add(new Entry(value, i));
        }

        for (int i = 0; i < dateLabels.size(); i++) {
            Float value = Float.parseFloat(volumeValues.get(i).toString());
            volumeEntries.add(new Entry(value, i));
        }

        // The label strings become the legend entries, which are enabled for this chart.
        LineDataSet consumptionSet = new LineDataSet(consumptionEntries, "Water Consumption");

        consumptionSet.setColor(Color.MAGENTA);

        consumptionSet.setLineWidth(3f);

        consumptionSet.setValueTextSize(8f);


        LineDataSet volumeSet = new LineDataSet(volumeEntries, "Volume");

        volumeSet.setColor(Color.CYAN);

        volumeSet.setLineWidth(3f);

        volumeSet.setValueTextSize(8f);



        ArrayList<LineDataSet> lines = new ArrayList<>();

        lines.add(consumptionSet);

        lines.add(volumeSet);

        LineData data = new LineData(dateLabels, lines);

        waterConsumptionGraph.setData(data);

        waterConsumptionGraph.animateY(5000);//draw new series


        waterConsumptionGraph.setMinOffset(0);

        waterConsumptionGraph.getXAxis().setLabelsToSkip(0);

        waterConsumptionGraph.setDescription(null);

        waterConsumptionGraph.getLegend().setEnabled(true);

        waterConsumptionGraph.setExtraRightOffset(15f);


        waterConsumptionGraph.setExtraTopOffset(10f);

        waterConsumptionGraph.getAxisLeft().setSpaceTop(25f);

        waterConsumptionGraph.getXAxis().setDrawGridLines(false);

        waterConsumptionGraph.getAxisLeft().setDrawGridLines(false);

        waterConsumptionGraph.getAxisRight().setDrawLabels(false);

        waterConsumptionGraph.setPinchZoom(false);

        // At most 10 x positions are visible at once.
        waterConsumptionGraph.setVisibleXRangeMaximum(10f);

        waterConsumptionGraph.setScaleEnabled(false);

        waterConsumptionGraph.setHighlightPerTapEnabled(true);
    }

    /**
     * The cast truncates toward zero, so 0.9 is shown as 0.
     */
    public class MyValueFormatter implements YAxisValueFormatter {

        @Override
        public String getFormattedValue(float value, YAxis yAxis) {

            return "" + (int) value;
        }
    }


}
