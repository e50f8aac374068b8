/*
 * Collects water-tank settings for a newly set-up device, sends them to the device through a
 * hidden WebView, then moves the phone back to the home Wi-Fi. onCreate wires the two tank
 * checkboxes, which show or hide each tank's dimension inputs, and the proceed button. Pressing
 * proceed makes waterConfig build one URL path from the Wi-Fi credentials, room id, tank fields
 * and session token held in Variables and Session, and load it. When that page finishes loading,
 * webClient starts ConnectToNetwork, which drops the current Wi-Fi link and joins the network
 * stored in Variables in the background. On success it opens HomeScreenActivity with key "login"
 * and closes this screen.
 */
package com.obleto.homeautomation;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.obleto.homeautomation.supportClasses.Session;
import com.obleto.homeautomation.supportClasses.Variables;
import com.obleto.homeautomation.supportClasses.VolleyRequest;
import com.obleto.homeautomation.supportClasses.WifiConnection;

import io.blackbox_vision.datetimepickeredittext.view.DatePickerEditText;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class ClickToProceedActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText editTextLength_OH;
    private EditText editTextHeight_OH;
    private EditText editTextWidth_OH;

    private EditText editTextLength_UG;
    private EditText editTextHeight_UG;
    private EditText editTextWidth_UG;

    private CheckBox checkBoxMotorOH;
    private CheckBox checkBoxMotorUG;

    private CheckBox checkBoxOverHeadTank;
    private CheckBox checkBoxUndergroundTank;

    private LinearLayout layoutOverHeadTank;
    private LinearLayout layoutUndergroundTank;
    private DatePickerEditText datePickerEditTextPower;

    private Context mContext;
    private Session session;

    Button clickToProceed;

    private WebView webView;
    private String type;
    private ProgressBar progressBar;

    /**
     * Attached only when proceed is pressed, so the reconnect step follows the configuration
     * request; until a page finishes loading here, nothing triggers the reconnect.
     */
    class webClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // configuration page delivered; reconnect to the home network
            new ConnectToNetwork().execute();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_click_to_proceed);
        setTitle("Click OK");
        LinearLayout layout = findViewById(R.id.layoutWaterConfigUI);
        layoutOverHeadTank = findViewById(R.id.layoutOverHeadTank);
        layoutUndergroundTank = findViewById(R.id.layoutUndergroundTank);
        editTextLength_OH = findViewById(R.id.editTextLength_OH);
        editTextHeight_OH = findViewById(R.id.editTextHeight_OH);
        editTextWidth_OH = findViewById(R.id.editTextWidth_OH);
        editTextLength_UG = findViewById(R.id.editTextLength_UG);
        editTextHeight_UG = findViewById(R.id.editTextHeight_UG);
        editTextWidth_UG = findViewById(R.id.editTextWidth_UG);
        checkBoxMotorOH = findViewById(R.id.checkBoxMotorOH);
        checkBoxMotorUG = findViewById(R.id.checkBoxMotorUG);
        checkBoxOverHeadTank = findViewById(R.id.checkBoxOverHeadTank);
        checkBoxOverHeadTank.setOnClickListener(this);
        checkBoxUndergroundTank = findViewById(R.id.checkBoxUndergroundTank);
        checkBoxUndergroundTank.setOnClickListener(this);
        layout.setVisibility(View.GONE);
        datePickerEditTextPower = findViewById(R.id.datePickerEditTextPower);
        datePickerEditTextPower.setVisibility(View.GONE);
        // The picker needs the support fragment manager to show its date dialog, even though this
        // screen keeps it hidden.
        datePickerEditTextPower.setManager(getSupportFragmentManager());
        clickToProceed=findViewById(R.id.ClickToProceed);

        mContext = getApplicationContext();
        session = new Session(mContext);

        // Device type reported by the device's page through EspWebViewFragment's JavaScript bridge
        // and stored in Variables.
        type=Variables.get_type();
        layout.setVisibility(View.VISIBLE);
        // The outer container ends up visible; only the two tank sections start hidden, and their
        // checkboxes reveal them.
        layoutOverHeadTank.setVisibility(View.GONE);
        layoutUndergroundTank.setVisibility(View.GONE);
        webView = findViewById(R.id.espWebViewAfter);
        progressBar=findViewById(R.id.progressBar_ClickToProceed);
        progressBar.setVisibility(View.GONE);
        clickToProceed.setVisibility(View.VISIBLE);
        clickToProceed.setOnClickListener(this);
    }

    @Override
    public void onClick(@NonNull View v) {
        // A CheckBox flips its state before calling the click listener, so isChecked below already
        // gives the new state.
        switch(v.getId()){
            case R.id.checkBoxOverHeadTank:
                if(checkBoxOverHeadTank.isChecked()) {layoutOverHeadTank.setVisibility(View.VISIBLE);}
                else {layoutOverHeadTank.setVisibility(View.GONE);}
                break;
            case R.id.checkBoxUndergroundTank:
                if(checkBoxUndergroundTank.isChecked()) {layoutUndergroundTank.setVisibility(View.VISIBLE);}
                else {layoutUndergroundTank.setVisibility(View.GONE);}
                break;
            case R.id.ClickToProceed:
                // The client is set before waterConfig loads the URL so that URL's onPageFinished
                // starts the reconnect; the view stays hidden, so the device's reply is never
                // shown.
                webView.getSettings().setDomStorageEnabled(true);
                webView.setWebViewClient(new webClient());
                webView.setVisibility(View.GONE);
                waterConfig();
                break;

        }
    }
    private void waterConfig() {
        String val_length_OH="",val_width_OH="",val_height_OH="",val_length_UG="",val_width_UG="",val_height_UG="";
        boolean overHeadTank=false,motorOH=false,undergroundTank=false,motorUG=false;
        // With neither tank ticked, only a toast is shown and nothing is sent.
        if(!checkBoxOverHeadTank.isChecked() && !checkBoxUndergroundTank.isChecked()) {
            Toast.makeText(mContext,"checkbox needs to be checked", Toast.LENGTH_SHORT).show();
        } else {

            // An unticked tank keeps empty strings and false flags, so the path always has the
            // same number of segments; for example, only overhead ticked with 10, 5, 8 and a motor
            // gives ..._true_10_5_8_true_false____false_<token>.
            if(checkBoxOverHeadTank.isChecked()) {
                overHeadTank = true;
                val_length_OH = editTextLength_OH.getText().toString();
                val_width_OH = editTextWidth_OH.getText().toString();
                val_height_OH = editTextHeight_OH.getText().toString();
                motorOH = checkBoxIsChecked(checkBoxMotorOH);
            }
            if(checkBoxUndergroundTank.isChecked()){
                undergroundTank=true;
                val_length_UG = editTextLength_UG.getText().toString();
                val_width_UG = editTextWidth_UG.getText().toString();
                val_height_UG = editTextHeight_UG.getText().toString();
                motorUG = checkBoxIsChecked(checkBoxMotorUG);
            }
            // configuration is passed to the device as underscore-separated URL path; the Wi-Fi
            // name and password are percent-encoded
            webView.loadUrl("http://192.168.4.1/"
                    + Uri.encode(Variables.getInitial_Wifi_SSID())
                    + "_" + Uri.encode(Variables.getInitial_Wifi_Password())
                    + "_" + Variables.getRoom_ID()
                    +"_" +overHeadTank
                    +"_" +val_length_OH
                    +"_" +val_width_OH
                    +"_" +val_height_OH
                    +"_" +motorOH
                    +"_" +undergroundTank
                    +"_" +val_length_UG
                    +"_" +val_width_UG
                    +"_" +val_height_UG
                    +"_" +motorUG
                    +"_" +session.getUserAuthToken());


        }
    }
    /**
     * Thin wrapper used for both motor checkboxes.
     */
    private boolean checkBoxIsChecked(@NotNull CheckBox checkBox){
        return checkBox.isChecked();
    }



    private void addNewDevice(String hubId,String roomId, String name, String type,String version) {

        // Button is disabled and an indeterminate spinner shown until the server callback restores
        // them.
        clickToProceed.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);

        JSONObject deviceStuff = new JSONObject();
        // A JSONException only prints a stack trace; the request is still sent with whatever keys
        // were already added.
        try {
            deviceStuff.put("_id",hubId);
            deviceStuff.put("roomId", roomId);
            deviceStuff.put("name", name);
            deviceStuff.put("type", type);
            deviceStuff.put("version", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (session != null)
            VolleyRequest.reqJsonObjectWithAuth(
                    Request.Method.POST,
                    "https://api.example/api/v1/organizations/rooms/devices/",
                    deviceStuff,
                    session.getUserAuthToken(),
                    new VolleyRequest.ServerStringCallback() {
                        @Override
                        public void onSuccess(@NonNull String result, @NonNull Boolean isError) {
                            // Busy state is cleared before branching, so success and error paths
                            // both re-enable the button.
                            clickToProceed.setEnabled(true);
                            progressBar.setVisibility(View.GONE);
                            if (!isError) {
                                Log.d("DeviceCreateResult", "" + result);
                            } else {
                                switch (result) {
                                    // The exact error text "session expire" logs out and swaps
                                    // this screen for login; any other error text is shown as a
                                    // toast.
                                    case "session expire":
                                        Toast.makeText(mContext,"session expire",Toast.LENGTH_SHORT).show();
                                        session.logout();
                                        finish();
                                        Intent intent=new Intent(mContext,LoginActivity.class);
                                        startActivity(intent);
                                        break;
                                    default:
                                        Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
                                }

                            }
                        }
                    });
    }


    /**
     * Moves the phone off the current link and onto the network held in Variables, then leaves for
     * the home screen.
     */
    private class ConnectToNetwork extends AsyncTask<Void, Void, Boolean> {

        ConnectToNetwork() {
        }

        @Override
        protected void onPreExecute() {
            // disconnect current Wifi connection
            WifiManager adhoc_wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            adhoc_wifiManager.disconnect();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            WifiConnection mWifiConnection = new WifiConnection();
            // The blocking connect attempt runs off the main thread; its Boolean result is passed
            // to onPostExecute.
            return mWifiConnection.connectToWifi(mContext, Variables.getInitial_Wifi_SSID(), Variables.getInitial_Wifi_Password());
        }

        @Override
        protected void onPostExecute(Boolean connected) {
            // If the connection fails, nothing happens and the activity stays open without any
            // message.
            if (connected) {
                progressBar.setVisibility(View.VISIBLE);
                Intent intent = new Intent(mContext, HomeScreenActivity.class);
                // The "login" key makes HomeScreenActivity open the rooms list instead of the
                // empty-state fragment.
                intent.putExtra("key", "login");
                // Finishing first keeps this screen off the back stack once the home screen opens.
                finish();
                startActivity(intent);
            }
        }
    }


}
