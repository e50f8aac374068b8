/*
 * Runs the login screen: it records the current Wi-Fi SSID in Variables and goes straight to
 * HomeScreenActivity when Session already reports a login. Otherwise it wires the sign-in and
 * sign-up buttons. Sign-in checks the user name and posts the credentials as JSON through the
 * shared Volley queue from AppSingleton. A reply carrying a token stores the user name, password
 * and token in Session, registers the device for push notifications under the user name, and opens
 * the home screen. After that, each push message is shown as a system notification with a
 * vibration.
 */
package com.obleto.homeautomation;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ibm.mobilefirstplatform.clientsdk.android.push.api.MFPPushNotificationListener;
import com.ibm.mobilefirstplatform.clientsdk.android.push.api.MFPSimplePushNotification;
import com.obleto.homeautomation.supportClasses.AppSingleton;
import com.obleto.homeautomation.supportClasses.IbmNotification;
import com.obleto.homeautomation.supportClasses.Session;
import com.obleto.homeautomation.supportClasses.Variables;
import com.obleto.homeautomation.supportClasses.WifiConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private Button buttonSignIn;
    private EditText editTextUname, editTextUpass;
    private ProgressDialog progressDialog;
    private Session session;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        session = new Session(this);
        WifiConnection wifiConnection = new WifiConnection();
        // The SSID is stored before the logged-in check, so it is set on both the skip-to-home
        // path and the normal login path.
        Variables.setInitial_Wifi_SSID(wifiConnection.getCurrentSsid(getApplicationContext()));

        mContext = getApplicationContext();

        // finish() does not return from onCreate, so the controls below are still set up even when
        // the home screen has already been started.
        if (session.loggedin()) {
            startActivity(new Intent(mContext, HomeScreenActivity.class).putExtra("key", "login"));
            finish();
        }

        initilizeActivityControls();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void initilizeActivityControls() {

        editTextUname = findViewById(R.id.editTextUserName_LA);
        editTextUpass = findViewById(R.id.editTextUserPassword_LA);
        // Resetting the typeface to the default while masking the input keeps the password field
        // in the same font as the user name field.
        editTextUpass.setTypeface(Typeface.DEFAULT);
        editTextUpass.setTransformationMethod(new PasswordTransformationMethod());
        buttonSignIn = findViewById(R.id.buttonSignIn_LA);
        Button button_SignUp_LA = findViewById(R.id.button_SignUp_LA);

        buttonSignIn.setOnClickListener(this);
        button_SignUp_LA.setOnClickListener(this);
    }

    @Override
    public void onClick(@NonNull View view) {

        // The pattern needs at least five characters, each a letter, digit, dot, underscore, at
        // sign or hyphen. For example, "ab.c" fails because it has only four characters, and
        // "john_doe" passes.
        final String regex = "^[a-zA-Z0-9._@-]{5,}$";
        String mUname = editTextUname.getText().toString().trim();
        String mUpass = editTextUpass.getText().toString().trim();

        switch (view.getId()) {

            case R.id.buttonSignIn_LA:

                if (!mUname.isEmpty() && !mUpass.isEmpty()) {

                    if (!mUname.matches(regex) || mUname.matches("\\s"))
                        Toast.makeText(mContext, "User name cannot contain special character and space", Toast.LENGTH_SHORT).show();
                    else {
                        try {

                            // The button stays disabled while the request is in flight, so
                            // repeated taps cannot send duplicate logins; the error listener and
                            // the success path enable it again.
                            buttonSignIn.setEnabled(false);
                            progressDialog = new ProgressDialog(this);
                            progressDialog.setMessage("Authenticating....");
                            progressDialog.show();
                            String URLLOGIN = "https://home-backend.example/api/v1/organizations/users/login";
                            // The call only queues an asynchronous request, so the outcome arrives
                            // later in the listeners inside checkUserAuthentication.
                            checkUserAuthentication(mUname, mUpass, URLLOGIN);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else
                    Toast.makeText(mContext, "Please fill all fields", Toast.LENGTH_SHORT).show();
                break;

            case R.id.button_SignUp_LA:
                startActivity(new Intent(getApplicationContext(), SignUpActivity.class));
                break;
        }
    }


    /**
     * Posts {"_id": userName, "password": password} to urllogin; JSONException can only come from
     * building that body.
     */
    private void checkUserAuthentication(final String userName, final String password, final String urllogin) throws JSONException {

        JSONObject body = new JSONObject();
        body.put("_id", userName);
        body.put("password", password);

        final JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.POST, urllogin, body,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(@NonNull JSONObject response) {

                        try {

                            // If the reply has no "token" field, getString throws and control
                            // jumps to the catch before any Session value is changed.
                            String userAuthToken = response.getString("token");
                            // Persisting the logged-in flag is what lets a later onCreate skip
                            // this screen.
                            session.setLoggedin(true);
                            session.setUserName(userName);
                            session.setUserpass(password);
                            session.setUserAuthToken(userAuthToken);
                            progressDialog.dismiss();
                            buttonSignIn.setEnabled(true);
                            // Push registration happens only after a successful login, keyed by
                            // the same user name that was sent as "_id".
                            startNotification(userName);

                            Intent intent = new Intent(mContext, HomeScreenActivity.class);
                            intent.putExtra("key", "login");
                            startActivity(intent);

                            Toast.makeText(mContext, "Login successfully", Toast.LENGTH_SHORT).show();
                            // Finishing removes the login screen, so Back from the home screen
                            // does not return here.
                            finish();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(@NonNull VolleyError error) {

                // The dialog is dismissed and the button enabled again before any error message is
                // shown.
                progressDialog.dismiss();
                buttonSignIn.setEnabled(true);
                // Volley leaves networkResponse null when no HTTP reply was received, such as on a
                // timeout or with no connection; that case gets the generic connection message.
                if (error.networkResponse != null) {
                    // The error body is decoded with the platform default charset and is expected
                    // to be JSON with a "message" field.
                    String stErrorResponse = new String(error.networkResponse.data);
                    Log.d("waterGraph", "" + stErrorResponse);

                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(stErrorResponse);
                        String msg = jsonObject.getString("message");
                        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(mContext, "Please check your connection", Toast.LENGTH_LONG).show();
                    }
                } else
                    Toast.makeText(mContext, "Please check your connection", Toast.LENGTH_LONG).show();
            }
        });

        Log.d("Request Obj ", "" + stringRequest.toString());
        AppSingleton.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Sets up the push client, registers it for userId, and only then attaches the listener that
     * turns incoming messages into notifications.
     */
    private void startNotification(String userId) {

        IbmNotification ibmNotification = new IbmNotification(mContext);
        ibmNotification.initializeNotification();
        ibmNotification.registerDeviceForNotification(userId);

        MFPPushNotificationListener notificationListener =
                new MFPPushNotificationListener() {
                    @Override
                    public void onReceive(final MFPSimplePushNotification message) {

                        // A fixed id of 0 means each new push replaces the previous notification
                        // instead of stacking.
                        int id = 0;
                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.ic_water_notification);
                        String CHANNEL_ID = "Water Notification";

                        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                                .setSmallIcon(R.drawable.ic_water_notification)
                                .setLargeIcon(bitmap)
                                .setContentTitle(CHANNEL_ID)
                                .setContentText(message.getAlert());
                        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

                        if (manager != null) {
                            // Notification channels exist only from Android O on; creating one
                            // again with the same ID on each message adds no duplicate channel.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
                            }
                            manager.notify(id, builder.build());
                        }

                        // Each push also vibrates the device for 4000 ms.
                        Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                        // Vibrate for 4 seconds
                        v.vibrate(4000);
                    }
                };

        ibmNotification.getPushInstance().listen(notificationListener);
    }
}
