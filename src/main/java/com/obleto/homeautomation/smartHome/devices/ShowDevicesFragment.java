/*
 * Lists the devices of the current room in a grid, marks each tile with its last known event, and
 * opens a control screen or sends a command when a tile is tapped. onCreateView shows the device
 * list it was given in its arguments, then fetches each device's last event over HTTP and redraws
 * the grid. Light, door and fan tiles use a shared MQTT client that onResume prepares:
 * loadHubDevices installs a callback that keeps the tiles in step with hub messages, and publish
 * sends a toggle command. AC, curtain, TV, power, water and plug tiles replace this fragment with
 * their own screen. Pull-to-refresh reloads the organization and swaps in a fresh copy of this
 * fragment.
 */
package com.obleto.homeautomation.smartHome.devices;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.android.volley.Request;

import com.obleto.homeautomation.LoginActivity;
import com.obleto.homeautomation.R;
import com.obleto.homeautomation.ZeroDevicesFragment;
import com.obleto.homeautomation.model.Device;
import com.obleto.homeautomation.mqttController.MqttRequest;
import com.obleto.homeautomation.smartPlug.SmartPlugFragment;
import com.obleto.homeautomation.smartPower.ControlEventAndGraphFragment;
import com.obleto.homeautomation.smartWater.WaterSwipeControlFragment;
import com.obleto.homeautomation.supportClasses.AppSingleton;
import com.obleto.homeautomation.supportClasses.FragmentControllingClass;
import com.obleto.homeautomation.supportClasses.OrganizationImplementation;
import com.obleto.homeautomation.supportClasses.Session;
import com.obleto.homeautomation.supportClasses.Variables;
import com.obleto.homeautomation.supportClasses.VolleyRequest;

import java.util.ArrayList;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowDevicesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {


    /**
     * Application-wide context from AppSingleton. It is used for toasts, the session and the MQTT
     * client, so those calls work even while the fragment is not attached to an activity.
     */
    @Nullable
    private Context mContext;

    private Menu nav_Menu;
    private GridView gridView;
    private SwipeRefreshLayout swipeToRefreshDevices;

    private FragmentManager fragmentManager;

    /**
     * Devices drawn in the grid, in tile order. Grid positions index straight into this list.
     * setDeviceLastEvent updates its entries in place, and the grid is then redrawn from them.
     */
    @NonNull
    private ArrayList<Device> devices = new ArrayList<>();

    /**
     * Shared MQTT client, fetched again on every onResume. onResume runs after onCreateView and
     * before any tile can be tapped, so the client is set by the time publish or loadHubDevices
     * use it.
     */
    private MqttAndroidClient client;
    private MqttConnectOptions mqttConnectOptions;

    /**
     * Created in onCreateView. It supplies the auth token for HTTP calls and the user name stamped
     * on MQTT commands.
     */
    @Nullable
    private Session session;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_show_devices, container, false);
        mContext = AppSingleton.getContext();
        session = new Session(mContext);

        if (getActivity() != null) {
            fragmentManager = getActivity().getSupportFragmentManager();
            NavigationView navigationView = getActivity().findViewById(R.id.nav_view);
            nav_Menu = navigationView.getMenu();

            gridView = mainView.findViewById(R.id.showDevicesList);

            if (getArguments() != null) {
                // A list passed in the arguments replaces the empty default. loadDeviceOnline uses
                // this path when it rebuilds the fragment after a refresh.
                devices = (ArrayList<Device>) getArguments().getSerializable("devices");
            }

            swipeToRefreshDevices = mainView.findViewById(R.id.swipeToRefreshDevices);

            // The grid is shown once from the passed list and drawn again after getLastEvent
            // returns. Until then every tile shows whatever event its Device object already
            // carried.
            ShowDevicesFirstTime();


            getLastEvent();


            // Chooses a handler from the tapped device's type. Any type matched neither by the
            // Power prefix nor by a case in the switch does nothing.
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    String HubID = "";
                    Bundle bundle = new Bundle();
                    Device thisDevice = devices.get(position);
                    String deviceType = devices.get(position).getDeviceType();
                    int lastEvent = devices.get(position).getDeviceEvent();

                    // Power, WaterTank and SmartPlug devices get no hub id, so HubID stays empty
                    // for them. Every other type puts its hub id into the bundle under "hubId".
                    if (!deviceType.startsWith("Power") && !deviceType.equals("WaterTank") && !deviceType.equals("SmartPlug")) {
                        HubID = devices.get(position).getHubId();
                        bundle.putString("hubId", HubID);
                    }

                    String deviceId = devices.get(position).getDeviceId();
                    String deviceName = devices.get(position).getDeviceName();

                    bundle.putString("id", deviceId);
                    bundle.putString("devName", deviceName);

                    // Matched by prefix, so any type beginning with "Power" opens the power
                    // screen. For example, "PowerMeter" goes to smartPowerConfig.
                    if (deviceType.startsWith("Power")) {
                        smartPowerConfig(bundle);
                    } else {
                        switch (deviceType) {
                            case "Light":
                                // The hub message callback is installed, and a connection started
                                // if needed, before the command is published. Incoming state
                                // changes then update the tile that was just toggled.
                                loadHubDevices();
                                LightConfig(HubID, deviceId, deviceName, lastEvent);
                                break;
                            case "Door":
                                loadHubDevices();
                                DoorConfig(HubID, deviceId, deviceName);
                                break;
                            case "Fan":
                                loadHubDevices();
                                FanConfig(HubID, deviceId, deviceName, lastEvent);
                                break;
                            case "Ac":
                                AcConfig(bundle, deviceId);
                                break;
                            case "Curtain":
                                CurtainConfig(bundle, deviceId);
                                break;
                            case "Tv":
                                TvConfig(bundle, deviceId);
                                break;
                            case "Camera":
                                CameraConfig(bundle);
                                break;
                            case "WaterTank":
                                smartWaterConfig(thisDevice);
                                break;
                            case "Plug":
                                smartPlugConfig(bundle);
                                break;

                        }
                    }
                }
            });
            swipeToRefreshDevices.setOnRefreshListener(this);
        }

        return mainView;
    }

    /**
     * With no devices, this fragment is swapped for ZeroDevicesFragment, which shows a prompt to
     * add one. The context menu is not registered here; that happens in ShowDevices.
     */
    private void ShowDevicesFirstTime() {
        if (devices.size() != 0) {
            DevicesGridAdapter adapter = new DevicesGridAdapter(getContext(), devices);
            gridView.setAdapter(adapter);

        } else {
            Fragment noDevicesFragment = new ZeroDevicesFragment();
            Bundle bd = new Bundle();
            bd.putString("notification", "Please add new device from menu");

            noDevicesFragment.setArguments(bd);
            FragmentControllingClass.startFragment(noDevicesFragment, fragmentManager, R.id.FragmentHomeFrame, bd, "blankFragment", false);
        }
    }

    /**
     * The parameter is only checked for size, while the adapter is always built from the field.
     * The grid is rebuilt with a new adapter on each call, and long-press menus are enabled from
     * this point.
     */
    private void ShowDevices(@NonNull ArrayList<Device> devices) {
        if (devices.size() != 0) {
            DevicesGridAdapter adapter = new DevicesGridAdapter(getContext(), this.devices);
            gridView.setAdapter(adapter);
            registerForContextMenu(gridView);

        } else {
            Toast.makeText(mContext, "You don't have any device,\n\nplease add new device", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu, @NonNull View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds a menu only for the device grid. The header is the pressed device's name, and the
        // item ids are the indexes into the menu_options array, which onContextItemSelected relies
        // on.
        if (v.getId() == R.id.showDevicesList) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            String title = devices.get(info.position).getDeviceName();
            menu.setHeaderTitle(title);
            // Get list of menu list from array.xml
            String[] menu_array = getResources().getStringArray(R.array.menu_options);
            for (int i = 0; i < menu_array.length; i++)
                menu.add(Menu.NONE, i, i, menu_array[i]);
        }
    }

    /************** Getting selected menu item and its position ******************************/
    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int index = info.position;
        Bundle bundle = new Bundle();

        String devName = devices.get(index).getDeviceName();
        String devId = devices.get(index).getDeviceId();
        String devTypeF = devices.get(index).getDeviceType();
        String devDisc = devices.get(index).getDeviceDesc();
        String hubId = devices.get(index).getHubId();
        String roomName = devices.get(index).getRoomName();

        // When metadata exists, it is parsed and re-serialized as JSON before it goes into the
        // Device. If parsing throws, no "device" entry is put into the bundle at all.
        if (devices.get(index).getMetaData() != null) {
            String meta = devices.get(index).getMetaData();

            try {
                JSONObject jsonObject = new JSONObject(meta);
                bundle.putSerializable("device",
                        new Device(devId, devName, hubId, devTypeF, devDisc, roomName, jsonObject.toString()));

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            bundle.putSerializable("device", new Device(devId, devName, hubId, devTypeF, devDisc, roomName, null));
        }

        switch (item.getItemId()) {

            // Item id 0 opens UpdateDeviceFragment as a dialog on the activity's fragment manager.
            // The dialog receives the rebuilt Device copy.
            case 0: //Details
                UpdateDeviceFragment updateDevice = new UpdateDeviceFragment();
                updateDevice.setArguments(bundle);
                if (getActivity() != null) {
                    updateDevice.show(fragmentManager, "UpdateDev");
                }
                break;

            case 1: //Delete
                Toast.makeText(getContext(), "Deleted", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Fetches the last event of every device in the room whose id Variables holds. The response is
     * matched onto this.devices by device id, and the grid is then redrawn.
     */
    private void getLastEvent() {
        String getLastEvent_url = "https://smarthome-api.example/api/v1/organizations/rooms/" + Variables.getRoom_ID() + "/devices/events";

        if (session != null) {
            VolleyRequest.reqJsonArrayWithAuth(getLastEvent_url, session.getUserAuthToken(), new VolleyRequest.ServerStringCallback() {
                @Override
                public void onSuccess(@NonNull String response, @NonNull Boolean isError) {
                    Log.d("isError", response + " : " + isError);
                    if (isError) {
                        // An error reply of "session expire" sends the user to the login screen.
                        // Any other error is only logged, and the grid is left as it is.
                        switch (response) {
                            case "session expire":
                                startLoginActivity();
                                break;
                        }
                    } else {
                        try {
                            Log.d("DeviceEvent", "Main: " + response);
                            JSONArray jsonArray = new JSONArray(response);
                            // Each array element needs "deviceId" and an integer "value". A
                            // malformed element stops the loop, but updates already made are kept
                            // and the grid is still redrawn.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                String deviceId = jsonArray.getJSONObject(i).getString("deviceId");
                                int deviceEvent = jsonArray.getJSONObject(i).getInt("value");
                                setDeviceLastEvent(deviceId, deviceEvent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ShowDevices(devices);
                    }
                }
            });
        }
    }

    private void smartPowerConfig(Bundle bundle) {
        ControlEventAndGraphFragment powerFragment = new ControlEventAndGraphFragment();
        powerFragment.setArguments(bundle);
        startFragment(powerFragment, "Power");
    }

    private void smartPlugConfig(Bundle bundle) {
        SmartPlugFragment smartPlugFragment = new SmartPlugFragment();
        smartPlugFragment.setArguments(bundle);
        startFragment(smartPlugFragment, "SmartPlug");
    }


    @Override
    public void onResume() {
        super.onResume();
        // The broker client and connect options are fetched again on every resume. They are only
        // connected later, when loadHubDevices runs.
        client = MqttRequest.getClientInstance(mContext, "tcp://iot-broker.example:1883", Variables.clientId);
        mqttConnectOptions = MqttRequest.getConnectionInstance("YOUR_MQTT_API_KEY", "YOUR_MQTT_AUTH_TOKEN");

        if (getActivity() != null) {
            getActivity().setTitle("OTTO HOME");
            // The add-device and add-room drawer entries are shown again while this list is on
            // screen.
            nav_Menu.findItem(R.id.addDevices).setVisible(true);
            nav_Menu.findItem(R.id.addRooms).setVisible(true);
        }
    }

    private void smartWaterConfig(Device device) {
        WaterSwipeControlFragment waterClassFragment = new WaterSwipeControlFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("waterDevice", device);
        waterClassFragment.setArguments(bundle);
        startFragment(waterClassFragment, "WaterSwipe");
    }


    /**
     * Replaces the home frame's content and records the change on the back stack under the same
     * tag. Back therefore returns to this device grid.
     */
    private void startFragment(Fragment fragment, String tag) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.FragmentHomeFrame, fragment, tag);
        fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.commit();
    }

    @Override
    public void onRefresh() {
        swipeToRefreshDevices.setRefreshing(true);

        // The reload is posted to the main thread's queue. The spinner is cleared as soon as
        // loadDeviceOnline returns, not when its HTTP reply arrives.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadDeviceOnline();
                swipeToRefreshDevices.setRefreshing(false);
            }
        });
    }


    private void LightConfig(String HubID, String devID, String devName, int lastEvent) {
        publish(HubID, devID, devName, lastEvent);
    }

    private void CameraConfig(@NonNull Bundle bd) {
        bd.putString("", "");
        if (getActivity() != null) {
            PackageManager pm = getActivity().getPackageManager();
            try {

                // A null intent means the app with this package has no launcher entry or is not
                // installed. It is turned into the same exception so that both cases show one
                // toast.
                Intent launchIntent = pm.getLaunchIntentForPackage("vstc.vscam.client");

                if (launchIntent == null) {
                    throw new PackageManager.NameNotFoundException();
                } else {
                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    startActivity(launchIntent);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Toast.makeText(mContext, "Camera app is not installed", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void DoorConfig(String HubID, String devID, String devName) {
        // Always passes 0 as the last event, so publish always sends value 1 for doors.
        publish(HubID, devID, devName, 0);
    }

    private void FanConfig(String HubID, String devID, String devName, int lastEvent) {
        publish(HubID, devID, devName, lastEvent);
    }

    private void AcConfig(@NonNull Bundle bundle, String devID) {
        // getDeviceLastEvent returns the event as text, or "0" for an unknown id, so the parse
        // always gets digits. For example, a stored event of 2 gives "2", then 2.
        int lastEvent = Integer.parseInt(getDeviceLastEvent(devID));
        bundle.putInt("acLastEvent", lastEvent);

        ACFragment acFragment = new ACFragment();
        acFragment.setArguments(bundle);
        startFragment(acFragment, "AC");
    }

    private void TvConfig(@NonNull Bundle bundle, String devID) {
        // The TV screen gets the event as a string under "tvLastEvent", unlike the integer extras
        // used for the AC and the curtain.
        String lastEvent = getDeviceLastEvent(devID);
        bundle.putString("tvLastEvent", lastEvent);
        Log.d("LAST_MESSAGE_TV", lastEvent + "");

        TvFragment tvFragment = new TvFragment();
        tvFragment.setArguments(bundle);
        startFragment(tvFragment, "Tv");
    }

    private void CurtainConfig(@NonNull Bundle bundle, String devID) {
        int lastEvent = Integer.parseInt(getDeviceLastEvent(devID));
        CurtainFragment curtainFragment = new CurtainFragment();

        bundle.putInt("curtainLastEvent", lastEvent);
        curtainFragment.setArguments(bundle);
        startFragment(curtainFragment, "Curtain");
    }

    @NonNull
    private String getDeviceLastEvent(String id) {
        String lastEvent = "0";
        for (int i = 0; i < devices.size(); i++) {
            String devID = devices.get(i).getDeviceId();
            Log.d("LAST_MESSAGE_TV", "get " + id + "   " + devices.get(i).getDeviceEvent());
            if (devID.equals(id)) {
                lastEvent = devices.get(i).getDeviceEvent() + "";
                break;
            }
        }
        return lastEvent;
    }


    /**
     * Updates only the first device whose id matches. Ids not in the list are ignored, so events
     * for other rooms change nothing.
     */
    private void setDeviceLastEvent(String id, int event) {
        for (int i = 0; i < devices.size(); i++) {
            String devID = devices.get(i).getDeviceId();
            if (devID.equals(id)) {
                devices.get(i).setDeviceEvent(event);
                break;
            }
        }
    }

    /**
     * Reloads the user's organization, saves it into the session, and picks out the current room's
     * devices. It then replaces this fragment with a new ShowDevicesFragment built from that list.
     */
    private void loadDeviceOnline() {
        final String loadDevice_url = "https://smarthome-api.example/api/v1/organizations/me";

        if (session != null) {
            VolleyRequest.reqJsonObjectWithAuth(Request.Method.GET, loadDevice_url, null, session.getUserAuthToken(), new VolleyRequest.ServerStringCallback() {
                @Override
                public void onSuccess(@NonNull String response, @NonNull Boolean isError) {
                    if (isError) {
                        switch (response) {
                            case "session expire":
                                startLoginActivity();
                                break;
                        }
                    } else {
                        Fragment showDevicesFragment = new ShowDevicesFragment();
                        Bundle bd = new Bundle();

                        OrganizationImplementation.saveOrgValues(session, response);
                        ArrayList<Device> devicesG = OrganizationImplementation.getRoomDevices(Variables.getRoom_ID(), session);

                        bd.putSerializable("devices", devicesG);
                        showDevicesFragment.setArguments(bd);
                        FragmentControllingClass.startFragment(showDevicesFragment, fragmentManager,
                                R.id.FragmentHomeFrame, bd, "ShowDevices", false);

                    }
                }
            });
        }
    }


    /**
     * Sends a toggle command for one hub device. Nothing is sent unless the client reports itself
     * connected at that moment.
     */
    private void publish(String Hub_ID, @NonNull String devID, String devName, int lastEvent) {
        if (client.isConnected()) {
            // One command topic per hub. For example, hub "H1" gives
            // "iot-2/type/Hub/id/H1/cmd/Events/fmt/json".
            String topic = "iot-2/type/Hub/id/" + Hub_ID + "/cmd/Events/fmt/json";

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("hubId", Hub_ID);
                jsonObject.put("deviceId", devID);
                jsonObject.put("name", devName);

                // send the opposite of the last known state
                switch (lastEvent) {

                    // A last event of 0 sends 1 and a last event of 1 sends 0. Any other value
                    // adds no "value" key to the message.
                    case 0:
                        jsonObject.put("value", 1);
                        break;

                    case 1:
                        jsonObject.put("value", 0);
                        break;
                }

                jsonObject.put("createdBy", session.getUserName());


            } catch (JSONException e) {
                e.printStackTrace();
            }

            // QoS 0 with retained set to false: the broker delivers the command at most once and
            // keeps no copy for later subscribers.
            int qos = 0;
            try {
                Log.d("TESTING_MQTT", "" + jsonObject.toString());
                client.publish(topic, jsonObject.toString().getBytes(), qos, false);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }


    }

    private void loadHubDevices() {
        // The callback is installed whether or not the client is connected yet, so the tiles
        // follow the hub once a connection started here is made.
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, @NonNull MqttMessage message) throws Exception {
                JSONObject jsonObject = new JSONObject(message.toString());
                int deviceEvent = jsonObject.getInt("value");
                String id = jsonObject.getString("deviceId");
                setDeviceLastEvent(id, deviceEvent);
                ShowDevices(devices);
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });

        if (!client.isConnected()) {
            // Subscribes with the single-level wildcard in the hub-id slot, so event messages from
            // every hub reach the callback above. A "disconnected" result only produces a toast.
            String result = MqttRequest.connectToServer(client, mqttConnectOptions, "iot-2/type/Hub/id/+/evt/Events/fmt/json");
            if (result.equals("disconnected")) {
                Toast.makeText(mContext, "Unable To Connect To server", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows a toast, clears the session, closes the hosting activity and starts LoginActivity.
     * When the fragment is detached, only the toast and the logout take place.
     */
    private void startLoginActivity() {

        Toast.makeText(mContext, "session expire", Toast.LENGTH_SHORT).show();
        session.logout();
        if (getActivity() != null) {
            getActivity().finish();
            Intent loginIntent = new Intent(mContext, LoginActivity.class);
            startActivity(loginIntent);
        }
    }
}
