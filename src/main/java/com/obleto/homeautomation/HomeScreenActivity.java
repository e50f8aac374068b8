/*
 * Main screen after login, holding the navigation drawer, an editable organisation title, the MQTT
 * connection and the first content fragment. onCreate sends a user who is not logged in to
 * LoginActivity, builds the drawer, and calls startHomeFragment, which picks the rooms list or an
 * empty-state fragment from the "key" extra. onResume hides the add-devices item and connects the
 * MQTT client when it is not connected. Drawer items open dialogs, fragments or activities. The
 * barcode scanner's result comes back in onActivityResult and opens AddDevicesFragment with the
 * scanned value.
 */
package com.obleto.homeautomation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.obleto.homeautomation.mqttController.MqttRequest;
import com.obleto.homeautomation.settings.SettingsFragment;
import com.obleto.homeautomation.smartHome.modes.AddModesFragment;
import com.obleto.homeautomation.smartHome.rooms.AddRoomFragment;
import com.obleto.homeautomation.smartHome.rooms.ShowRoomsFragment;
import com.obleto.homeautomation.supportClasses.FragmentControllingClass;
import com.obleto.homeautomation.supportClasses.Session;
import com.obleto.homeautomation.supportClasses.Variables;
import com.obleto.homeautomation.supportClasses.barcode.BarcodeCaptureActivity;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

public class HomeScreenActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Lets onActivityResult recognise results that come from the barcode scanner.
     */
    private static final int BARCODE_READER_REQUEST_CODE = 1;
    private Context mContext;
    private Session session;
    /**
     * Holds the last scanned value, or the no-barcode string when the scanner returns no data.
     */
    String barcodeResult = "";
    private EditText appTitleTextView;
    private Menu nav_Menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);
        Toolbar toolbar =  findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        session = new Session(this);
        appTitleTextView = findViewById(R.id.appTitleTextView);
        appTitleTextView.setText(session.getOrgTitle());
        // Enter or D-pad centre hides the keyboard and saves the title to the session; returning
        // false lets the EditText still handle the key. mContext is read only when a key arrives,
        // after it is set below.
        appTitleTextView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(@Nullable View v, int keyCode, @NonNull KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {
                    InputMethodManager in = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if ((v != null) && (in != null)) {
                        in.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        session.setOrgTitle(appTitleTextView.getText().toString());
                    }
                }
                return false;
            }
        });

        // Login is started and this activity finishes, but the rest of onCreate still runs for the
        // closing instance.
        if(!session.loggedin()){
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
        mContext = getApplicationContext();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        nav_Menu = navigationView.getMenu();
        navigationView.setNavigationItemSelectedListener(this);

        View headerView = navigationView.getHeaderView(0);
        TextView navUsername = headerView.findViewById(R.id.nameTxt_nav);
        // Concatenating with "" makes a null user name display as the text "null".
        navUsername.setText(session.getUserName() + "");

        startHomeFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();

        setTitle("OTTO HOME");
        // Hidden again on every resume, so the drawer never keeps the add-devices entry visible
        // after returning here.
        nav_Menu.findItem(R.id.addDevices).setVisible(false);

        // Runs on each resume; the connect call inside is skipped while the client reports itself
        // connected.
        connectToMqttServer(); // initializing mqtt client
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer, then pops a back-stack entry, and only then leaves the
        // activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        Bundle roomIdBundle = new Bundle();
        // Carries the current room id from Variables; only AddRoomFragment receives it.
        roomIdBundle.putString("roomId",Variables.getRoom_ID());
        int id = item.getItemId();
        switch (id) {
            case R.id.addDevices:
                Intent addDevice = new Intent(getApplicationContext(), BarcodeCaptureActivity.class);
                startActivityForResult(addDevice, BARCODE_READER_REQUEST_CODE);
                break;
            case R.id.addRooms:
                AddRoomFragment roomFragment  = new AddRoomFragment();
                roomFragment.setArguments(roomIdBundle);
                roomFragment.show(getSupportFragmentManager(), "Add_Room");
                break;
            case R.id.addUsers:
                AddUserFragment addUserFragment = new AddUserFragment();
                addUserFragment.show(getSupportFragmentManager(), "Add_User");
                break;
            case R.id.addModes:
                AddModesFragment addModesFragment = new AddModesFragment();
                addModesFragment.show(getSupportFragmentManager(), "AddMode");
                break;
            case R.id.settings:
                FragmentControllingClass.startFragment(new SettingsFragment(), getSupportFragmentManager(),
                        R.id.FragmentHomeFrame, null, "SettingsFrag", true);
                break;
            case R.id.changePassword:
                startActivity(new Intent(getApplicationContext(), ChangePasswordActivity.class));
                break;
            case R.id.Signout:
                // Logout happens before LoginActivity starts, so login opens with the session
                // already cleared.
                session.logout();
                startActivity(new Intent(mContext, LoginActivity.class));
                finish();
                break;
            default:
                break;
        }

        // The drawer closes after every item, and returning true marks the item as handled.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BARCODE_READER_REQUEST_CODE) {
            // Only a successful scan that returns data opens the add-devices fragment.
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    // The scanner puts its result under the "Barcode" extra; its display value is
                    // passed on as "barCodeResult".
                    barcodeResult = barcode.displayValue;

                    AddDevicesFragment addDevicesFragment = new AddDevicesFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("barCodeResult", barcodeResult);
                    FragmentControllingClass.startFragment(addDevicesFragment,
                            getSupportFragmentManager(),
                            R.id.FragmentHomeFrame, bundle , "addFrag", false);

                } else barcodeResult = getString(R.string.no_barcode_captured);
            } else {
                // A scanner result other than success is only logged, with the status code turned
                // into readable text.
                Log.e("QR_codeError", String.format(getString(R.string.barcode_error_format),
                        CommonStatusCodes.getStatusCodeString(resultCode)));
            }
        }
    }

    private void connectToMqttServer() {
        // initializing mqtt client
        MqttAndroidClient client = MqttRequest.getClientInstance(mContext,
                "tcp://YOUR_ORG_ID.messaging.internetofthings.ibmcloud.com:1883",
                Variables.clientId);
        MqttConnectOptions options = MqttRequest.getConnectionInstance("a-YOUR_ORG_ID-YOUR_API_KEY",
                "YOUR_API_TOKEN");
        Log.d("testingMqtt", !client.isConnected() + "");
        if (!client.isConnected()) {
            // The "+" in the topic filter is MQTT's single-level wildcard, so events from any Hub
            // id match.
            MqttRequest.connectToServer(client, options, "iot-2/type/Hub/id/+/evt/Events/fmt/json");
        }
    }

    private void startHomeFragment() {
        // ClickToProceedActivity sets "login" after the phone is back on the home network.
        String key = getIntent().getStringExtra("key");
        Bundle bun = new Bundle();
        // The session is rebuilt here with the application context taken in onCreate.
        session = new Session(mContext);
        if ("login".equals(key)) {
            FragmentControllingClass.startFragment(new ShowRoomsFragment(), getSupportFragmentManager(),
                    R.id.FragmentHomeFrame, null, "RoomsFrag", false);
        } else {
            // Any other launch, including one with no extras, shows ZeroDevicesFragment with a
            // prompt to add a room.
            bun.putString("notification", "Please add new room from the menu");
            FragmentControllingClass.startFragment(new ZeroDevicesFragment(), getSupportFragmentManager(),
                    R.id.FragmentHomeFrame, bun, "BlankFrag", false);
        }
    }

}
