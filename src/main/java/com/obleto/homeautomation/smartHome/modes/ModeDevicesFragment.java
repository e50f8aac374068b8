package com.obleto.homeautomation.smartHome.modes;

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
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.obleto.homeautomation.LoginActivity;
import com.obleto.homeautomation.R;
import com.obleto.homeautomation.model.Device;
import com.obleto.homeautomation.model.Mode;
import com.obleto.homeautomation.model.ModeSetting;
import com.obleto.homeautomation.supportClasses.AppSingleton;
import com.obleto.homeautomation.supportClasses.OrganizationImplementation;
import com.obleto.homeautomation.supportClasses.Session;
import com.obleto.homeautomation.supportClasses.VolleyRequest;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the devices of the organization and marks
 * the ones that are already part of the selected mode.
 *
 */
public class ModeDevicesFragment extends Fragment {

    /**
     * Settings of the mode being edited, the modes grid's own list. Refilled from the server
     * response after a device is added, so the grid hands the saved settings on next time.
     */
    private ArrayList<ModeSetting> modeDeviceSetting = new ArrayList<>();

    @Nullable
    private Session session;

    @Nullable
    private String modeId;

    @NotNull
    private Context mContext = AppSingleton.getContext();
    private ListView modesDevicesList;

    public ModeDevicesFragment() {
        // Required empty public constructor
    }

//    Creating Adapter to display devices
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_mode_devices, container, false);
        mContext = AppSingleton.getContext();

        if (mContext != null) {

            if (getArguments() != null) {
                // A session exists only when arguments were given. Without one,
                // setModesDevicesList draws nothing.
                session = new Session(mContext);
            }
        }

        modeId = getArguments().getString("modeId");
        // The keys "modeId" and "modeSettings" must match those ModesFragment puts in the bundle.
        modeDeviceSetting = (ArrayList<ModeSetting>) getArguments().getSerializable("modeSettings");

        modesDevicesList = view.findViewById(R.id.ModesDevicesListView);
        setModesDevicesList();

        return view;
    }
    private void setModesDevicesList(){

        // current organization values
        if (session != null) {

            final ArrayList<Device> modeDevicesArray = OrganizationImplementation
                    .getOrganization(session).getSmartHomeDevices();

            // for loop if there are already devices in mode
            for (int count=0; count<modeDeviceSetting.size(); count++){

                // Marks every device already in the mode, so its row starts highlighted with
                // Delete enabled.
                refreshModeSetting(modeDeviceSetting.get(count).getDeviceSetting().getDeviceId(), modeDevicesArray, true);
            }

            final ModesDevicesListAdapter adapter = new ModesDevicesListAdapter(getContext(), modeDevicesArray);
            adapter.setCustomButtonListener(new ModesDevicesListAdapter.customAddListener() {
                @Override
                public void onButtonClickListener(Device myDevice) {

                    // The row is marked at once; updateAddView sends the setting to the server and
                    // rebuilds the list from its answer.
                    refreshModeSetting(myDevice.getDeviceId(), modeDevicesArray, true);
                    updateAddView(myDevice);

                    // Setting the same adapter again makes the list rebuild every row, so the
                    // button states follow the changed flag.
                    modesDevicesList.setAdapter(adapter);
                }
            });

            adapter.setCustomDelButtonListener(new ModesDevicesListAdapter.customDeleteListener() {
                @Override
                public void onButtonClickListener(String deviceId, Device myDevice) {

                    refreshModeSetting(myDevice.getDeviceId(), modeDevicesArray, false);
                    updateDeleteView(deviceId);

                    modesDevicesList.setAdapter(adapter);

                }
            });

            modesDevicesList.setAdapter(adapter);
        }
    }

    /**
     * Only the first device with a matching id is changed. An id not in the list leaves every
     * device as it was.
     */
    private void refreshModeSetting(String deviceSettingId, ArrayList<Device> modeDevicesArray, boolean add) {

        for (int count=0; count<modeDevicesArray.size(); count++){

            if (deviceSettingId.equals(modeDevicesArray.get(count).getDeviceId())){

                if(add) {
                    modeDevicesArray.get(count).setDeviceAdded(true);
                } else {
                    modeDevicesArray.get(count).setDeviceAdded(false);
                }
                break;

            }

        }

    }

    /**
     * Returns the first setting whose device id matches, or null when none does.
     */
    private ModeSetting getDeviceSetting(String deviceID, ArrayList<ModeSetting> deviceSettingArrayList){

        ModeSetting findDeviceSetting = null;

        for (int count=0; count<deviceSettingArrayList.size(); count++){

            if (deviceID.equals(deviceSettingArrayList.get(count).getDeviceSetting().getDeviceId())){

                findDeviceSetting = deviceSettingArrayList.get(count);
                break;

            }
        }
        return findDeviceSetting;
    }

    private void updateDeleteView(String deviceId){

        ModeSetting newDeviceSetting = getDeviceSetting(deviceId, modeDeviceSetting);

        Toast.makeText(mContext, newDeviceSetting.getSettingId(), Toast.LENGTH_SHORT).show();
    }

//    Add a new device object to organization and save to session
    private void updateAddView(Device myDevice) {

        // Send the device setting of this mode to the server
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("modeId", modeId);
            jsonObject.put("deviceId", myDevice.getDeviceId());
            jsonObject.put("hubId", myDevice.getHubId());
            jsonObject.put("value", myDevice.getDeviceEvent());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("Room_Response_Offline", "https://api.example/api/v1/organizations/modes/settings");

        if (session != null) {

            VolleyRequest.reqJsonObjectWithAuth(Request.Method.POST, "https://api.example/api/v1/organizations/modes/settings",
                    jsonObject, session.getUserAuthToken(), new VolleyRequest.ServerStringCallback() {
                        @Override
                        public void onSuccess(String server_response, @NonNull Boolean isError) {

                            // isError is not consulted here. The body is matched against the
                            // two marker strings, and anything else is taken as organization JSON.
                            switch (server_response) {
                                case "Unable to connect":

                                    Toast.makeText(mContext, "Please check your connection", Toast.LENGTH_SHORT).show();
                                    break;
                                case "session expire":

                                    startLoginActivity();
                                    break;
                                default:

                                    Toast.makeText(mContext, "Device Added", Toast.LENGTH_SHORT).show();

                                    // update organization
                                    OrganizationImplementation.saveOrgValues(session, server_response);
                                    ArrayList<Mode> myUpdatedModes = OrganizationImplementation.getOrganization(session)
                                            .getModeArrayList();

                                    // If no mode carries this id, the previous settings are kept.
                                    for (int count = 0; count< myUpdatedModes.size(); count++){

                                        if (myUpdatedModes.get(count).getModeId().equals(modeId)){

                                            modeDeviceSetting.clear();
                                            modeDeviceSetting.addAll(myUpdatedModes.get(count).getSettings());
                                            break;
                                        }
                                    }

                                    // Rebuilds the adapter from the stored organization, so the
                                    // highlighting follows the saved settings.
                                    setModesDevicesList();
                                    break;
                            }

                        }
                    }
            );
        }
    }

    /**
     * Method freeing a logged in user of his session
     * and taking him to the Login Activity to re-authenticate.
     * This is only valid if user credentials are invalid due to response
     * from API.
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
