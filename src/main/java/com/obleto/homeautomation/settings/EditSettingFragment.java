/*
 * Shows an editable list of one device group (smart home, power or water), chosen by the "key"
 * argument, and sends the user's changes to the backend. onCreateView reads the saved Organization
 * from the Session and builds an EditSettingsListAdapter for the chosen list. For power and water
 * it also registers a callback that routes edits to the request methods. Alerts are added with a
 * POST and removed with a DELETE. A power reset is sent as a PUT; once the response echoes the
 * same device id, the organization is fetched again, saved, and the rooms screen is shown.
 */
package com.obleto.homeautomation.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obleto.homeautomation.LoginActivity;
import com.obleto.homeautomation.R;
import com.obleto.homeautomation.model.Alert;
import com.obleto.homeautomation.model.Device;
import com.obleto.homeautomation.model.Organization;
import com.obleto.homeautomation.smartHome.rooms.ShowRoomsFragment;
import com.obleto.homeautomation.supportClasses.AppSingleton;
import com.obleto.homeautomation.supportClasses.FragmentControllingClass;
import com.obleto.homeautomation.supportClasses.OrganizationImplementation;
import com.obleto.homeautomation.supportClasses.Session;
import com.obleto.homeautomation.supportClasses.VolleyRequest;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class EditSettingFragment extends Fragment {


    /**
     * The list that receives the adapter built in onCreateView.
     */
    ListView settingsListView;
    /**
     * Each request method reassigns this before showing its dialog, and the callbacks dismiss
     * whatever dialog the field holds when they run.
     */
    ProgressDialog progressDialog;
    /**
     * Created in onCreateView and used later for the bearer token, for saving the refreshed
     * organization and for logout; it is set only when the fragment has arguments.
     */
    Session session;
    EditSettingsListAdapter adapter;
    /**
     * Set only when arguments exist; used for the toasts, the dialogs and the login intent.
     */
    Context mContext;

    /**
     * Public no-argument constructor, which Android uses when it re-creates the fragment.
     */
    public EditSettingFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_edit_setting, container, false);
        settingsListView = view.findViewById(R.id.SettingsListView);

        // Without arguments nothing is loaded, and the list gets no adapter from this method.
        if (getArguments() != null) {
            mContext = getContext();
            String fragmentID = getArguments().getString("key");
            session = new Session(mContext);
            // The stored organization holds the three device lists that the key chooses between.
            Organization organization = OrganizationImplementation.getOrganization(session);
            FragmentManager fragmentManager = getFragmentManager();
            // A key that matches no case leaves adapter unassigned here, so the list gets whatever
            // the field already holds.
            switch (fragmentID) {
                case "SmartHome":
                    // No edit callback is registered for smart-home devices, so only the adapter
                    // itself handles them.
                    adapter = new EditSettingsListAdapter(mContext, organization.getSmartHomeDevices(), fragmentManager);
                    break;
                case "Power":
                    adapter = new EditSettingsListAdapter(mContext, organization.getPowerDevices(), fragmentManager);
                    // The adapter reports the chosen device and its metaData string, which must be
                    // a decimal integer because parseInt throws otherwise. For example, metaData
                    // "3" sends {"metadata":{"reset":3}} for that device.
                    adapter.onPowerSetting(new EditSettingsListAdapter.settingPower() {
                        @Override
                        public void onPowerSetting(Device device, String metaData) {
                            Log.d("PAY_LOAD", metaData + "  _  " + device.getDeviceId());
                            updatePowerDevice(device, Integer.parseInt(metaData));
                        }
                    });
                    break;

                case "Water":
                    adapter = new EditSettingsListAdapter(mContext, organization.getWaterDevices(), fragmentManager);
                    //listener for Add/Delete Level of alert
                    adapter.settingListener(new EditSettingsListAdapter.settingListener() {
                        @Override
                        public void onAlertListener(Alert alert, String Criteria) {
                            // Criteria "Add" posts the alert and "Del" deletes it; any other value
                            // is ignored without a message.
                            switch (Criteria) {
                                case "Add":
                                    AddAlertToServer(alert);
                                    break;
                                case "Del":
                                    DeleteAlertToServer(alert);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
            // Reached for every key, including one that matches no case.
            settingsListView.setAdapter(adapter);
        }
        return view;
    }

    //Add Alert
    private void AddAlertToServer(@NotNull Alert alert) {
        // Shows a progress dialog, then POSTs the alert as JSON, for example
        // {"criteria":"x","value":5,"deviceId":"d1"}. Both callbacks dismiss the dialog before
        // showing their toast.
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage("Please wait ....");
        progressDialog.show();
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("criteria", alert.getCriteria());
            jsonRequest.put("value", alert.getEventValue());
            jsonRequest.put("deviceId", alert.getDevice().getDeviceId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = "https://backend.example/api/v1/organizations/rooms/devices/alerts";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonRequest, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(@NonNull JSONObject response) {
                progressDialog.dismiss();
                Toast.makeText(mContext, "Alert Added", Toast.LENGTH_SHORT).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(@NonNull VolleyError error) {
                progressDialog.dismiss();
                // A networkResponse means the server answered with an error status. Its body is
                // expected to be JSON with a "message" field; if it is not, only a stack trace is
                // printed. No response at all is reported as a connection problem.
                if (error.networkResponse != null) {
                    // new String(bytes) decodes the error body with the platform default charset.
                    String body = new String(error.networkResponse.data);
                    try {
                        String message = new JSONObject(body).getString("message");
                        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(mContext, "Please check your connection", Toast.LENGTH_LONG).show();
                }
            }
        }) {
            @NonNull
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + session.getUserAuthToken());
                return params;
            }
        };
        // Queued through AppSingleton; the method returns at once, and the result arrives later in
        // the listeners.
        AppSingleton.getInstance().addToRequestQueue(request);
    }

    //Delete Alert
    private void DeleteAlertToServer(Alert alert) {
        // Sends a DELETE that names the alert in the query; for example, device "d1" with criteria
        // "x" gives ...alerts?deviceId=d1&criteria=x. The callbacks match AddAlertToServer, except
        // that errors are also logged.
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage("Please wait ....");
        progressDialog.show();
        // Volley sends no body with DELETE, so the alert is named in the query.
        String url = "https://backend.example/api/v1/organizations/rooms/devices/alerts?deviceId="
                + alert.getDevice().getDeviceId() + "&criteria=" + alert.getCriteria();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.DELETE, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(@NonNull JSONObject response) {
                progressDialog.dismiss();
                Toast.makeText(mContext, "Alert Deleted", Toast.LENGTH_SHORT).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(@NonNull VolleyError error) {
                progressDialog.dismiss();
                Log.d("SettingsID", "" + error);
                if (error.networkResponse != null) {
                    String body = new String(error.networkResponse.data);
                    try {
                        String message = new JSONObject(body).getString("message");
                        Log.d("SettingsID", "" + message);
                        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(mContext, "Please check your connection", Toast.LENGTH_LONG).show();
                }
            }
        }) {
            @NonNull
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + session.getUserAuthToken());
                return params;
            }
        };
        AppSingleton.getInstance().addToRequestQueue(request);
    }

    //Edit power Device
    private void updatePowerDevice(@NotNull final Device device, int resetValue) {
        // PUTs to the device's own URL a body that nests the reset value under metadata; for
        // example, resetValue 3 gives {"metadata":{"reset":3}}. Success takes two steps: the
        // response "_id" must equal this device's id, and then the organization is fetched again
        // and saved before the rooms screen is shown. The dialog stays up until the second call
        // answers or any step fails.
        String url = "https://backend.example/api/v1/organizations/rooms/devices/"
                + device.getDeviceId();
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage("Please wait ...");
        progressDialog.show();
        // Read now and captured by the nested callbacks, which run later and need a final
        // reference.
        final FragmentManager fragmentManager = getFragmentManager();
        final JSONObject jsonRequest = new JSONObject();
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("reset", resetValue);
            jsonRequest.put("metadata", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body or an error text comes back through this one callback, told apart by isError.
        VolleyRequest.reqJsonObjectWithAuth(Request.Method.PUT, url, jsonRequest, session.getUserAuthToken(), new VolleyRequest.ServerStringCallback() {
            @Override
            public void onSuccess(@NonNull String result, @NonNull Boolean isError) {
                Log.d("PAY_LOAD", "" + result);

                // In these callbacks, isError true carries a plain message such as "session
                // expire", and false carries the JSON response.
                if (isError) {
                    progressDialog.dismiss();
                    // "session expire" sends the user to the login screen; any other error text is
                    // shown as a toast.
                    switch (result) {
                        case "session expire":
                            startLoginActivity();
                            break;
                        default:
                            Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
                            break;
                    }
                } else {
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(result);
                        String deviceId = jsonObject.getString("_id");
                        // An "_id" that belongs to another device counts as failure: the dialog
                        // closes with no message.
                        if (deviceId.equals(device.getDeviceId())) {
                            Toast.makeText(mContext, "Devices updated successfully", Toast.LENGTH_SHORT).show();
                            // Fetches the organization again so the session copy is replaced with
                            // the server's copy taken after the update.
                            VolleyRequest.reqJsonObjectWithAuth(Request.Method.GET, "https://backend.example/api/v1/organizations/me", null, session.getUserAuthToken(), new VolleyRequest.ServerStringCallback() {
                                @Override
                                public void onSuccess(@NonNull String result, @NonNull Boolean isError) {
                                    Log.d("PAY_LOAD", "" + result);
                                    progressDialog.dismiss();
                                    if (isError) {
                                        switch (result) {
                                            case "session expire":
                                                startLoginActivity();
                                                break;
                                            default:
                                                Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
                                                break;
                                        }
                                    } else {
                                        // The refreshed organization is stored before the rooms
                                        // screen is created, so that screen can read the updated
                                        // devices.
                                        OrganizationImplementation.saveOrgValues(session, result);
                                        ShowRoomsFragment fragment = new ShowRoomsFragment();
                                        FragmentControllingClass.startFragment(fragment, fragmentManager, R.id.FragmentHomeFrame, null, "editSetting", true);
                                    }
                                }
                            });
                        } else
                            progressDialog.dismiss();
                    } catch (JSONException e) {
                        // A missing "_id" or a body that is not JSON ends here and closes the
                        // dialog without a message.
                        e.printStackTrace();
                        progressDialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Clears the session, then closes the host activity and opens LoginActivity, provided the
     * fragment is still attached; when it is detached, only the logout happens.
     */
    private void startLoginActivity() {
        Toast.makeText(mContext, "session expire", Toast.LENGTH_SHORT).show();
        // Logout runs before the activity check, so the stored session is cleared even when no
        // screen can be changed.
        session.logout();
        if (getActivity() != null) {
            getActivity().finish();
            startActivity(new Intent(mContext, LoginActivity.class));
        }
    }
}
