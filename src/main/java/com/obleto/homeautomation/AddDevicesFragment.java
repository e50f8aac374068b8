/*
 * Parses the scanned hub code into the hub network's name and password, shows the home network
 * name held in Variables, and collects the home network password. On a click with valid input, the
 * three values go into Variables. ConnectToHub then joins the hub's network on a background
 * thread, reading the hub values back from Variables. If the join succeeds and the fragment is
 * still attached, the hub's configuration fragment replaces this one in the home frame; otherwise
 * a toast reports the failure. hubSsid is set only while the view is created, so onClick depends
 * on onCreateView having run first.
 */
package com.obleto.homeautomation;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obleto.homeautomation.supportClasses.FragmentControllingClass;
import com.obleto.homeautomation.supportClasses.Variables;
import com.obleto.homeautomation.supportClasses.WifiConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the hub's QR code (its Wi-Fi name and password), asks for the home Wi-Fi password, joins
 * the hub's network and then opens the hub's configuration page.
 */
public class AddDevicesFragment extends Fragment implements View.OnClickListener {

    private EditText editTextWifiPassword;
    private Button buttonConnect;
    private ProgressBar progressBar;
    @Nullable
    private Context mContext;
    @Nullable
    private String hubSsid, hubPassword;

    public AddDevicesFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_add_devices, container, false);
        // onClick uses this context for toasts and to reach the application context, so it is only
        // usable once the view has been created.
        mContext = getContext();

        TextView textViewWifiSsid = view.findViewById(R.id.textViewWifiSsid_AD);
        editTextWifiPassword = view.findViewById(R.id.editTextWifiPassword_AD);
        buttonConnect = view.findViewById(R.id.buttonConnect_AD);
        progressBar = view.findViewById(R.id.progressBar_AD);
        progressBar.setVisibility(View.GONE);

        // Appending "" makes a null name show as the text "null" rather than passing null to
        // setText.
        textViewWifiSsid.setText(Variables.getInitial_Wifi_SSID() + "");

        // the hub's QR code holds {"ssid":…,"password":…} of the hub's own Wi-Fi
        String barCodeResult = getArguments() != null ? getArguments().getString("barCodeResult", "") : "";
        // A missing argument yields "", which JSONObject rejects, so that case lands in the catch
        // just like a code that is not JSON, such as a web link.
        try {
            JSONObject hubWifi = new JSONObject(barCodeResult);
            hubSsid = hubWifi.getString("ssid");
            hubPassword = hubWifi.getString("password");
        } catch (JSONException e) {
            // getString throws when either key is missing, so a code holding only "ssid" also ends
            // here; clearing hubSsid lets onClick detect every bad code with one null check.
            hubSsid = null;
            hubPassword = null;
            Toast.makeText(mContext, "Invalid QR code", Toast.LENGTH_SHORT).show();
        }

        buttonConnect.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(@NonNull View view) {
        if (view.getId() == R.id.buttonConnect_AD) {
            String wifiPassword = editTextWifiPassword.getText().toString();
            // The bad-code check runs before the empty-password check, so a bad code can never
            // start a connection attempt.
            if (hubSsid == null) {
                Toast.makeText(mContext, "Invalid QR code", Toast.LENGTH_SHORT).show();
            } else if (wifiPassword.isEmpty()) {
                Toast.makeText(mContext, "Please enter the Wi-Fi password", Toast.LENGTH_SHORT).show();
            } else {
                // ConnectToHub reads the hub values back from Variables, so they must be stored
                // before execute; the home password is kept there for the hub's page to ask for
                // later.
                Variables.setHUB_Wifi_SSID(hubSsid);
                Variables.setHUB_Wifi_Password(hubPassword);
                Variables.setInitial_Wifi_Password(wifiPassword);
                // Passes the application context, which outlives this fragment, to the Wi-Fi join.
                new ConnectToHub(mContext.getApplicationContext()).execute();
            }
        }
    }

    private class ConnectToHub extends AsyncTask<Void, Void, Boolean> {

        private final Context appContext;

        ConnectToHub(Context appContext) {
            this.appContext = appContext;
        }

        @Override
        protected void onPreExecute() {
            // The button stays disabled while the attempt runs, so a second click cannot start a
            // parallel join.
            buttonConnect.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the main thread, and the Boolean from connectToWifi is handed to
            // onPostExecute.
            WifiConnection mWifiConnection = new WifiConnection();
            return mWifiConnection.connectToWifi(appContext, Variables.getHUB_Wifi_SSID(), Variables.getHUB_Wifi_Password());
        }

        @Override
        protected void onPostExecute(Boolean connected) {
            buttonConnect.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            // The controls are restored first; the result is then dropped if the fragment was
            // detached meanwhile, because it would have no fragment manager to switch screens
            // with.
            if (!isAdded()) {
                return;
            }
            if (connected) {
                FragmentControllingClass.startFragment(new EspWebViewFragment(), getFragmentManager(),
                        R.id.FragmentHomeFrame, null, "espFrag", false);
            } else {
                Toast.makeText(appContext, "Unable to connect to the hub", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
