/*
 * Shows a water device's latest level on a circular gauge with a formatted "Since" time, and lets
 * the user switch its motor on and off over MQTT. onCreateView reads the Device and two JSON event
 * strings from the arguments, falls back to events stored in Session when both are "fail", renders
 * them, then connects and subscribes. Messages that later arrive for the device id kept in
 * Variables update the gauge or the motor icon. The motorStatus field is shared by that first
 * render, the MQTT callback, onClick and publishMotorEvent; onClick flips it before publishing,
 * and a publish error flips it back.
 */
package com.obleto.homeautomation.smartWater;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.grabner.circleprogress.CircleProgressView;

import com.obleto.homeautomation.R;
import com.obleto.homeautomation.model.Device;
import com.obleto.homeautomation.mqttController.MqttRequest;
import com.obleto.homeautomation.supportClasses.AppSingleton;
import com.obleto.homeautomation.supportClasses.Session;
import com.obleto.homeautomation.supportClasses.Variables;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowWaterEventFragment extends Fragment implements View.OnClickListener {
    private CircleProgressView waterLevelCPV;
    private ImageButton button_power_motor;
    @Nullable
    private Session session;
    /**
     * Static, so it is shared by every instance of this fragment; the instance created last sets
     * the device that publishMotorEvent addresses.
     */
    static Device  waterDevice ;
    private TextView dateTimeText;
    private DateFormat df;
    /**
     * 0 means off, and onClick treats every other value as on.
     */
    private int motorStatus = 0;
    private MqttAndroidClient waterMqttClient;
    private MqttConnectOptions mqttConnectOptions;
    @NotNull
    private final Context mContext =  AppSingleton.getContext ();
    @Override
    public View onCreateView( @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate ( R.layout.fragment_show_water_event, container, false );
        LinearLayout motorStatusLL = view.findViewById ( R.id.waterLayout );
        session = new Session(mContext);
        //===================  get instance of mqtt client  ================================================================
        waterMqttClient = MqttRequest.getClientInstance (mContext, "tcp://ORG_ID.messaging.internetofthings.ibmcloud.com:1883",Variables.clientId);
        mqttConnectOptions = MqttRequest.getConnectionInstance ("API_KEY","API_TOKEN");
        //=================  get reference of GUI  =======================================================================
        button_power_motor = view.findViewById ( R.id.button_power_motor );
        button_power_motor.setOnClickListener ( this );
        waterLevelCPV = view.findViewById ( R.id.circleViewWaterLevel);
        dateTimeText =  view.findViewById ( R.id.DateTimeText);
        TextView motorTitle = view.findViewById ( R.id.motorTitle );
        TextView DeviceName = view.findViewById ( R.id.textViewDeviceName );
        // Output form for the time under the gauge; updateWaterUI parses incoming yyyyMMddHHmmss
        // text and reformats it with this.
        df = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a",Locale.ENGLISH);
        //=============================  get water latest data from sub-fragment  ========================================================
        Bundle fromWaterView = getArguments();
        if(fromWaterView != null) {

            waterDevice = (Device) fromWaterView.getSerializable ( "waterDevice" );
            if(waterDevice != null && waterDevice.getMetaData () != null)
            {
                //================== get motor status from meta Data ==========================
                //------------------ set device name -----------------------------------------------
               try
                {
                    // The shown name is the fourth underscore-separated part of the device id, so
                    // "a_b_c_d_e" shows "d"; an id with fewer than three underscores throws
                    // ArrayIndexOutOfBoundsException, which the JSONException catch does not
                    // handle.
                    DeviceName.setText ( waterDevice.getDeviceId ().split ( "_" )[3] );
                    JSONObject jsonObject = new JSONObject(waterDevice.getMetaData());
                    // The metadata must carry a boolean "motor" key. When it is false, the motor
                    // title and button are hidden and the level layout is centered; when the key
                    // is missing, the JSONException leaves the motor controls visible.
                    if(!jsonObject.getBoolean("motor")){
                        motorTitle.setVisibility(View.GONE);
                        button_power_motor.setVisibility(View.GONE);
                        motorStatusLL.setGravity(Gravity.CENTER);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                //-------------------- keep water ID active ------------------------------------
                Variables.setWaterDeviceID(waterDevice.getDeviceId());
                // get back water level event and motor event
                String waterEvent = fromWaterView.getString("waterEvent");
                // Each string is either a JSON array of events or the word "fail".
                String motorEvent = fromWaterView.getString("motorEvent");
                //--------------- if mqtt fail, then get latest event stored in session --------------------------------
                if(waterEvent.equals ("fail") && motorEvent.equals ("fail"))
                {
                    // The stored events are used only when both strings are "fail". If just one is
                    // "fail", that string reaches the JSON parser, which throws and is caught, so
                    // that part of the screen stays unfilled.
                    GetWaterEvent(session.getDeviceEvent(waterDevice.getDeviceId()));
                    GetMotorAnalytics(session.getMotorEvent(waterDevice.getDeviceId()));
                }else
                    {
                    // get passed event that are passed from previous view
                    GetWaterEvent(waterEvent);
                    GetMotorAnalytics(motorEvent);
                }
                //------------------  subscribe to device events  --------------------------------------------
                WaterMqttClient();
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume ();
        // The client reference is fetched again on every resume, before onClick or
        // publishMotorEvent next use it.
        waterMqttClient = MqttRequest.getClientInstance (mContext, "tcp://ORG_ID.messaging.internetofthings.ibmcloud.com:1883",Variables.clientId);
        // getActivity is null while the fragment is detached, so the title is set only while it is
        // attached.
        if(getActivity() != null)
            getActivity ().setTitle ( "OTTO HOME" );
    }

    private void GetWaterEvent(String event)
    {
        // ---------------- for last water event details -------------------------------
        if (session != null)
        {
             try {
                 JSONArray arrayObj = new JSONArray ( event );
                 // Only the first event in the array is shown; an empty array throws
                 // JSONException, which is caught and leaves the gauge unchanged. The value is
                 // turned into text such as "42.0" and parsed back to a float by updateWaterUI.
                 JSONObject Obj = arrayObj.getJSONObject ( 0 );
                 //-------------- using method for water UI update ----------------------------------------
                 updateWaterUI ( Obj.getDouble ( "value" ) + "" , Obj.getString ( "created" ) );
             } catch (JSONException e) {
                 e.printStackTrace ();
             }}
    }

    //===============================  update motor status from latest motor event  ====================================================
    private void GetMotorAnalytics( String event)
    {
        // The first event is applied only when its type is "MotorStatus". motorStatus takes the
        // raw value, so a value of 2 shows the on icon and the next click sends 0.
        if (session != null) {
            try {
                JSONArray arrayObj = new JSONArray(event);
                if(arrayObj.getJSONObject(0).getString( "type" ).equals( "MotorStatus" )) {
                    motorStatus = arrayObj.getJSONObject(0).getInt("value" );
                    if(motorStatus == 0){ button_power_motor.setImageResource(R.drawable.ic_off);}
                    else{button_power_motor.setImageResource(R.drawable.ic_on);}
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    //==================================================================================================================================
    private void WaterMqttClient(){
        // The callback is set only when connectToServer reports "connected", so otherwise the
        // screen gets no live updates. The "+" in the topic is a single-level MQTT wildcard, so
        // events from every Server id arrive and are filtered by deviceId in messageArrived.
        String connectTo = MqttRequest.connectToServer(waterMqttClient,mqttConnectOptions, "iot-2/type/Server/id/+/evt/Events/fmt/json");
        if (connectTo.equals("connected"))
            waterMqttClient.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {}
                @Override
                public void messageArrived(String topic, @NonNull MqttMessage message) throws Exception {
                    Log.d("WaterPublish",""+message);
                    //=======================  this object brings event as subscribed  ================================================
                    JSONObject object = new JSONObject(message.toString());
                    // Only messages whose deviceId matches the id stored during setup are applied;
                    // events from other devices are dropped.
                    if(Variables.getWaterDeviceID ().equals ( object.get ( "deviceId" )))
                    {
                        if(object.getString ("type").equals("WaterLevel")) {
                            String value = object.get("value").toString();
                            String time = object.get("created").toString();
                            // ----------------------- using UI update method for real-time data ---------------------------------------------------
                            updateWaterUI(value, time);
                        }
                        else if(object.getString ("type").equals("MotorStatus")){
                            // Unlike the first render, any nonzero status is stored as 1 here.
                            int status = object.getInt ( "value" );
                            if(status == 0)
                            {
                                motorStatus = 0;

                                button_power_motor.setImageResource(R.drawable.ic_off);}
                            else{
                                motorStatus = 1;

                                button_power_motor.setImageResource(R.drawable.ic_on);
                            }
                        }
                    }
                }
                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {

                }
            });
    }
    //===============================  real time water level Radial bar Method  ===================================================
    private void updateWaterUI ( String value, String dateTime )
    {
        // Float.parseFloat throws NumberFormatException on text that is not a number, and nothing
        // here catches it.
        waterLevelCPV.setValue(Float.parseFloat(value));
        //------------- converting dateTime to correct format --------------------------------------
        String inputPattern = "yyyyMMddHHmmss";
        // Incoming times are expected as 14 digits running from year to second; the parsed Date is
        // then printed with df.
        SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern, Locale.ENGLISH);
        Date date = null;
        try {
            date = inputFormat.parse(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // a time in another form is shown as it came
        if (date != null)
            dateTime = df.format( date );
        dateTimeText.setText ( String.format ( "Since: \t%s" , dateTime ) );
    }
    private void publishMotorEvent(int status){
        // Nothing is sent while the client is disconnected; onClick already checks this before it
        // changes the icon.
        if(waterMqttClient.isConnected()) {
            Log.d("WaterPublish",""+ waterDevice.getHubId());
            // Commands go to the hub's command topic, not the device's own, and the device is
            // named inside the JSON body.
            String publishTopic = "iot-2/type/Hub/id/" + waterDevice.getHubId() + "/cmd/Events/fmt/json";
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("deviceId", waterDevice.getDeviceId());
                jsonObject.put("name", waterDevice.getDeviceName());
                jsonObject.put("value", status);
                jsonObject.put("hubId", waterDevice.getHubId());
                jsonObject.put("createdBy",session.getUserName());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String message = jsonObject.toString();
            try {
                // Sent with QoS 0 and not retained, so the broker neither confirms delivery nor
                // keeps the command for later subscribers.
                waterMqttClient.publish(publishTopic, message.getBytes(), 0, false);
            } catch (MqttException e) {
                // A failed publish of status 1 sets motorStatus to 1 - 1 = 0 and puts back the off
                // icon.
                e.printStackTrace();
                // not sent: the switch shows the state it had
                motorStatus = 1 - status;
                button_power_motor.setImageResource(motorStatus == 0 ? R.drawable.ic_off : R.drawable.ic_on);
                Toast.makeText(mContext, "Please check your connection", Toast.LENGTH_SHORT).show();
            }
        }
    }
    @Override
    public void onClick(View v) {
        // The icon and motorStatus change before publishing, so the screen shows the requested
        // state at once; publishMotorEvent undoes them only if publish throws.
        if (v.getId() == R.id.button_power_motor) {
            if (!waterMqttClient.isConnected()) {
                // no command can be sent, so the switch keeps its state
                Toast.makeText(mContext, "Please check your connection", Toast.LENGTH_SHORT).show();
            } else if (motorStatus == 0) {
                motorStatus = 1;
                button_power_motor.setImageResource(R.drawable.ic_on);
                publishMotorEvent(1);
            } else {
                motorStatus = 0;
                button_power_motor.setImageResource(R.drawable.ic_off);
                publishMotorEvent(0);
            }
        }
    }
}
