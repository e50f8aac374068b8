/*
 * Dialog that checks a new user's name and password and posts them, with the session's auth token,
 * to the user endpoint. onCreateView builds the Session that addNewUser needs. onClick reads and
 * trims both fields on every click, then either validates and calls addNewUser or dismisses the
 * dialog. The server callback re-enables the add button, then does one of three things: dismisses
 * on success, logs out and opens the login screen on "session expire", or shows the server's text
 * for any other error.
 */
package com.obleto.homeautomation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.obleto.homeautomation.supportClasses.AppSingleton;
import com.obleto.homeautomation.supportClasses.Session;
import com.obleto.homeautomation.supportClasses.Url;
import com.obleto.homeautomation.supportClasses.VolleyRequest;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog that collects a user name and password and adds that user to the logged in organization.
 */
public class AddUserFragment extends DialogFragment implements View.OnClickListener {

    private EditText editTextUserName;
    private EditText editTextUserPass;
    private Button buttonAddUser;
    @NotNull
    private final Context mContext = AppSingleton.getContext();
    @Nullable
    private Session session;

    public AddUserFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_add_user, container, false);
        // session stays null until the view exists, and addNewUser sends nothing in that case.
        session = new Session(mContext);

        editTextUserName = view.findViewById(R.id.editTextUserName_AU);
        editTextUserPass = view.findViewById(R.id.editTextUserPassword_AU);
        buttonAddUser = view.findViewById(R.id.buttonAddUser_AU);
        Button buttonCancel = view.findViewById(R.id.buttonCancel_AU);

        buttonAddUser.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog exists by onResume, so its title can be set here.
        getDialog().setTitle("Add User");
    }

    @Override
    public void onClick(@NonNull View view) {

        // Accepts five or more characters drawn only from letters, digits, dot, underscore, at
        // sign and hyphen. "bob" fails on length alone and still gets the special-character
        // message.
        final String regex = "^[a-zA-Z0-9._@-]{5,}$";
        String mUserName = editTextUserName.getText().toString().trim();
        String mUserPass = editTextUserPass.getText().toString().trim();

        switch (view.getId()) {
            case R.id.buttonAddUser_AU:
                // Both values are trimmed first, so a field holding only spaces counts as empty.
                if (mUserName.isEmpty() || mUserPass.isEmpty()) {
                    Toast.makeText(mContext, "Please fill all fields", Toast.LENGTH_SHORT).show();
                } else if (!mUserName.matches(regex)) {
                    Toast.makeText(mContext, "User name cannot contain special character and space", Toast.LENGTH_SHORT).show();
                } else {
                    addNewUser(mUserName, mUserPass);
                }
                break;
            case R.id.buttonCancel_AU:
                getDialog().dismiss();
                break;
        }
    }

    private void addNewUser(String mUserName, String mUserPass) {

        JSONObject userJSON = new JSONObject();
        try {
            // The user name doubles as the record's _id; first name, last name and email are sent
            // as fixed values.
            userJSON.put("_id", mUserName);
            userJSON.put("password", mUserPass);
            userJSON.put("firstname", "firstname");
            userJSON.put("lastname", "lastname");
            userJSON.put("email", "user@mail.example");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (session != null) {
            // The button stays disabled until the callback answers, which blocks duplicate
            // submissions of the same user.
            buttonAddUser.setEnabled(false);
            VolleyRequest.reqJsonObjectWithAuth(Request.Method.POST, Url.userUrl, userJSON, session.getUserAuthToken(), new VolleyRequest.ServerStringCallback() {
                @Override
                public void onSuccess(@NonNull String result, @NonNull Boolean isError) {
                    buttonAddUser.setEnabled(true);
                    if (!isError) {
                        Toast.makeText(mContext, "User added successfully", Toast.LENGTH_SHORT).show();
                        // getDialog can be null if the dialog went away before the server
                        // answered.
                        if (getDialog() != null) {
                            getDialog().dismiss();
                        }
                    } else if (result.equals("session expire")) {
                        Toast.makeText(mContext, "session expire", Toast.LENGTH_SHORT).show();
                        session.logout();
                        // Without an attached activity the session is still cleared, but no screen
                        // change happens.
                        if (getActivity() != null) {
                            getActivity().finish();
                            startActivity(new Intent(mContext, LoginActivity.class));
                        }
                    } else {
                        Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
}
