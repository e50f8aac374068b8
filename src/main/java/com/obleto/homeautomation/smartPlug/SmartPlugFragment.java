/*
 * Shows the live current, voltage and power of one plug device and switches the plug on or off.
 * onCreateView binds the views, reads the device id from the "id" argument, connects an MQTT
 * client through MqttRequest and requests the two newest PlugStatus events over REST to fill in
 * the last on and off times. Incoming PlugPower messages for this device update the three reading
 * texts. The flipValue array is the state behind the controls: onClick toggles one entry and
 * controlFlip applies it. That either swaps a reading between its icon and its text or, for the
 * switch, publishes an on or off command.
 */
package com.obleto.homeautomation.smartPlug;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obleto.homeautomation.LoginActivity;
import com.obleto.homeautomation.R;
import com.obleto.homeautomation.mqttController.MqttRequest;
import com.obleto.homeautomation.supportClasses.Session;
import com.obleto.homeautomation.supportClasses.VolleyRequest;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartPlugFragment extends Fragment implements View.OnClickListener {

    /**
     * Device id from the "id" argument. It filters incoming MQTT messages, names the command topic
     * and completes the events URL.
     */
    private String DeviceId;
    Session session;

    /**
     * One flag per control: 0 current, 1 plug switch, 2 voltage, 3 power. For a reading, true
     * shows its text and hides its icon. For the switch, true means on, shown with ic_on and
     * published as 1.
     */
    private final boolean flipValue[] = {true, true, true, true};
    private ImageButton CurrentImageButton, VoltageImageButton, PowerImageButton, PlugControlImageButton;
    private TextView CurrentTextView, VoltageTextView, PowerTextView;
    private TextView textViewOnDate, textViewOffDate;
    /**
     * Set by loadMqttClient; controlPlug publishes through it only while it reports a connection.
     */
    MqttAndroidClient client;

    private DateFormat df;
    private Context mContext;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_smart_plug, container, false);

        mContext = getContext();

        textViewOnDate = rootView.findViewById(R.id.PlugOnDateTimeText);
        textViewOffDate = rootView.findViewById(R.id.PlugOffDateTimeText);
        CurrentImageButton = rootView.findViewById(R.id.imageButtonCurrent);
        CurrentImageButton.setOnClickListener(this);

        PlugControlImageButton = rootView.findViewById(R.id.imageButtonON);
        PlugControlImageButton.setOnClickListener(this);

        VoltageImageButton = rootView.findViewById(R.id.imageButtonVoltage);
        VoltageImageButton.setOnClickListener(this);

        PowerImageButton = rootView.findViewById(R.id.imageButtonPower);
        PowerImageButton.setOnClickListener(this);

        CurrentTextView = rootView.findViewById(R.id.textViewCurrent);
        CurrentTextView.setOnClickListener(this);

        VoltageTextView = rootView.findViewById(R.id.textViewVoltage);
        VoltageTextView.setOnClickListener(this);

        PowerTextView = rootView.findViewById(R.id.textViewPower);
        PowerTextView.setOnClickListener(this);

        df = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.ENGLISH);

        // Without arguments only the views are bound and listened to: no session, no MQTT client
        // and no event request.
        if (getArguments() != null) {
            DeviceId = getArguments().getString("id");

            // The session provides the auth token for the events request, the user name put into
            // plug commands and the logout on an expired session.
            session = new Session(mContext);

            // load Mqtt
            loadMqttClient();

            // Set the initial visibility of the readings; the plug switch (1) is left untouched
            for (int i = 0; i < flipValue.length; i++) {
                if (i != 1) {
                    controlFlip(flipValue, i);
                }
            }

            // Asks for at most two PlugStatus events for this device, sorted by creation in
            // descending order, so the reply lists the latest events first.
            String url = "https://api.example/api/v1/organizations/rooms/devices/" + DeviceId + "/events?limit=2&type=PlugStatus&sort=created:number&order=desc";
            GetPlugStateEvent(url);
        }
        return rootView;
    }

    /**
     * For positions 0, 2 and 3 the flag picks which of the reading's icon and text is visible.
     * Position 1 calls controlPlug and then sets the icon, so the icon follows the flag even when
     * controlPlug sends nothing because the client is not connected.
     */
    private void controlFlip(boolean[] flipValue, int position) {
        switch (position) {
            case 0:
                if (flipValue[0]) {
                    CurrentImageButton.setVisibility(View.GONE);
                    CurrentTextView.setVisibility(View.VISIBLE);
                } else {
                    CurrentTextView.setVisibility(View.GONE);
                    CurrentImageButton.setVisibility(View.VISIBLE);
                }
                break;
            case 1:
                if(flipValue[1]){
                    controlPlug(1);
                    PlugControlImageButton.setImageResource(R.drawable.ic_on);
                }else {
                    controlPlug(0);
                    PlugControlImageButton.setImageResource(R.drawable.ic_off);
                }
                break;

            case 2:
                if (flipValue[2]) {
                    VoltageImageButton.setVisibility(View.GONE);
                    VoltageTextView.setVisibility(View.VISIBLE);
                } else {
                    VoltageTextView.setVisibility(View.GONE);
                    VoltageImageButton.setVisibility(View.VISIBLE);
                }

                break;
            case 3:
                if (flipValue[3]) {
                    PowerImageButton.setVisibility(View.GONE);
                    PowerTextView.setVisibility(View.VISIBLE);
                } else {
                    PowerTextView.setVisibility(View.GONE);
                    PowerImageButton.setVisibility(View.VISIBLE);
                }

                break;
        }
    }

    private void updateUI(String current, String voltage, String power, String created) {
        // Readings arrive as doubles and are shown as text with units; for example, a current of
        // 0.5 becomes "Current : 0.5 A".
        setValueToTextView(CurrentTextView, "Current : " + current + " A");
        setValueToTextView(VoltageTextView, "Voltage : " + voltage + " V");
        setValueToTextView(PowerTextView, "Power : " + power + " W");
    }

    private void setValueToTextView(TextView textView, String ValueForText) {
        textView.setText(ValueForText);
    }

    private void loadMqttClient() {
        // The random UUID suffix gives each fragment instance its own client id, so two open
        // instances never present the same id.
        String clientId = "a:YOUR_ORG_ID:" + UUID.randomUUID().toString();

        client = MqttRequest.getClientInstance(mContext,
                "ssl://broker.example:8883", clientId);

        final MqttConnectOptions options = MqttRequest.getConnectionInstance("YOUR_API_KEY",
                "YOUR_AUTH_TOKEN");

        // connectToServer reports its result as a string. The message callback is installed only
        // when that string is "connected"; otherwise a toast reports the failure and incoming
        // messages are not handled here.
        String connectionStatus = MqttRequest.connectToServer(client, options,
                "iot-2/type/Server/id/+/evt/Events/fmt/json");

        if (connectionStatus.equals("connected")) {
            client.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                    Log.d("SmartPlug", "connection lost");
                }

                @Override
                public void messageArrived(String topic, @NonNull MqttMessage message) throws Exception {
                    // Each payload is parsed as a JSON object; a payload that is not valid JSON
                    // throws out of messageArrived.
                    JSONObject jsonObject = new JSONObject(message.toString());
                    Log.d("SmartPlug", "" + message);

                    String checkDeviceId = jsonObject.getString("deviceId");

                    // The subscription topic uses + in place of the device id, so messages from
                    // other devices arrive too and are dropped by this check.
                    if (checkDeviceId.equals(DeviceId)) {
                        String checkType = jsonObject.getString("type");
                        JSONObject checkValue = jsonObject.optJSONObject("value");
                        switch (checkType) {

                            // PlugPower carries current, voltage and power as numbers inside its
                            // value object.
                            case "PlugPower":
                                double current = checkValue.getDouble("current");
                                double volatage = checkValue.getDouble("voltage");
                                double power = checkValue.getDouble("power");
                                String created = jsonObject.get("created").toString();

                                updateUI("" + current, "" + volatage, "" + power, created);
                                break;

                            // PlugStatus messages for this device match but change nothing on
                            // screen.
                            case "PlugStatus":
                                break;
                        }
                    }
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                    Log.d("SmartPlug", "delievery complete");
                }
            });
        } else {
            Toast.makeText(mContext, "Unable To Connect To server", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View view) {
        // The icon and the text of a reading share one case, so tapping either one toggles that
        // reading.
        switch (view.getId()){
            case R.id.imageButtonCurrent :
            case R.id.textViewCurrent :
                flipValue[0] = !flipValue[0];
                controlFlip(flipValue,0);
                break;

            case R.id.imageButtonVoltage :
            case R.id.textViewVoltage:
                flipValue[2] = !flipValue[2];
                controlFlip(flipValue, 2);
                break;

            case R.id.imageButtonPower:
            case R.id.textViewPower:
                flipValue[3] = !flipValue[3];
                controlFlip(flipValue, 3);
                break;
            case R.id.imageButtonON:
                // The flag starts true, so the first tap sets it false, publishes 0 and shows
                // ic_off; the next tap publishes 1 and shows ic_on.
                flipValue[1] = !flipValue[1];
                controlFlip(flipValue, 1);
                break;
        }
    }

    private void controlPlug(int value){
        // Nothing is published while the client is not connected.
        if(client.isConnected()){

            // Commands go to a topic built from the device id. The payload carries the device id,
            // the value 1 or 0, the session's user name and the type PlugStatus.
            String pubTopic = "iot-2/type/Hub/id/" + DeviceId +"/cmd/Events/fmt/json";
            JSONObject jsonOpts = new JSONObject();
            try {
                jsonOpts.put("deviceId", DeviceId);
                jsonOpts.put("value", value);
                jsonOpts.put("createdBy", session.getUserName());
                jsonOpts.put("type", "PlugStatus");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            String payload = jsonOpts.toString();

            try {
                Log.d("MqttPlugState", "" + jsonOpts);
                // QoS 0 means the broker delivers it at most once. Retained true makes the broker
                // keep it as the topic's last message and hand it to clients that subscribe later.
                client.publish(pubTopic, payload.getBytes(), 0, true);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    private void GetPlugStateEvent(String url) {
        // Runs only when onCreateView created a session, that is, when arguments were given.
        if (session != null) {
            final ProgressDialog progressDialog = new ProgressDialog(mContext);
            progressDialog.setMessage("Loading Event" + "\n" + "\n" + "Please Wait ...");
            progressDialog.show();

            VolleyRequest.reqJsonArrayWithAuth(
                    url, session.getUserAuthToken(), new VolleyRequest.ServerStringCallback() {
                        @Override
                        public void onSuccess(String jsonStr, Boolean isError) {
                            // The progress dialog is dismissed before any branch, so it goes away
                            // for errors as well. "Please check your connection" is otherwise
                            // ignored with no message.
                            progressDialog.dismiss();
                            if (isError) {
                                switch (jsonStr) {
                                    case "Please check your connection":
                                        break;
                                    // Logs out and replaces the activity with the login screen.
                                    // The getActivity check skips that switch when the fragment is
                                    // no longer attached.
                                    case "session expire":
                                        Toast.makeText(mContext, "session expire",
                                                Toast.LENGTH_SHORT).show();
                                        session.logout();
                                        if (getActivity() != null) {
                                            getActivity().finish();
                                            Intent i = new Intent(mContext, LoginActivity.class);
                                            startActivity(i);
                                        }
                                        break;

                                    // Any other error text is replaced by a generic failure toast.
                                    default:
                                        Toast.makeText(mContext, "Event loading fail",
                                                Toast.LENGTH_SHORT).show();
                                        break;
                                }
                            } else {
                                try {
                                    JSONArray jsonArray = new JSONArray(jsonStr);
                                    // Events come newest first and are applied oldest first, so
                                    // when both have the same value the newer one's time stays.
                                    for (int i = jsonArray.length() - 1; i >= 0; i--) {
                                        // Each event supplies its value and its created timestamp,
                                        // and both are passed to updatePlugDate.
                                        int value = jsonArray.getJSONObject(i).getInt("value");
                                        String dateValue = jsonArray.getJSONObject(i).get("created").toString();
                                        updatePlugDate(value, dateValue);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    });
        }
    }

    /**
     * Parses created with the compact pattern yyyyMMddHHmmss and shows it as month, day and year,
     * with the 12-hour time and AM/PM on a second line. Value 0 writes the off time and any other
     * value the on time, so each call overwrites only one of the two labels.
     */
    private void updatePlugDate(int value, String dateValue) {
        String dateFormat = "yyyyMMddHHmmss";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.ENGLISH);

        Date created = null;
        try {
            created = sdf.parse(dateValue);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat eventDateOnly = new SimpleDateFormat("MMM dd, yyyy\nhh:mm:ss a", Locale.ENGLISH);
        String EventDate = eventDateOnly.format(created);

        if(value == 0){
            textViewOffDate.setText(EventDate);
        }else {
            textViewOnDate.setText(EventDate);
        }
    }
}
