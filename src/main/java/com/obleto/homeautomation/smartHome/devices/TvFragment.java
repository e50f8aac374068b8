/*
 * Shows a remote for one TV and sends its button presses to the TV's hub as MQTT commands. The
 * onCreateView method builds the MQTT client, connection options and session, then wires the
 * buttons and reads the device ids and last event from the fragment arguments. Each press goes
 * through publish, which sends a JSON command when the client is connected and otherwise starts a
 * reconnect. The power button and the starting last event both go through powerTvOnOff, which
 * enables or disables the other controls and sets lastState. That field decides which power code
 * the next press sends.
 */
package com.obleto.homeautomation.smartHome.devices;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.obleto.homeautomation.R;
import com.obleto.homeautomation.mqttController.MqttRequest;
import com.obleto.homeautomation.supportClasses.Session;
import com.obleto.homeautomation.supportClasses.Variables;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONException;
import org.json.JSONObject;

public class TvFragment extends Fragment implements View.OnClickListener {

    /**
     * Shared by every publish call; its isConnected answer picks between sending and reconnecting.
     */
    private MqttAndroidClient client;
    private Button volUpButton, volDownButton, chUpButton, chDownButton;
    private EditText showChannelNo;
    private String _id;
    private String hubId;
    private String devName;
    /**
     * 0 means the controls are enabled and the next power press sends 10001; 1 means they are
     * disabled and the next press sends 10000. It starts at 0 until powerTvOnOff sets it.
     */
    private int lastState;
    private String displayName;
    private Context mContext;
    private MqttConnectOptions mqttConnectOptions;
    private Session session;
    private ImageButton powerButton;

    public TvFragment(){
        //Empty constructor is required for proper working of fragments
    }

    /**
     * Sets mContext, session, client and options before the controls are wired, because the
     * listeners added there use them later.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_tv,container,false);
        mContext = getContext();
        session = new Session(mContext);
        // The client is fetched again each time the view is created; publish reads this field
        // whenever it runs.
        client = MqttRequest.getClientInstance(mContext,"ssl://YOUR_ORG_ID.messaging.internetofthings.ibmcloud.com:8883",Variables.clientId);
        // Kept for the reconnect branch of publish, which passes these options to
        // MqttRequest.connectToServer.
        mqttConnectOptions = MqttRequest.getConnectionInstance("YOUR_API_KEY","YOUR_AUTH_TOKEN");

        initilizeAllControls(view);
        return view;
    }

    private void initilizeAllControls(@NonNull View rootView) {

        powerButton = rootView.findViewById(R.id.button_power_tv);
        powerButton.setOnClickListener(this);

        volUpButton = rootView.findViewById(R.id.button_vol_up_tv);
        volUpButton.setOnClickListener(this);

        volDownButton = rootView.findViewById(R.id.button_vol_down_tv);
        volDownButton.setOnClickListener(this);

        chUpButton = rootView.findViewById(R.id.button_channel_Up_tv);
        chUpButton.setOnClickListener(this);

        chDownButton = rootView.findViewById(R.id.button_channel_down_tv);
        chDownButton.setOnClickListener(this);

        showChannelNo = rootView.findViewById(R.id.editText_tv_ch_no);
        showChannelNo.setOnClickListener(this);

        /* Receiving Arguments*/
        _id = getArguments().getString("id");
        devName = getArguments().getString("devName");
        hubId = getArguments().getString("hubId");
        displayName = getArguments().getString("devdisplay");

        String lastEventTv = getArguments().getString("tvLastEvent");
        Log.d("LAST_MESSAGE_TV", "tv_last" + lastEventTv);

        // Only the exact string "10001" starts the remote with controls disabled; any other
        // non-null value enables them. A null last event leaves the defaults: controls enabled and
        // lastState 0.
        if (lastEventTv != null) {
            if (lastEventTv.equals("10001")) {
                powerTvOnOff(0);
            } else {
                powerTvOnOff(1);
            }
        }

        showChannelNo.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(@Nullable View v, int keyCode, @NonNull KeyEvent event) {
                // Only key-down counts, so the matching key-up does not send the channel a second
                // time.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            // An empty field, or a number too long for an int, sends nothing.
                            try {
                                // The typed number itself is sent as the command value. For
                                // example, "25" publishes value 25 with the same ids as the button
                                // commands.
                                publish(hubId, _id, devName, Integer.parseInt(showChannelNo.getText().toString()));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            // The keyboard is hidden after Enter even when parsing failed and
                            // nothing was sent.
                            if (v != null) {

                                // now assume that we have the
                                // current focus in the View
                                InputMethodManager imm = (InputMethodManager) mContext
                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            }
                    }
                }
                // Returning false leaves the key event unconsumed, so the text field's default
                // handling still runs.
                return false;
            }
        });
    }

    @Override
    public void onClick(@NonNull View view) {

        switch (view.getId()) {

            case R.id.button_power_tv: {
                // lastState 0 sends 10001 and disables the controls; lastState 1 sends 10000 and
                // re-enables them. Each press that sends its command flips lastState.
                if (lastState == 0) {
                    if (publish(hubId, _id, devName, 10001))
                        powerTvOnOff(0);
                } else {
                    if (publish(hubId, _id, devName, 10000))
                        powerTvOnOff(1);
                }

                break;
            }

            case R.id.button_vol_up_tv: {
                // The volume and channel buttons ignore publish's result. While offline, a press
                // only starts a reconnect and is not sent again afterwards.
                publish(hubId, _id, devName, 10002);
                break;
            }

            case R.id.button_vol_down_tv: {
                publish(hubId, _id, devName, 10003);
                break;
            }

            case R.id.button_channel_Up_tv: {
                publish(hubId, _id, devName, 10004);
                break;
            }

            case R.id.button_channel_down_tv: {
                publish(hubId, _id, devName, 10005);
                break;
            }
        }
    }


    /* Publishes a TV command to the hub over MQTT, or tries to reconnect if offline; answers whether it was sent*/
    private boolean publish(String id, String deviceId, String name, int val) {
        if (client.isConnected()) {
            // The hub id is part of the command topic, so each command goes to the hub named in
            // the arguments.
            String topic1 = "iot-2/type/Hub/id/" + id + "/cmd/Events/fmt/json";

            JSONObject object=new JSONObject();

            try {
                object.put("hubId",id);
                object.put("deviceId",deviceId);
                object.put("name",name);
                object.put("value",val);
                object.put("createdBy",session.getUserName());

                Log.d("TV_EVENT",""+object);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // Uses QoS 0 with retained set to false. The method reports success once the
                // client accepts the message without throwing.
                client.publish(topic1,object.toString().getBytes(),0,false);
                return true;

            } catch (MqttException e) {
                e.printStackTrace();
            }

        } else {
            // The reconnect subscribes with a "+" wildcard in place of the hub id, so it covers
            // events from every hub. It returns false even if the connection succeeds, and the
            // user must press again to send.
            final String topic1 = "iot-2/type/Hub/id/+/evt/Events/fmt/json";

            String status = MqttRequest.connectToServer(client, mqttConnectOptions, topic1);

            // Only the exact status "disconnected" gives feedback; any other status is silent.
            if (status.equals("disconnected")) {
                Toast.makeText(mContext, "Unable To Connect To server", Toast.LENGTH_SHORT).show();
            }
        }
        return false;
    }

    /**
     * A 0 locks the controls and sets lastState to 1; any other value unlocks them and sets
     * lastState to 0.
     */
    private void powerTvOnOff(int f) {
        if (f == 0) {
            enable_disable_buttons(false);
            lastState = 1;

        } else {
            enable_disable_buttons(true);
            lastState = 0;
        }
    }

    /**
     * The power button is left out, so it stays usable when the other controls are disabled.
     */
    private void enable_disable_buttons(boolean b) {
        volUpButton.setEnabled(b);
        volDownButton.setEnabled(b);
        chUpButton.setEnabled(b);
        chDownButton.setEnabled(b);
        showChannelNo.setEnabled(b);
    }


}
