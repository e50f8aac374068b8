/*
 * Controls one air conditioner over MQTT and shows its state. The device id, name, hub id and last
 * event come from the arguments. The last event sets the starting view, and when it is a
 * temperature, a REST call fetches the latest swing event. User actions go out through publish as
 * JSON commands on the hub's command topic, and the view changes only when publish reports the
 * command was sent. acEventLoad installs a callback that applies incoming events for this device
 * to the same state. One value scale is used throughout: 0 off, 2 swing on, 3 swing off, 16 to 30
 * a temperature.
 */
package com.obleto.homeautomation.smartHome.devices;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.obleto.homeautomation.LoginActivity;
import com.obleto.homeautomation.R;
import com.obleto.homeautomation.mqttController.MqttRequest;
import com.obleto.homeautomation.supportClasses.AppSingleton;
import com.obleto.homeautomation.supportClasses.Session;
import com.obleto.homeautomation.supportClasses.Variables;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.honorato.multistatetogglebutton.MultiStateToggleButton;
import org.honorato.multistatetogglebutton.ToggleButton;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is AC view
 */
public class ACFragment extends Fragment implements View.OnClickListener {

    private String devName;
    private String _id;
    private String hubId;
    private MqttAndroidClient client;
    private MqttConnectOptions mqttConnectOptions;
    @Nullable
    private Context mContext;
    private ImageView imageViewAc;
    private TextView temperatueTextView;
    private Session session;
    /**
     * True while the unit is off; it decides whether tapping the image switches the unit on at 24
     * or sends 0.
     */
    private boolean isACOff;
    private boolean isSwingOn;
    private MultiStateToggleButton toggleSwing;
    /**
     * The last temperature sent or received; the seek bar is put back to it when a send fails.
     */
    private int temperature = 24;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_ac, container, false);

        mContext = getContext();

        // Without a context or arguments, nothing is set up and the inflated layout is returned as
        // it is.
        if (mContext != null && getArguments() != null) {


            session = new Session(mContext);

            // Only the client and the options are obtained here; the connection is started later
            // by acEventLoad or publish.
            client = MqttRequest.getClientInstance(mContext, "tcp://YOUR_ORG_ID.messaging.internetofthings.ibmcloud.com:1883", Variables.clientId);
            mqttConnectOptions = MqttRequest.getConnectionInstance("YOUR_API_KEY", "YOUR_AUTH_TOKEN");


            toggleSwing = view.findViewById(R.id.toggleSwing);
            // Value 1 is the swing-off position, matching isSwingOn being false.
            toggleSwing.setValue(1);
            isSwingOn = false;
            toggleSwing.setColorRes(R.color.colorPrimary, R.color.colorGrey);

            toggleSwing.setOnValueChangedListener(new ToggleButton.OnValueChangedListener() {
                @Override
                public void onValueChanged(int value) {
                    // The toggle value is shifted into the command range, so 0 (swing on) is sent
                    // as 2 and 1 (swing off) as 3. The view changes only once the command is sent.
                    if (!publish(hubId, _id, devName, (value + 2)))
                        return;
                    if(value == 0) {
                        isSwingOn = true;
                        setAcImage(R.drawable.ic_ac_open_swing);
                    }else{
                        isSwingOn = false;
                        setAcImage(R.drawable.ic_ac_open);
                    }
                }
            });

            final SeekBar tempSeekBar = view.findViewById(R.id.tempSeekBar);
            tempSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Progress 0 maps to 16 degrees, so progress 8 shows 24. Dragging only updates
                    // the text and sends nothing.
                    displayTemperature(i + 16);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(@NonNull SeekBar seekBar) {
                    // While swing is on, the swing image is restored before the command is sent.
                    if(isSwingOn)
                        setAcImage(R.drawable.ic_ac_open_swing);
                    // Published only when the finger lifts, so one drag sends one command rather
                    // than one per step. A sent temperature turns the unit on; an unsent one puts
                    // the bar back.
                    if (publish(hubId, _id, devName, (seekBar.getProgress() + 16))) {
                        // For example, progress 10 sends 26 and keeps 26 as the current
                        // temperature.
                        temperature = seekBar.getProgress() + 16;
                        checkACStatus(temperature);
                    } else
                        seekBar.setProgress(temperature - 16);
                }
            });

            // Read after the listeners are created; this is fine because the listeners read these
            // fields only when they fire.
            _id = getArguments().getString("id");
            devName = getArguments().getString("devName");
            hubId = getArguments().getString("hubId");
            int lastEvent = getArguments().getInt("acLastEvent");

            // Both views must be found before the switch below, since checkACStatus and
            // displayTemperature write to them.
            imageViewAc = view.findViewById(R.id.imageAc);
            imageViewAc.setOnClickListener(this);

            temperatueTextView = view.findViewById(R.id.textView_temp_display);

            // 0 and 1 show the unit off with the bar at 24; 2 leaves the layout as inflated; 16 to
            // 30 shows that temperature, turns the unit on and asks the server for the swing
            // state; any other value changes nothing.
            switch (lastEvent) {
                case 0:
                case 1:
                    checkACStatus(0);
                    displayTemperature(24);
                    tempSeekBar.setProgress(24 - 16);
                    break;
                case 2:
                    break;
                default:
                    if(lastEvent > 15 && lastEvent < 31) {
                        temperature = lastEvent;
                        checkACStatus(temperature);
                        displayTemperature(temperature);
                        tempSeekBar.setProgress(temperature - 16);
                        loadSwingLastEvent(_id);
                    }
                    break;
            }

            // Runs whatever the last event was, so live updates are received in every case.
            acEventLoad();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null)
            getActivity().setTitle("OTTO HOME");
    }

    /**
     * 0 means off. onClick sends 24 while the AC is off and 0 otherwise. The swing toggle is only
     * enabled while a temperature is set.
     */
    private void checkACStatus(int i) {
        // Off disables the swing toggle and shows the closed image; on enables the toggle and
        // picks the image from isSwingOn.
        if (i == 0) {
            setAcImage(R.drawable.ic_ac_close);
            toggleSwing.setEnabled(false);
            isACOff = true;
        } else {
            isACOff = false;
            toggleSwing.setEnabled(true);
            if(isSwingOn)
                setAcImage(R.drawable.ic_ac_open_swing);
            else
                setAcImage(R.drawable.ic_ac_open);
        }

    }

    @Override
    public void onClick(@NonNull View v) {
        switch (v.getId()) {
            case R.id.imageAc:
                // An off unit is switched on at 24, and a running one is sent 0. The view state
                // changes only when the send succeeds.
                if (isACOff) {
                    displayTemperature(24);
                    temperature = 24;
                    if (publish(hubId, _id, devName, temperature))
                        checkACStatus(temperature);
                } else {
                    if (publish(hubId, _id, devName, 0))
                        checkACStatus(0);
                }
                break;
            default:
                break;
        }
    }

    private void setAcImage(int image) {
        imageViewAc.setImageResource(image);
    }

    private void displayTemperature(int temp) {
        temperatueTextView.setText(String.format("" + temp, "%d"));
    }

    private void loadSwingLastEvent(String id){
        // Asks for this device's newest event with a value above 1 and below 4, which means only 2
        // or 3, limited to one result.
        String url = "https://api.homeautomation.example/api/v1/organizations/rooms/devices/" + id + "/events?value=$gt:1,$lt:4&limit=1";
        Log.d("DeviceEvent", "Main: " + url);

        if (session!=null) {

            JsonArrayRequest jor = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(@NonNull JSONArray response) {
                    Log.d("DeviceEvent", "Main: " + response);
                    if (response.length() > 0) {

                        try {
                            int lastEvent = response.getJSONObject(0).getInt("value");
                            // Only 2 changes the view; 3 leaves the toggle at its initial
                            // swing-off value.
                            if(lastEvent == 2){
                                isSwingOn = true;
                                toggleSwing.setValue(0);
                                setAcImage(R.drawable.ic_ac_open_swing);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("DeviceEvent", "Main: " + error);

                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        Log.d("DeviceEvent", new String(response.data));

                        // 401 is treated as an expired session: the user is logged out, the
                        // activity is closed and LoginActivity opens. Other statuses only show a
                        // toast, and a missing response is reported as a connection problem.
                        if (response.statusCode != 401)
                            Toast.makeText(mContext, "Swing event loading fail", Toast.LENGTH_SHORT).show();
                        else {
                            Toast.makeText(mContext, "session expire", Toast.LENGTH_SHORT).show();
                            session.logout();
                            if (getActivity() != null) {
                                getActivity().finish();
                                Intent intent = new Intent(mContext, LoginActivity.class);
                                startActivity(intent);
                            }
                        }
                    } else
                        Toast.makeText(mContext, "Please check your connection", Toast.LENGTH_SHORT).show();
                }
            }) {
                @NonNull
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    // The session's token is sent as a bearer header on this request.
                    headers.put("Authorization", "Bearer " + session.getUserAuthToken());
                    return headers;
                }
            };
            // Adding request to request queue
            AppSingleton.getInstance().addToRequestQueue(jor);

        }


    }

    /**
     * Answers whether the command was sent, so the caller shows its state only then.
     */
    private boolean publish(String hub, String deviceId, String deviceName, int data) {

        // When connected, the payload carries hub, device, name, value and user name and is
        // published with QoS 0 and no retain flag; for example, 26 is sent as "value":26. When not
        // connected, a connection is started and false is returned, so the user has to repeat the
        // action once it is up. An MqttException also ends in false.
        if(client.isConnected()) {
            String topic = "iot-2/type/Hub/id/" + hub + "/cmd/Events/fmt/json";

            try {
                JSONObject js = new JSONObject();

                try {
                    js.put("hubId", hub);
                    js.put("deviceId", deviceId);
                    js.put("name", deviceName);
                    js.put("value", data);
                    js.put("createdBy", session.getUserName());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.d("PAY_LOAD", "after " + js);

                client.publish(topic, js.toString().getBytes(), 0, false);
                return true;
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }else{
            // The '+' in the hub position matches any hub id under MQTT wildcard rules, which is
            // why messageArrived filters on deviceId.
            String returnValue = MqttRequest.connectToServer(client, mqttConnectOptions, "iot-2/type/Hub/id/+/evt/Events/fmt/json");
            if(returnValue.equals("disconnected"))
                Toast.makeText(mContext, "Unable To Connect To server", Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    private void acEventLoad() {
        // The callback is installed whether or not the client is connected yet, so updates reach
        // the view once a connection started here is made.
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, @NonNull MqttMessage message) throws Exception {
                Log.d("SmartHome", message + "");
                JSONObject object = new JSONObject(message.toString());
                int value = object.getInt("value");
                // Events for other devices arriving on the same topic are ignored.
                if(object.getString("deviceId").equals(_id)) {
                    // 1 and values outside 16 to 30 fall through without changing anything.
                    switch (value) {
                        case 0:
                            checkACStatus(0);
                            break;
                        case 2:
                            isSwingOn = true;
                            setAcImage(R.drawable.ic_ac_open_swing);
                            break;
                        case 3:
                            isSwingOn = false;
                            setAcImage(R.drawable.ic_ac_open);
                            break;
                        default:
                            if (value > 15 && value < 31) {
                                temperature = value;
                                checkACStatus(temperature);
                                // For the range 16 to 30, MessageFormat prints plain digits, the
                                // same text displayTemperature shows.
                                temperatueTextView.setText(MessageFormat.format("{0}", temperature));
                            }
                            break;
                    }
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {

            }
        });
        // The connection is started only after the callback is set, so no incoming event is missed
        // by a view that lacks a handler.
        if (!client.isConnected()) {
            String returnValue = MqttRequest.connectToServer(client, mqttConnectOptions, "iot-2/type/Hub/id/+/evt/Events/fmt/json");
            if(returnValue.equals("disconnected"))
                Toast.makeText(mContext, "Unable To Connect To server", Toast.LENGTH_SHORT).show();
        }
    }
}
