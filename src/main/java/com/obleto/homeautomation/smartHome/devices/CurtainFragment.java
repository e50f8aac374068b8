/*
 * Shows one curtain device as a three-position toggle and an image, and drives it over MQTT.
 * onCreateView reads the device ids and last event from the fragment arguments, sets the toggle
 * and image from that event, then registers a message callback and connects if not yet connected.
 * Moving the toggle publishes a command JSON to the device's hub topic and records the sent value
 * in last_event, which the next toggle change reads. Incoming messages for the same device id
 * update only the image, never the toggle position.
 */
package com.obleto.homeautomation.smartHome.devices;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.obleto.homeautomation.R;
import com.obleto.homeautomation.mqttController.MqttRequest;
import com.obleto.homeautomation.supportClasses.Session;
import com.obleto.homeautomation.supportClasses.Variables;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.honorato.multistatetogglebutton.MultiStateToggleButton;
import org.honorato.multistatetogglebutton.ToggleButton;
import org.json.JSONException;
import org.json.JSONObject;

public class CurtainFragment extends Fragment{
    private String devName, displayName, _id, hubId;
    private MultiStateToggleButton toggleButton;
    private JSONObject jo;
    /**
     * Last event value loaded or sent. It starts from the arguments and every publish overwrites
     * it, so it decides whether toggle position 1 sends 1 or 5.
     */
    private int last_event;
    private String deviceUrl, eventUrl;
    private ImageView imageView;
    private Session session;
    private Context mContext;
    private MqttAndroidClient client;
    private MqttConnectOptions mqttConnectOptions;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mContext = getContext();
        // Session supplies the user name placed in each published command as createdBy.
        session = new Session(mContext);
        View view = inflater.inflate(R.layout.fragment_curtain, container, false);
        client = MqttRequest.getClientInstance(mContext,"tcp://YOUR_ORG_ID.messaging.internetofthings.ibmcloud.com:1883", Variables.clientId);
        mqttConnectOptions = MqttRequest.getConnectionInstance("YOUR_API_KEY","YOUR_AUTH_TOKEN");
        toggleButton = view.findViewById(R.id.curtainButton);
        toggleButton.setColorRes(R.color.colorPrimary, R.color.colorGrey);
        imageView=view.findViewById(R.id.imageCurtain);
        // getArguments() must be non-null here; a missing string key yields null and a missing int
        // key yields 0, which shows the closed state.
        displayName = getArguments().getString("devdisplay");
        _id = getArguments().getString("id");
        devName = getArguments().getString("devName");
        hubId = getArguments().getString("hubId");
        last_event = getArguments().getInt("curtainLastEvent");
        deviceUrl = "https://devices.example/events/";
        eventUrl = "http://home.example/api/v001/organizations/rooms/devices/" + _id + "/events";

        // Maps the stored event onto toggle and image: 0 gives position 0 and the closed image, 4
        // gives position 2, and any other value, for example 1 or 5, gives position 1; both of the
        // latter show the open image.
        if(last_event == 0){
            toggleButton.setValue(0);
            checkCurtainStatus(0);
        }else if( last_event == 4 ){
            toggleButton.setValue(2);
            checkCurtainStatus(1);
        }
        else {
            toggleButton.setValue(1);
            checkCurtainStatus(1);
        }
        // The callback and connection are set up after the initial state, so an incoming message
        // can then replace the image chosen above.
        CurtainEventLoad();
        toggleButton.setOnValueChangedListener(new ToggleButton.OnValueChangedListener() {
            @Override
            public void onValueChanged(int position) {
                // Position 2 sends 4, and position 1 sends 5 only when the last loaded or sent
                // value was 4; otherwise the position number itself is sent. Example: loaded with
                // 4, tapping position 1 publishes 5, then tapping position 0 publishes 0.
                if (last_event == 4 && position == 1){
                    publish(hubId, _id, devName, 5);
                }else if(position ==2){
                    publish(hubId, _id, devName,4);
                }else {
                    publish(hubId, _id, devName,position);
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the title is set again when returning to this fragment.
        getActivity().setTitle("SMART LIVING");
    }

    /**
     * Values other than 0, 1 and 4 match no case and leave the current image as it is, so a
     * message carrying 5 changes nothing.
     */
    private void checkCurtainStatus(int flag){
        switch (flag) {
            case 0:
                setCurtainImage(R.drawable.ic_curtain_close);
                break;
            case 1:
                setCurtainImage(R.drawable.ic_curtain_open);
                break;
            case 4:
                setCurtainImage(R.drawable.ic_curtain_open);
                break;
        }
    }
    private void setCurtainImage(int imageId){

        imageView.setImageResource(imageId);
    }
    /**
     * The message callback is set whether or not the client is connected yet, and a connection is
     * started when it is not.
     */
    private void CurtainEventLoad() {
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, @NonNull MqttMessage message) throws Exception {
                // The payload must be a JSON object with an int "value" and a string "deviceId";
                // otherwise JSONObject throws and the exception leaves this method through its
                // throws clause.
                JSONObject jsonObject = new JSONObject(message.toString());
                int value = jsonObject.getInt("value");
                String devckId = jsonObject.getString("deviceId");
                // The subscription covers every hub, so messages are filtered here by this
                // fragment's device id.
                if (devckId.equals(_id)) {
                    checkCurtainStatus(value);
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        if (!client.isConnected()) {
            // The "+" wildcard subscribes to event messages from any hub id; only the returned
            // string "disconnected" produces the toast.
            String connection = MqttRequest.connectToServer(client, mqttConnectOptions, "iot-2/type/Hub/id/+/evt/Events/fmt/json");
            if (connection.equals("disconnected")) {
                Toast.makeText(mContext, "Unable To Connect To server", Toast.LENGTH_SHORT).show();
            }
        }
    }
    private void publish(String hubId, String deviceId, String name, int value) {
        // The client is fetched again before each publish and replaces the field that the callback
        // setup used.
        client = MqttRequest.getClientInstance(mContext,"tcp://YOUR_ORG_ID.messaging.internetofthings.ibmcloud.com:1883", Variables.clientId);
        String topic = "iot-2/type/Hub/id/"+hubId+"/cmd/Events/fmt/json";
        jo = new JSONObject();
        try {
            jo.put("hubId",hubId);
            jo.put("deviceId",deviceId);
            jo.put("name",name);
            jo.put("value",value);
            // A JSONException is only logged, so the message is still published with whatever keys
            // were added before it.
            jo.put("createdBy",session.getUserName());
        } catch (JSONException e){
            e.printStackTrace();
        }
        // Updated before publishing, so last_event holds the new value even when publish throws.
        last_event = value;
        Log.d("CurtainActivityMQTT",""+jo);
        try {
            // QoS 0 with retained false: the broker delivers at most once and keeps no copy for
            // later subscribers.
            client.publish(topic,jo.toString().getBytes(), 0, false);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }
}
