package com.obleto.homeautomation.smartHome.modes;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.obleto.homeautomation.LoginActivity;
import com.obleto.homeautomation.R;
import com.obleto.homeautomation.model.Mode;
import com.obleto.homeautomation.model.Organization;
import com.obleto.homeautomation.supportClasses.FragmentControllingClass;
import com.obleto.homeautomation.supportClasses.OrganizationImplementation;
import com.obleto.homeautomation.supportClasses.Session;
import com.obleto.homeautomation.supportClasses.VolleyRequest;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a dialog that asks the user for a new mode name and mode id
 * for the current organization in session.
 *
 * @see com.obleto.homeautomation.model.Mode
 */
public class AddModesFragment extends DialogFragment {

    /**
     * Created only in onCreateView when a context exists. The requests in addNewMode and
     * UpdateModesSession are skipped while it is null.
     */
    private Session session;
    private EditText editTextModeName;
    private EditText editTextOrgName;
    private EditText editTextModeId;
    private Button buttonAddMode;
    private FragmentManager fragmentManager;
    private ProgressDialog progressDialog;
    private Context mContext;

    public AddModesFragment() {
        // Required empty public constructor
    }

    /**
     * Inflates the layout and gets a reference to the edit texts and buttons.
     * It also sets an actionListener for the cancel button,
     * validates the input information and passes it to the
     * addNewMode method for a potential save operation.
     *
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     * @return the view to be displayed inside the dialog
     * @see #addNewMode(String, String)
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_add_modes, container, false);

        // references to views in this fragment's layout
        editTextModeName = view.findViewById(R.id.editTextModeName);
        // This field is filled from the session and disabled below. Its text is the prefix the
        // success check expects on the returned mode id.
        editTextOrgName = view.findViewById(R.id.editTextOrgNameMode);
        editTextModeId = view.findViewById(R.id.editTextModeId);
        buttonAddMode = view.findViewById(R.id.buttonAddMode);
        Button buttonCancel = view.findViewById(R.id.buttonCancel_AM);

        fragmentManager = getFragmentManager();

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getDialog().dismiss();
            }
        });

        // The add button's listener is attached only inside this check. Without a context the
        // dialog still shows, but tapping Add does nothing.
        mContext = getContext();
        if (mContext != null) {

            session = new Session(mContext);
            editTextOrgName.setEnabled(false);

            // Organization in session
            Organization organization = OrganizationImplementation.getOrganization(session);

            editTextOrgName.setText(organization.getOrgName());
            buttonAddMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Boolean variable 'isValid' holds 'true' value
                    // only when the organization name and mode name are filled.
                    boolean isValid = check_validations(
                            editTextOrgName.getText().toString(),
                            editTextModeName.getText().toString()
                    );

                    if (isValid) {

                        // Now check if user has entered space in ModeId
                        String checkSpace = editTextModeId.getText().toString().trim();
                        // Trimming comes first, so only inner spaces are rejected. " ab " is sent
                        // as "ab", while "a b" shows the toast.
                        if (checkSpace.contains(" ")) {

                            Toast.makeText(mContext, "ModeID cannot contain space", Toast.LENGTH_SHORT).show();
                        }
                        else {

                            // The button stays disabled until a server response arrives, so
                            // repeated taps cannot post the same mode twice.
                            buttonAddMode.setEnabled(false);

                            String modeName = editTextModeName.getText().toString();
                            String modeIdReq = editTextModeId.getText().toString().trim();

                            addNewMode(modeName, modeIdReq);
                        }
                    }
                    else {

                        Toast.makeText(mContext, "All fields must be filled", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getDialog().getWindow() != null) {

            getDialog().setTitle("Add Mode");
            int width = getResources().getDisplayMetrics().widthPixels;
            // 7 * width / 7 multiplies before the integer division, so it equals the full screen
            // width; 1080 px stays 1080 px.
            getDialog().getWindow().setLayout(7 * width / 7, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Method that makes an HTTP request to the API server
     * using 'modeName', and 'modeIdReq' as the mode information to be stored.
     * @param modeName String
     * @param modeIdReq String
     */
    private void addNewMode(String modeName, final String modeIdReq) {

        // Creates and shows dialog used incase server request some time
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage("Adding new mode....");
        progressDialog.show();

        // Generating JSON Object containing information on HTTP body to send
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("name", modeName);
            // A serialization failure is only logged, and the request is still sent with whatever
            // fields were put.
            jsonObject.put("_id", modeIdReq);
        }
        catch (JSONException e) {

            e.printStackTrace();
        }

        if (session != null) {

            VolleyRequest.reqJsonObjectWithAuth(Request.Method.POST,
                    "https://api.example/api/v1/organizations/modes/", jsonObject, session.getUserAuthToken(),
                    new VolleyRequest.ServerStringCallback() {
                        @Override
                        public void onSuccess(@NonNull String server_response, @NonNull Boolean isError) {

                            // The button is re-enabled and the progress dialog dismissed before
                            // branching, so both outcomes leave the dialog usable.
                            buttonAddMode.setEnabled(true);
                            // dismiss progress dialog
                            progressDialog.dismiss();

                            // Check if request was successful or failed
                            if (isError) {

                                // On the error path server_response is a marker string. Only
                                // "session expire" is singled out; anything else is reported as a
                                // failed add.
                                switch (server_response) {
                                    case "session expire" :

                                        startLoginActivity();
                                        break;
                                    default:

                                        Toast.makeText(mContext, "Unable to add mode", Toast.LENGTH_SHORT).show();
                                        break;
                                }
                            }
                            // Update organization values in session
                            else {

                                try {

                                    final JSONObject jsonResult = new JSONObject(server_response);
                                    Organization org = OrganizationImplementation.getOrganization(session);

                                    String responseModeId = jsonResult.getString("_id");
                                    // The returned id must equal the organization name, an
                                    // underscore and the requested id. For organization "home" and
                                    // mode id "night" it must be "home_night"; any other id counts
                                    // as a failure.
                                    if (responseModeId.equals(org.getOrgName() +"_"+ modeIdReq)) {

                                        Toast.makeText(mContext, "New mode added", Toast.LENGTH_SHORT).show();

                                    } else {

                                        Toast.makeText(mContext, "Unable to add new mode\n\nplease try again", Toast.LENGTH_SHORT).show();
                                    }

                                } catch (JSONException e) {

                                    e.printStackTrace();
                                }

                                // Runs even when the body could not be parsed or the id did not
                                // match, so the session is refreshed after every non-error
                                // response.
                                UpdateModesSession();
                            }
                        }
                    }
            );
        }
    }

    /**
     * Method that returns true or false when verifying
     * the on-screen available information.
     * @param organization_name String
     * @param modeName String
     * @return true/false
     */
    private boolean check_validations(@NonNull String organization_name, @NonNull String modeName) {

        // matches("") is true only for an empty string, so a name made of spaces still passes.
        return !(organization_name.matches("") || modeName.matches(""));
    }

    /**
     * Method uses authority key from current session,
     * to get Organizations details JSONObject from the API.
     * An OrganizationImplementation static methods is then called
     * to set out new values to the session and save them.
     * Finally, it replaces current 'modesFragment' with new added mode
     * and list of all available mode details.
     * @see com.obleto.homeautomation.supportClasses.OrganizationImplementation
     */
    private void UpdateModesSession() {

        if (session != null) {

            // Fetches the whole organization instead of patching the session, so the saved mode
            // list reflects the server after the add.
            VolleyRequest.reqJsonObjectWithAuth(Request.Method.GET, "https://api.example/api/v1/organizations/me",
                    null, session.getUserAuthToken(), new VolleyRequest.ServerStringCallback() {
                        @Override
                        public void onSuccess(@NonNull String server_response, @NonNull Boolean isError) {

                            // Check whether request was successful or failed
                            if (isError) {

                                // Failure markers other than "session expire" fall through
                                // silently, and the dialog then stays open.
                                switch (server_response) {
                                    case "session expire" :

                                        startLoginActivity();
                                        break;
                                }
                            }
                            else {
                                // Save new values that correspond to updated organization records
                                OrganizationImplementation.saveOrgValues(session, server_response);

                                ArrayList<Mode> myUpdatedModes = OrganizationImplementation.getOrganization(session)
                                        .getModeArrayList();

                                // Open a Fragment
                                // Send modes list as bundle
                                ModesFragment modesFragment = new ModesFragment();
                                Bundle args = new Bundle();
                                args.putSerializable("modes", myUpdatedModes);

                                // A fresh ModesFragment carrying the reread list is how the grid
                                // comes to show the new mode.
                                FragmentControllingClass.startFragment(modesFragment,
                                        fragmentManager, R.id.FragmentHomeFrame,
                                        args, "modesFrag", true);

                                // Dismiss current Dialog
                                getDialog().dismiss();
                            }
                        }
                    });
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
        // Logout happens before the activity check, so the session is cleared even when no
        // activity is attached and the redirect is skipped.
        session.logout();

        if (getActivity() != null) {

            getActivity().finish();
            startActivity(new Intent(mContext, LoginActivity.class));
        }
    }
}
