/*
 * Runs the sign-up screen: it reads an organization name, user name and password, and requires all
 * three to be non-empty and the first two to contain no spaces. It then posts one JSON request
 * that creates an organization together with its first user, through the shared Volley queue.
 * Sign-up counts as successful only when the reply echoes both the user and organization ids; then
 * it opens LoginActivity and closes itself. Server error bodies are shown from their "error"
 * field.
 */
package com.obleto.homeautomation;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obleto.homeautomation.supportClasses.AppSingleton;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText userName, userPass, orgName;
    private ProgressDialog progressDialog;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        mContext = getApplicationContext();
        initilizeActivityControls();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void initilizeActivityControls() {

        userName = findViewById(R.id.editTextUserName_SA);
        userPass = findViewById(R.id.editTextUserPassword_SA);
        orgName = findViewById(R.id.editTextOrgName);
        Button buttonSignUp = findViewById(R.id.buttonSignUp_SA);

        buttonSignUp.setOnClickListener(this);
    }

    @Override
    public void onClick(@NonNull View view) {

        // Trimming strips leading and trailing spaces, so the later space check catches only
        // spaces inside a value.
        String mUserName = userName.getText().toString().trim();
        String mUserPass = userPass.getText().toString().trim();
        String mOrgName = orgName.getText().toString().trim();

        if (view.getId() == R.id.buttonSignUp_SA) {
            if (check_validations(mOrgName, mUserName, mUserPass)) {
                // Only the organization and user names are checked for spaces; a password may
                // contain them.
                if (mOrgName.contains(" ") || mUserName.contains(" ")) {
                    Toast.makeText(getApplicationContext(), "Fields cannot contain space", Toast.LENGTH_SHORT).show();
                } else {
                    registerUser(mOrgName, mUserName, mUserPass);
                }
            } else {
                Toast.makeText(getApplicationContext(), "Please fill all fields", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void registerUser(final String mOrgName, final String mUserName, final String mUserPass) {

        // Every listener path below dismisses this dialog.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Authenticating....");
        progressDialog.show();

        JSONObject body = new JSONObject();
        try {
            // The organization name is used as its id, its name and its description.
            body.put("_id", mOrgName);
            body.put("name", mOrgName);
            body.put("description", "" + mOrgName);
            JSONObject userJSON = new JSONObject();
            userJSON.put("_id", mUserName);
            userJSON.put("password", mUserPass);
            // The same placeholder first name, last name and email are sent for every user.
            userJSON.put("firstname", "firstname");
            userJSON.put("lastname", "lastname");
            userJSON.put("email", "user@mail.example");
            body.put("user", userJSON);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String URLREG = "https://home-backend.example/api/v1/organizations";
        JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.POST, URLREG, body,
                new Response.Listener<JSONObject>() {

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onResponse(@NonNull JSONObject response) {

                        try {

                            progressDialog.dismiss();
                            String userId = response.getString("_id");
                            String organizationId = response.getString("organizationId");

                            // If either returned id differs from what was sent, the dialog is
                            // closed but no message is shown and the screen stays open.
                            if (userId.equals(mUserName) && organizationId.equals(mOrgName)) {
                                Toast.makeText(mContext, "Sign up successfully\n\nlogin to get started", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(mContext, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        } catch (JSONException e) {
                            progressDialog.dismiss();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(@NonNull VolleyError error) {

                progressDialog.dismiss();
                // Here the server's error text is read from "error", whereas login reads
                // "message".
                if (error.networkResponse != null) {
                    String stErrorResponse = new String(error.networkResponse.data);
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(stErrorResponse);
                        String msg = jsonObject.getString("error");
                        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(mContext, "Please check your connection", Toast.LENGTH_LONG).show();
                    }
                } else
                    Toast.makeText(mContext, "Please check your connection", Toast.LENGTH_LONG).show();
            }
        });

        AppSingleton.getInstance().addToRequestQueue(stringRequest);

    }

    /**
     * matches("") is true only for an empty string, so this returns true only when all three
     * values are non-empty.
     */
    private boolean check_validations(@NonNull String orgName, @NonNull String mName, @NonNull String password) {

        return !(orgName.matches("") || mName.matches("") || password.matches(""));
    }
}
