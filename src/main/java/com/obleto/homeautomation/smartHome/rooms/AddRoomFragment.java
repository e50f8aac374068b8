/*
 * Shows a dialog for creating a room: the user enters an id, name and description, picks a type
 * from a spinner, and Create sends these to the server as a JSON POST authorised with the session
 * token. When the reply carries an "_id", the organization is fetched again and stored in the
 * session, the room grid is shown in the home frame, and the dialog closes. Replies reading
 * "Unable to connect" or "session expire" are handled in both requests; the second logs the user
 * out and opens the login screen.
 */
package com.obleto.homeautomation.smartHome.rooms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Request;
import com.obleto.homeautomation.LoginActivity;
import com.obleto.homeautomation.R;
import com.obleto.homeautomation.model.Organization;
import com.obleto.homeautomation.supportClasses.AppSingleton;
import com.obleto.homeautomation.supportClasses.FragmentControllingClass;
import com.obleto.homeautomation.supportClasses.OrganizationImplementation;
import com.obleto.homeautomation.supportClasses.Session;
import com.obleto.homeautomation.supportClasses.VolleyRequest;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Pattern;

public class AddRoomFragment extends DialogFragment implements View.OnClickListener {


    private Button buttonCreateRoom;
    private Button buttonCancleRoom;
    private EditText editTextRoomName;
    private EditText editTextRoomDes;
    private EditText editTextRoomId;
    @NotNull
    private final Context mContext = AppSingleton.getContext();
    private FragmentManager fragmentManager;
    @Nullable
    private Session session;
    @Nullable
    private String RoomType;
    @Nullable
    private String OrganizationName;


    public AddRoomFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_add_room, container, false);
        session = new Session(mContext);
        // Captured here for the success callback, which later replaces the home frame's content
        // with the room grid through the activity's manager.
        fragmentManager = getActivity().getSupportFragmentManager();

        Organization organization = OrganizationImplementation.getOrganization(session);
        OrganizationName=organization.getOrgName();

        editTextRoomName = view.findViewById(R.id.editTextRoomName);
        buttonCancleRoom=view.findViewById(R.id.buttonCancel_AR);
        editTextRoomId = view.findViewById(R.id.editTextRoomId);
        editTextRoomDes=view.findViewById(R.id.editTextRoomDes);
        buttonCreateRoom =view.findViewById(R.id.buttonCreateRoom);

        Spinner mySpinner=view.findViewById(R.id.spinnerRoomTypes);

        // The spinner lists the room_types string array in array order, using one layout for both
        // the closed view and the dropdown.
        String[] roomTypes = getResources().getStringArray(R.array.room_types);


        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext,R.layout.spinner_item,roomTypes);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        mySpinner.setAdapter(adapter);

        mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(@NonNull AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the room_types array through the adapter, so the stored
                // text is always one of its entries.
                RoomType =parent.getItemAtPosition(position).toString();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        buttonCreateRoom.setOnClickListener(this);
        buttonCancleRoom.setOnClickListener(this);
        return view;
    }

    /**
     * Sends the new room and reacts to the reply; nothing is sent when session is null. The body
     * looks like {"_id": id, "name": name, "type": type, "description": desc}. A JSONException
     * while building it is only printed, and the request still goes out with whatever keys were
     * added.
     */
    private void addNewRoomToDB(String idNew,String nameNew,String descNew,String typeNew) {

        JSONObject params=new JSONObject();
        try {
            params.put("_id",idNew);
            params.put("name",nameNew);
            params.put("type",typeNew);
            params.put("description",descNew);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url="https://smarthome.example/api/v1/organizations/rooms/";

        if (session != null) {
            VolleyRequest.reqJsonObjectWithAuth(Request.Method.POST, url, params, session.getUserAuthToken(), new VolleyRequest.ServerStringCallback() {
                @Override
                public void onSuccess(@NonNull String result, @NonNull Boolean isError) {
                    // The callback's result string doubles as a status: two fixed texts are
                    // matched first. isError is not consulted, so any other text, an error message
                    // included, reaches the JSON parse below.
                    switch (result) {
                        case "Unable to connect":
                            Toast.makeText(mContext, "Please check your connection", Toast.LENGTH_SHORT).show();
                            break;
                        case "session expire":
                            Toast.makeText(mContext, "session expire", Toast.LENGTH_SHORT).show();
                            session.logout();
                            // The dialog may be cancelled by now; login opens only while attached.
                            if (getActivity() != null) {
                                Intent intent = new Intent(mContext, LoginActivity.class);
                                startActivity(intent);
                                getActivity().finish();
                            }
                            break;
                        default:
                            try {
                                // The response must carry an "_id" field; otherwise getString
                                // throws, the server's message is shown and the dialog stays open.
                                JSONObject jsonObject = new JSONObject(result);
                                String successMessage = jsonObject.getString("_id");
                                if (successMessage.matches(Pattern.quote(successMessage))) {
                                    Toast.makeText(mContext, "Room added successfully", Toast.LENGTH_SHORT).show();
                                    // After a confirmed insert, the whole organization is reloaded
                                    // so the session cache includes the new room before
                                    // ShowRoomsFragment reads it.
                                    VolleyRequest.reqJsonObjectWithAuth(Request.Method.GET, "https://smarthome.example/api/v1/organizations/me", null, session.getUserAuthToken(), new VolleyRequest.ServerStringCallback() {
                                        @Override
                                        public void onSuccess(@NonNull String result, @NonNull Boolean isError) {
                                            switch (result) {
                                                case "Unable to connect":
                                                    Toast.makeText(mContext, "Please check your connection", Toast.LENGTH_SHORT).show();
                                                    break;
                                                case "session expire":
                                                    startLoginActivity();
                                                    break;
                                                default:
                                                    OrganizationImplementation.saveOrgValues(session, result);
                                                    // Replaces whatever is in FragmentHomeFrame with a
                                                    // fresh room grid, which reads the organization just
                                                    // saved.
                                                    FragmentControllingClass.startFragment(new ShowRoomsFragment(), fragmentManager, R.id.FragmentHomeFrame, null, "ShowRooms", false);

                                            }
                                        }
                                    });
                                    // The dialog is dismissed as soon as the refresh is queued,
                                    // not when it completes, unless the user has cancelled it.
                                    if (getDialog() != null)
                                        getDialog().dismiss();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
                            }
                            break;

                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle("OTTO HOME");
        // Titles are set on every resume. The window is stretched to the screen width, since 7 *
        // width / 7 gives back width (1080 pixels stay 1080), and its height wraps the content.
        getDialog().setTitle("Add Room");
        int width = getResources().getDisplayMetrics().widthPixels;
        getDialog().getWindow().setLayout(7 * width/7, WindowManager.LayoutParams.WRAP_CONTENT);
    }



    /**
     * Dispatches on the pressed view's id; for Create, only the id field is validated.
     */
    @Override
    public void onClick(@NonNull View view) {
        switch(view.getId())
        {
            case R.id.buttonCreateRoom:
                String name=editTextRoomName.getText().toString();
                String desc=editTextRoomDes.getText().toString();
                String id=editTextRoomId.getText().toString();
                // Only an empty id is rejected here; name and description may be empty and are
                // sent as "" in the request.
                if (id.matches(""))
                {
                    Toast.makeText(mContext, "Room name can not be contain space", Toast.LENGTH_SHORT).show();
                }
                else
                    addNewRoomToDB(id, name,desc,RoomType);
                break;
            case R.id.buttonCancel_AR:
                // Cancel closes the dialog without sending anything.
                getDialog().dismiss();
                break;
        }

    }

    /**
     * Used when the session expires during the organization reload: it logs out, then, if still
     * attached, closes the host activity and opens the login screen.
     */
    private void startLoginActivity() {
        Toast.makeText(mContext, "session expire", Toast.LENGTH_SHORT).show();
        session.logout();
        if (getActivity() != null) {
            getActivity().finish();
            startActivity(new Intent(mContext, LoginActivity.class));
        }
    }
}
