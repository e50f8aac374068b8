/*
 * Edits one room in a dialog and saves the change to the server. onCreateView fills the name and
 * description fields and the type spinner from the Room passed as the "room" argument, then wires
 * the buttons. Pressing Update shows a progress dialog and calls UpdateRoom with the field texts
 * and the last spinner selection. UpdateRoom sends a PUT; when the response's _id matches this
 * room, it fetches the organization again, stores it through
 * OrganizationImplementation.saveOrgValues and opens ShowRoomsFragment. The progress dialog,
 * context and fragment manager are held in fields so these callbacks can still use them after the
 * dialog itself has closed.
 */
package com.obleto.homeautomation.smartHome.rooms;

import android.app.Activity;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Request;
import com.obleto.homeautomation.LoginActivity;
import com.obleto.homeautomation.R;
import com.obleto.homeautomation.model.Room;
import com.obleto.homeautomation.supportClasses.FragmentControllingClass;
import com.obleto.homeautomation.supportClasses.OrganizationImplementation;
import com.obleto.homeautomation.supportClasses.Session;
import com.obleto.homeautomation.supportClasses.VolleyRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateRoomFragment extends DialogFragment implements View.OnClickListener {

    private EditText changeRoomDisplay;
    private EditText changeRoomDescription;

    /**
     * Text of the type the spinner last reported through onItemSelected. It is sent as the new
     * type and stays null until the listener has reported a selection.
     */
    private String UpdatedType;
    /**
     * Id of the room being edited, taken from the argument. It ends the PUT URL and must equal the
     * _id in the PUT response before the organization reload runs.
     */
    private String RoomId;

    private Session session;
    private Context mContext;
    /**
     * Created anew on each Update press and dismissed by whichever server callback ends the
     * request.
     */
    private ProgressDialog progressDialog;
    /**
     * Kept from onCreateView so the reload callback can still swap in ShowRoomsFragment after this
     * dialog has been dismissed.
     */
    private FragmentManager fragmentManager;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_update_room, container, false);

        // The host context is captured once here; the server callbacks and startLoginActivity use
        // this field instead of asking the fragment for its context later.
        mContext = getContext();
        fragmentManager = getFragmentManager();

        // Initialize All Views

        final Spinner spinner = rootView.findViewById(R.id.spinnerRoomTypes_UR);

        changeRoomDisplay = rootView.findViewById(R.id.editTextRoomDisplay_UR);
        changeRoomDescription = rootView.findViewById(R.id.editTextRoomDes_UR);

        Button cancelButton = rootView.findViewById(R.id.buttonCancel_UR);
        Button updateButton = rootView.findViewById(R.id.buttonUpdate_UR);

        // The session supplies the auth token for both requests and performs the logout when the
        // server reports an expired session.
        session = new Session(getDialog().getContext());

        // Spinner entries come from the room_types string array, so a room's stored type can be
        // preselected only if its text is exactly one of those entries.
        String[] roomTitles = getResources().getStringArray(R.array.room_types);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(mContext,
                android.R.layout.simple_spinner_dropdown_item, roomTitles);

        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(spinnerAdapter);

        // Without arguments the fields stay empty and neither button gets a click listener, so
        // neither Cancel nor Update responds.
        if (getArguments() != null) {
            Room selectedRoomValues = (Room) getArguments().getSerializable("room");
            if (selectedRoomValues != null) {

                String roomDisplay = selectedRoomValues.getRoomName();
                getDialog().setTitle(roomDisplay);
                changeRoomDisplay.setText(roomDisplay);

                String roomDescription = selectedRoomValues.getRoomDesc();
                changeRoomDescription.setText(roomDescription);

                String oldType = selectedRoomValues.getRoomType();
                RoomId = selectedRoomValues.getRoomId();

                // ArrayAdapter.getPosition returns -1 when the stored type is not among the
                // entries, for example when it is spelled differently from every array item.
                int oldPosition = spinnerAdapter.getPosition(oldType);

                spinner.setSelection(oldPosition);
            }

            // Defining Spinner onItemSelect listener
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(@NonNull AdapterView<?> parent,
                                           View view, int position, long id) {

                    // Stores the entry's text from the same array the adapter was built from, so
                    // any value set here is one of the room_types entries.
                    UpdatedType = parent.getItemAtPosition(position).toString();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // ClickListener on buttons
            cancelButton.setOnClickListener(this);
            updateButton.setOnClickListener(this);
        }

        return rootView;
    }

    /**
     * Builds the body with the keys name, type and description and sends it to url as a PUT
     * carrying the session's auth token. On a successful reply it checks the returned _id before
     * chaining the organization GET.
     */
    private void UpdateRoom(String url, String NewRoomDisplay, String NewRoomType,
                            String NewRoomDesc) {

        final JSONObject UpdatedRoomValues = new JSONObject();
        try {
            UpdatedRoomValues.put("name", NewRoomDisplay);
            UpdatedRoomValues.put("type", NewRoomType);
            UpdatedRoomValues.put("description", NewRoomDesc);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        VolleyRequest.reqJsonObjectWithAuth(
                Request.Method.PUT, url, UpdatedRoomValues,
                session.getUserAuthToken(), new VolleyRequest.ServerStringCallback() {
                    @Override
                    public void onSuccess(@NonNull String jsonStr, @NonNull Boolean isError) {
                        // Failures arrive as a message string with isError true. "session expire"
                        // dismisses the progress dialog and opens the login screen; any other text
                        // is dismissed and shown to the user as is.
                        if (isError) {
                            switch (jsonStr) {
                                case "session expire":
                                    progressDialog.dismiss();
                                    startLoginActivity();
                                    break;
                                default:
                                    progressDialog.dismiss();
                                    Toast.makeText(mContext, jsonStr, Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        } else {
                            try {
                                JSONObject jsonRoomObject = new JSONObject(jsonStr);
                                // getString throws when the response has no _id, which lands in
                                // the catch below and skips the reload.
                                String checkRoomId = jsonRoomObject.getString("_id");
                                // Only a response for this same room triggers the reload; any
                                // other id leaves the callback without further action.
                                if (checkRoomId.equals(RoomId)) {
                                    // Reload the organization so the saved rooms reflect the update
                                    String url = "https://api.example/api/v1/organizations/me";
                                    VolleyRequest.reqJsonObjectWithAuth(
                                            Request.Method.GET, url, null,
                                            session.getUserAuthToken(), new VolleyRequest.ServerStringCallback() {
                                                @Override
                                                public void onSuccess(@NonNull String jsonStr, @NonNull Boolean isError) {

                                                    // Same error handling as for the PUT, now applied to
                                                    // the organization fetch.
                                                    if (isError) {
                                                        switch (jsonStr) {
                                                            case "session expire":
                                                                progressDialog.dismiss();
                                                                startLoginActivity();
                                                                break;
                                                            default:
                                                                progressDialog.dismiss();
                                                                Toast.makeText(mContext, jsonStr,
                                                                        Toast.LENGTH_SHORT).show();
                                                                break;
                                                        }
                                                    } else {
                                                        progressDialog.dismiss();
                                                        Toast.makeText(mContext, "Room updated successfully",
                                                                Toast.LENGTH_SHORT).show();
                                                        // The fetched organization JSON is saved into the
                                                        // session before the room list is opened in
                                                        // R.id.FragmentHomeFrame under the tag ShowRooms.
                                                        OrganizationImplementation.saveOrgValues(session, jsonStr);
                                                        FragmentControllingClass.startFragment(
                                                                new ShowRoomsFragment(), fragmentManager,
                                                                R.id.FragmentHomeFrame, null, "ShowRooms",
                                                                false);
                                                    }

                                                }
                                            });
                                    // The dialog closes as soon as the reload is requested, unless
                                    // the user has closed it. The progress dialog and the stored
                                    // fragmentManager stay in use for the reload callback.
                                    if (getDialog() != null)
                                        getDialog().dismiss();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }


    @Override
    public void onClick(@NonNull View view) {
        // Both buttons share this handler and are told apart by view id.
        switch (view.getId()) {
            case R.id.buttonCancel_UR:
                getDialog().dismiss();
                break;

            case R.id.buttonUpdate_UR:
                // A new progress dialog replaces the field on each press, so the callbacks dismiss
                // the one shown for the latest request.
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage("Updating Room");
                progressDialog.show();

                String url = "https://api.example/api/v1/organizations/rooms/" + RoomId;
                // The field texts are read at the moment of the press, so every edit made up to
                // the click is sent.
                String NewRoomDisplay = changeRoomDisplay.getText().toString();
                String NewRoomDesc = changeRoomDescription.getText().toString();

                UpdateRoom(url, NewRoomDisplay, UpdatedType, NewRoomDesc);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog().getWindow() != null) {
            int width = getResources().getDisplayMetrics().widthPixels;
            // (7 * width) / 7 equals width for real screen sizes. For example, 1080 gives 7560 / 7
            // = 1080, so the dialog spans the full screen width and its height wraps the content.
            getDialog().getWindow().setLayout((7 * width) / 7,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Clears the session before closing the activity. mContext is the host activity, kept from
     * onCreateView, so the login screen opens even after the dialog is gone.
     */
    private void startLoginActivity() {
        Toast.makeText(mContext, "session expire", Toast.LENGTH_SHORT).show();
        session.logout();
        ((Activity) mContext).finish();
        Intent i = new Intent(mContext, LoginActivity.class);
        mContext.startActivity(i);
    }
}
