/*
 * Shows the latest reading and hourly energy graphs for one three-phase power device. onCreateView
 * reads the device id from the arguments and builds a four-cell grid: Total, then Phase 1 to 3. It
 * then starts two authenticated web requests and an MQTT subscription. Each latest event goes
 * through setPowerValues, which rebuilds PhasesEvent and the grid adapter and sets the date text;
 * the event comes from the web, a live message or the copy cached in Session. Tapping a cell flips
 * it between a title face and a value face, and the hourly data fills a four-page ViewPager of
 * graph fragments tied to a dot TabLayout.
 */
package com.obleto.homeautomation.smartPower;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obleto.homeautomation.LoginActivity;
import com.obleto.homeautomation.R;
import com.obleto.homeautomation.mqttController.MqttRequest;
import com.obleto.homeautomation.smartPower.PowerPhases.PhaseIndividualGraphFragment;
import com.obleto.homeautomation.smartPower.PowerPhases.PhasesTitleGridAdapter;
import com.obleto.homeautomation.smartPower.PowerPhases.PowerEventsModel;
import com.obleto.homeautomation.supportClasses.Session;
import com.obleto.homeautomation.supportClasses.Variables;
import com.obleto.homeautomation.supportClasses.VolleyRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * To show the power events
 */

public class ShowPowerEventsFragment extends Fragment{

    /**
     * This instance's device, from the "id" argument that newInstance sets, so a fragment the
     * system makes again keeps it.
     */
    private String DeviceID;
    /**
     * One flag per grid cell, in the same order as phases; true means that cell currently shows
     * its value face. The same array is handed to the grid adapter, so its length of four has to
     * match phases and the pager's page count.
     */
    private final boolean [] flipValue= {false,false,false,false};

    private GridView phasesGridView;
    private TabLayout tabLayout;
    private Context mContext;
    private ArrayList<String> phases;
    private ViewPager phasesPager;
    /**
     * Holds four models in grid order: index 0 is the total and indexes 1 to 3 are the phases. It
     * stays empty until an event is parsed, and setPowerValuesToTxtView checks for that before
     * reading from it.
     */
    private ArrayList<PowerEventsModel> PhasesEvent = new ArrayList<>();
    private Session session;
    private TextView textViewDate;
    /**
     * Built in onCreateView with the options below and later connected and subscribed by
     * PowerMqttClient.
     */
    private MqttAndroidClient powerMqttClient;
    private MqttConnectOptions mqttConnectOptions;


    /**
     * Stores the device id under "id" in the arguments bundle. onCreateView reads that bundle back
     * without a null check, so the fragment should be created here rather than with the bare
     * constructor.
     */
    public static ShowPowerEventsFragment newInstance(String deviceID){
        ShowPowerEventsFragment showPowerEventsFragment = new ShowPowerEventsFragment();
        Bundle args = new Bundle();
        args.putString("id", deviceID);
        showPowerEventsFragment.setArguments(args);
        return showPowerEventsFragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            getActivity().setTitle("OTTO HOME");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_show_events, container, false);
        DeviceID = getArguments().getString("id");

        phasesGridView = rootView.findViewById(R.id.GridViewPowerPhases);
        tabLayout = rootView.findViewById(R.id.tabsDots);

        // Stored globally because the MQTT callback compares each incoming deviceId against this
        // value, not against the DeviceID field.
        Variables.setPowerDeviceId(DeviceID);

        mContext = getContext();
        // Everything below needs a Context. When the fragment has none, the inflated but empty
        // view is returned and no request or subscription starts.
        if (mContext != null) {
            powerMqttClient = MqttRequest.getClientInstance(mContext,"ssl://ORG_ID.messaging.internetofthings.ibmcloud.com:8883",Variables.clientId);
            mqttConnectOptions = MqttRequest.getConnectionInstance("API_KEY_PLACEHOLDER","AUTH_TOKEN_PLACEHOLDER");
            session = new Session(mContext);

            phases = new ArrayList<>();

            phases.add("Total");
            phases.add("Phase 1");
            phases.add("Phase 2");
            phases.add("Phase 3");

            // With limit=1 and a descending sort on created, the service is asked for just the
            // newest event, which ShowPowerEvent reads as element 0.
            String phaseEventURL = "https://api.example/api/v1/organizations/rooms/devices/" + DeviceID + "/events?limit=1&sort=created:number&order=desc";

            // This first adapter gets the still-empty PhasesEvent, so the grid shows the four
            // titles before any data arrives.
            PhasesTitleGridAdapter phasesTitleGridAdapter = new PhasesTitleGridAdapter(mContext, phases, flipValue, PhasesEvent);

            phasesGridView.setAdapter(phasesTitleGridAdapter);

            ShowPowerEvent(phaseEventURL);

            PowerMqttClient();

            phasesPager = rootView.findViewById(R.id.pager_power);
            textViewDate = rootView.findViewById(R.id.textViewDate);

            String graphURL = "https://api.example/api/v1/organizations/rooms/devices/" + DeviceID + "/events/power/hourly?limit=10";
            Log.d("PAY_LOAD",""+graphURL);
            ShowPhasesGraph(graphURL);


            // Toggles a cell's face. For example, a first tap on position 2 finds flipValue[2]
            // false, calls updateView(2,1) and sets the flag true; a second tap calls
            // updateView(2,0) and clears it.
            phasesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (flipValue[position]){
                        updateView(position,0);
                        flipValue[position] = false;
                    }else{
                        updateView(position,1);
                        flipValue[position] = true;
                    }
                }
            });
        }

        return rootView;
    }
    /*update view when a grid item is click*/
    private void updateView(int position,int val){
        // getChildAt counts only the visible children, so the adapter position is shifted by the
        // first visible position. For example, position 3 with first visible position 1 gives
        // child 2.
        View currentView = phasesGridView.getChildAt(position - phasesGridView.getFirstVisiblePosition());
        LinearLayout flip1 = currentView.findViewById(R.id.phasesFlip1);
        LinearLayout flip2 = currentView.findViewById(R.id.phasesFlip2);

        // A val of 0 shows the title face. A val of 1 shows the value face and fills it from
        // PhasesEvent at the same position, which works because the grid and the list share one
        // order.
        switch (val){
            case 0:
                flip1.setVisibility(View.VISIBLE);
                flip2.setVisibility(View.GONE);
                break;
            case 1:
                flip1.setVisibility(View.GONE);
                flip2.setVisibility(View.VISIBLE);
                setPowerValuesToTxtView(position,PhasesEvent,currentView);
                break;
        }

    }
    /*Set power values to the text view*/
    private void setPowerValuesToTxtView(int position, ArrayList<PowerEventsModel> powerEventsModel, View view){
        // Before any event has been parsed the list is empty, so the value face keeps the text
        // from its layout.
        if (powerEventsModel!= null){
            if(powerEventsModel.size() > 0){
                PowerEventsModel PowerEvent = powerEventsModel.get(position);

                TextView textViewCurrent = view.findViewById(R.id.phaseCurrent);
                TextView textViewVoltage = view.findViewById(R.id.phaseVoltage);
                TextView textViewPower = view.findViewById(R.id.phasePower);

                textViewCurrent.setText(String.format("Current : %s A",PowerEvent.getCurrent().toString()));
                textViewVoltage.setText(String.format("Power :  %s W",PowerEvent.getPower().toString()));
                textViewPower.setText(String.format("Voltage :  %s V",PowerEvent.getVoltage().toString()));
            }
        }
    }

    /**
     * Builds one page per grid row. Every page gets the same hourly JSON string under "event" and
     * picks its series with "index" (energyT, energy1, energy2 or energy3) plus a display "title".
     * As a state adapter it may destroy pages that are off screen and rebuild them later through
     * getItem.
     */
    private class PhasesPagerAdapter extends FragmentStatePagerAdapter {
        final String graphObj;

        PhasesPagerAdapter(FragmentManager fm, String object) {
            super(fm);
            graphObj = object;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            bundle.putString("event",graphObj);
            PhaseIndividualGraphFragment phaseIndividualGraphFragment = new PhaseIndividualGraphFragment();
            switch (position){
                case 0:
                    bundle.putString("title","Total");
                    bundle.putString("index","energyT");
                    phaseIndividualGraphFragment.setArguments(bundle);
                    return phaseIndividualGraphFragment;
                case 1:
                    bundle.putString("title","Phase 1");
                    bundle.putString("index","energy1");
                    phaseIndividualGraphFragment.setArguments(bundle);
                    return phaseIndividualGraphFragment;
                case 2:
                    bundle.putString("title","Phase 2");
                    bundle.putString("index","energy2");
                    phaseIndividualGraphFragment.setArguments(bundle);
                    return phaseIndividualGraphFragment;
                case 3:
                    bundle.putString("title","Phase 3");
                    bundle.putString("index","energy3");
                    phaseIndividualGraphFragment.setArguments(bundle);
                    return phaseIndividualGraphFragment;
                // getCount returns 4, so positions run from 0 to 3; this branch just repeats page
                // 0.
                default:
                    bundle.putString("title","Total");
                    bundle.putString("index","energyT");
                    phaseIndividualGraphFragment.setArguments(bundle);
                    return phaseIndividualGraphFragment;
            }
        }

        @Override
        public int getCount() {
            return 4;
        }
    }
    /*Show phases graph*/
    private void ShowPhasesGraph(String reqURL) {
        if (session != null) {
            // Errors come back as fixed strings. "session expire" sends the user to login, a
            // connection error is ignored, and any other error shows a toast.
            VolleyRequest.reqJsonArrayWithAuth(reqURL, session.getUserAuthToken(), new VolleyRequest.ServerStringCallback() {
                @Override
                public void onSuccess(String result, Boolean error) {
                    if (error) {
                        switch (result) {
                            case "session expire":
                                startLoginActivity();
                                break;
                            case "Please check your connection":
                                break;
                            default:
                                Toast.makeText(mContext, "Graph loading fail", Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } else {
                        try {
                            JSONArray graphObj = new JSONArray(result);

                            // An empty array leaves the pager without an adapter, and a toast is
                            // shown instead.
                            if(graphObj.length() > 0){
                                PhasesPagerAdapter adapter = new PhasesPagerAdapter(getChildFragmentManager(), graphObj.toString());
                                phasesPager.setAdapter(adapter);
                                // Passing true makes the dot tabs refresh when the pager's adapter
                                // changes.
                                tabLayout.setupWithViewPager(phasesPager, true);

                            }else {
                                Toast.makeText(mContext, "Graph loading fail", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }
    /*Show the power values on created time*/
    private void setPowerValues(@NotNull String event){

        // "Null" is the value ShowPowerEvent passes on its error paths. It means the last event
        // cached in Session for this device is used instead.
        if(event.equals("Null")){
            event = session.getDeviceEvent(DeviceID);
        }

        PhasesEvent = new ArrayList<>();

        try {
            JSONObject jsonSensorObj = new JSONObject(event);
            JSONObject jsonObject = jsonSensorObj.getJSONObject("value");

            Double current1 = jsonObject.getDouble("current1");
            Double current2 = jsonObject.getDouble("current2");
            Double current3 = jsonObject.getDouble("current3");
            // The Total row adds up the three currents and, below, the three powers; for example,
            // currents of 1.5, 2.0 and 0.5 give 4.0. Its voltage is taken from voltage1 and is not
            // summed.
            Double currentT = (current1+current2+current3);
            Double voltage1 = jsonObject.getDouble("voltage1");
            Double voltage2 = jsonObject.getDouble("voltage2");
            Double voltage3 = jsonObject.getDouble("voltage3");
            Double totalP1 = jsonObject.getDouble("power1");
            Double totalP2 = jsonObject.getDouble("power2");
            Double totalP3 = jsonObject.getDouble("power3");
            Double totalPr = (totalP1 + totalP2 + totalP3);

            PhasesEvent.add(new PowerEventsModel(currentT,voltage1,totalPr));
            PhasesEvent.add(new PowerEventsModel(current1,voltage1,totalP1));
            PhasesEvent.add(new PowerEventsModel(current2,voltage2,totalP2));
            PhasesEvent.add(new PowerEventsModel(current3,voltage3,totalP3));

            // A new adapter is needed because PhasesEvent now points to a new list, while the
            // earlier adapter was given the old one.
            PhasesTitleGridAdapter phasesTitleGridAdapter = new PhasesTitleGridAdapter(mContext, phases, flipValue, PhasesEvent);

            phasesGridView.setAdapter(phasesTitleGridAdapter);

            String created = jsonSensorObj.get("created").toString();

            // created is read as a compact year, month, day, hour, minute and second string and
            // rewritten below with a month name, day, year and 12-hour time.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
            Date date = null;
            try {
                date = dateFormat.parse(created);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.ENGLISH);
            String formatted = formatter.format(date);

            textViewDate.setText(String.format("Since: \t%s", formatted));

        } catch (JSONException e) {
            // If any value key is missing or not numeric, the adds are skipped. PhasesEvent is
            // then left empty and the grid keeps its previous adapter.
            e.printStackTrace();
        }

    }
    /**
     * Subscribes to the events topic with a wildcard in the device position. The callback is
     * attached only when MqttRequest reports "connected".
     */
    private void PowerMqttClient(){
        String responseConn = MqttRequest.connectToServer(powerMqttClient,mqttConnectOptions,"iot-2/type/Server/id/+/evt/Events/fmt/json");
        if (responseConn.equals("connected")){
            powerMqttClient.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {

                }

                @Override
                public void messageArrived(String topic, @NonNull MqttMessage message) throws Exception {
                    JSONObject jsonObject = new JSONObject(message.toString());
                    String ID = jsonObject.getString("deviceId");
                    // Messages from other devices on the wildcard topic are dropped. A match
                    // updates the view and caches the raw message in Session, so a later "Null"
                    // fallback uses this newest value.
                    if ((Variables.getPowerDeviceId()).equals(ID)){
                        setPowerValues(message.toString());
                        session.setDeviceEvent(DeviceID,message.toString());
                    }

                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {

                }
            });
        }
    }
    /*Show events from web service*/
    private void ShowPowerEvent(String reqURl){
        Log.d("PAY_LOAD",""+reqURl);
        /*Show events */
        if (session != null){
            // A session expiry goes to login. A connection error, or any other error after its
            // toast, falls back to the cached event through the "Null" value.
            VolleyRequest.reqJsonArrayWithAuth(reqURl, session.getUserAuthToken(), new VolleyRequest.ServerStringCallback() {
                @Override
                public void onSuccess(String result, Boolean error) {
                    if(error){
                        switch (result){
                            case "session expire":
                                startLoginActivity();
                                break;
                            case "Please check your connection":
                                setPowerValues("Null");
                                break;
                            default:
                                Toast.makeText(mContext, "Event loading fail", Toast.LENGTH_SHORT).show();
                                setPowerValues("Null");
                                break;
                        }

                    }else {
                        JSONArray eventObj;
                        try {
                            eventObj = new JSONArray(result);
                            // Only the first element is used, which is the newest given the URL's
                            // sort. An empty array makes getJSONObject throw, which is caught, so
                            // nothing is shown and nothing is cached.
                            setPowerValues(eventObj.getJSONObject(0).toString());
                            session.setDeviceEvent(DeviceID,eventObj.getJSONObject(0).toString());

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }
    /**
     * Logs the session out, closes the host activity and opens LoginActivity. With no activity
     * attached, only the toast and the logout happen.
     */
    private void startLoginActivity() {
        Toast.makeText(mContext, "session expire", Toast.LENGTH_SHORT).show();
        session.logout();
        if (getActivity() != null) {
            getActivity().finish();
            startActivity(new Intent(mContext, LoginActivity.class));
        }
    }
}
