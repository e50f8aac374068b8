/*
 * Checks three password fields locally, then sends the new password in a PUT to the user endpoint
 * plus the session's user name. The current password is compared with the copy Session keeps, not
 * with the server, before any request goes out. On success, Session stores the new password and
 * the activity finishes. On "session expire", the session is cleared and the login screen opens in
 * a fresh task.
 */
package com.obleto.homeautomation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.obleto.homeautomation.supportClasses.Session;
import com.obleto.homeautomation.supportClasses.Url;
import com.obleto.homeautomation.supportClasses.VolleyRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the logged in user's password on the server and in the session.
 */
public class ChangePasswordActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText editTextCurrentPass, editTextNewPass, editTextRepeatPass;
    private Button buttonChangePassword;
    private Session session;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        setTitle("Change Password");

        // The application context backs both the toasts and the Session.
        mContext = getApplicationContext();
        session = new Session(mContext);

        editTextCurrentPass = findViewById(R.id.editTextCurrentPassword_CP);
        editTextNewPass = findViewById(R.id.editTextNewPassword_CP);
        editTextRepeatPass = findViewById(R.id.editTextRepeatPassword_CP);
        buttonChangePassword = findViewById(R.id.buttonChangePassword_CP);

        buttonChangePassword.setOnClickListener(this);
    }

    @Override
    public void onClick(@NonNull View view) {

        // Trimming means a password typed with leading or trailing spaces is sent, and later
        // stored, without them.
        String mCurrentPass = editTextCurrentPass.getText().toString().trim();
        String mNewPass = editTextNewPass.getText().toString().trim();
        String mRepeatPass = editTextRepeatPass.getText().toString().trim();

        if (view.getId() == R.id.buttonChangePassword_CP) {
            // Checks run in order: empty fields, then the wrong current password, then a mismatch.
            // For example, "secret9" as the current password with two matching new ones stops at
            // the second check.
            if (mCurrentPass.isEmpty() || mNewPass.isEmpty() || mRepeatPass.isEmpty()) {
                Toast.makeText(mContext, "Please fill all fields", Toast.LENGTH_SHORT).show();
            } else if (!session.isUserpass(mCurrentPass)) {
                Toast.makeText(mContext, "Current password is wrong", Toast.LENGTH_SHORT).show();
            } else if (!mNewPass.equals(mRepeatPass)) {
                Toast.makeText(mContext, "Passwords do not match", Toast.LENGTH_SHORT).show();
            } else {
                changePassword(mNewPass);
            }
        }
    }

    private void changePassword(final String mNewPass) {

        JSONObject body = new JSONObject();
        try {
            body.put("password", mNewPass);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The button stays disabled until the server answers, so the PUT cannot be sent twice.
        buttonChangePassword.setEnabled(false);
        VolleyRequest.reqJsonObjectWithAuth(Request.Method.PUT, Url.userUrl + session.getUserName(), body, session.getUserAuthToken(), new VolleyRequest.ServerStringCallback() {
            @Override
            public void onSuccess(@NonNull String result, @NonNull Boolean isError) {
                buttonChangePassword.setEnabled(true);
                if (!isError) {
                    // The session copy changes only after the server accepts, so a failed request
                    // leaves the stored password as it was.
                    session.setUserpass(mNewPass);
                    Toast.makeText(mContext, "Password changed successfully", Toast.LENGTH_SHORT).show();
                    finish();
                } else if (result.equals("session expire")) {
                    Toast.makeText(mContext, "session expire", Toast.LENGTH_SHORT).show();
                    session.logout();
                    Intent intent = new Intent(mContext, LoginActivity.class);
                    // NEW_TASK with CLEAR_TASK starts login in a task with no earlier screens, so
                    // Back cannot return to the logged-out pages.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
