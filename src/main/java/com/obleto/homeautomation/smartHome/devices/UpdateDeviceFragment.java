/*
 * Shows a dialog for editing a device's display name and description, filled from a Device passed
 * as the "device" argument. Update shows a progress dialog and sends the new values in a PUT to
 * the device's URL, using the session's auth token. If the response carries the same _id, a GET of
 * the organization follows; its data is saved into the session, and the room's device list is
 * rebuilt and shown in ShowDevicesFragment. A "session expire" error from either request logs the
 * user out and opens the login screen; other errors appear as a toast.
 */
package com.obleto.homeautomation.smartHome.devices;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.obleto.homeautomation.LoginActivity;
import com.obleto.homeautomation.R;
import com.obleto.homeautomation.model.Device;
import com.obleto.homeautomation.supportClasses.AppSingleton;
import com.obleto.homeautomation.supportClasses.FragmentControllingClass;
import com.obleto.homeautomation.supportClasses.OrganizationImplementation;
import com.obleto.homeautomation.supportClasses.Session;
import com.obleto.homeautomation.supportClasses.Variables;
import com.obleto.homeautomation.supportClasses.VolleyRequest;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateDeviceFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Set in the constructor from AppSingleton rather than from the host activity, so it is usable
     * before the fragment is attached.
     */
    @NotNull
    private Context mContext;
    private Session session;
    @Nullable
    private ProgressDialog progressDialog;
    private EditText changeDevDisplay;
    private EditText changeDevDesc;
    /**
     * Read from the "device" argument. It forms the PUT URL and is compared with the _id in the
     * response.
     */
    private String DevId;

    @Nullable
    private FragmentManager fragmentManager;

    public UpdateDeviceFragment(){
        mContext=AppSingleton.getContext();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_update_device,container,false);
        session=new Session(mContext);
        // Kept so the GET callback, which runs later, can swap in the device list without looking
        // the manager up again.
        fragmentManager=getFragmentManager();

        changeDevDisplay=view.findViewById(R.id.editTextDevDisplay_UD);
        changeDevDesc=view.findViewById(R.id.editTextDevDes_UD);

        Button btnCancel=view.findViewById(R.id.buttonCancel_UD);
        Button btnUpdate=view.findViewById(R.id.buttonUpdate_UD);

        btnCancel.setOnClickListener(this);
        btnUpdate.setOnClickListener(this);

       // With no arguments, DevId stays null and both text fields start empty.
       if(getArguments()!=null){

           Device dev= (Device) getArguments().getSerializable("device");

           // The device name is both the dialog title and the starting text of the display-name
           // field.
           String title=dev.getDeviceName();
           getDialog().setTitle(title);

           String description=dev.getDeviceDesc();
           DevId=dev.getDeviceId();

           changeDevDisplay.setText(title);
           changeDevDesc.setText(description);

       }
       return view;
    }

    @Override
    public void onClick(@NonNull View view) {

        switch (view.getId()){
            case R.id.buttonCancel_UD:
                // Cancel only closes the dialog; no request is made.
                getDialog().dismiss();
                break;
            case R.id.buttonUpdate_UD:
                // The dialog stays shown across both requests. It is dismissed on a PUT error or an
                // unexpected answer, or in the callback of the follow-up GET.
                progressDialog=new ProgressDialog(getContext());
                progressDialog.setMessage("Updating Devices");
                progressDialog.show();

                String url="https://smarthome.example/api/v1/organizations/rooms/devices/"+DevId;

                // The current field texts are sent as they are, including empty strings.
                UpdateDevices(url,changeDevDisplay.getText().toString(),changeDevDesc.getText().toString());

                break;

            default:

        }

    }

    /**
     * Sizing is done in onResume because the dialog window exists by then. 7*width/7 is the full
     * screen width, e.g. 1080 gives 7560/7 = 1080, and the height wraps the content.
     */
    @Override
    public void onResume() {
        super.onResume();

        Resources resources=getResources();

        DisplayMetrics displayMetrics=resources.getDisplayMetrics();

        int width=displayMetrics.widthPixels;

            getDialog().getWindow().setLayout(7*width/7, ViewGroup.LayoutParams.WRAP_CONTENT);

    }

    /**
     * The PUT body carries only "name" and "description". The callback's isError flag tells
     * whether response is an error message or the server's JSON body.
     */
    private void UpdateDevices(final String url, final String display, final String des){
        JSONObject object=new JSONObject();

        try {
            object.put("name",display);
            object.put("description",des);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        VolleyRequest.reqJsonObjectWithAuth(Request.Method.PUT
                , url, object, session.getUserAuthToken(), new VolleyRequest.ServerStringCallback() {
                    @Override
                    public void onSuccess(@NonNull String response, @NonNull Boolean isError) {
                        Log.d("Device_Response_Offline", ""+response);

                        if(isError){

                            progressDialog.dismiss();

                            // Only the exact text "session expire" leads to logout; any other
                            // error text is shown to the user as is.
                            switch (response){
                                case "session expire":
                                    startLoginActivity();
                                    break;
                                default:
                                    Toast.makeText(mContext,response,Toast.LENGTH_SHORT).show();
                            }
                        }else {

                            try {
                                JSONObject object1=new JSONObject(response);

                                String id=object1.getString("_id");

                                // A matching _id is the only case treated as success. A different
                                // id or an unparsable body closes the progress dialog without a
                                // message.
                                if(id.equals(DevId)){
                                    Toast.makeText(mContext,"Devices updated successfully",Toast.LENGTH_SHORT).show();

                                    // API call to get me
                                    VolleyRequest.reqJsonObjectWithAuth(Request.Method.GET, "https://smarthome.example/api/v1/organizations/me"
                                            , null, session.getUserAuthToken(), new VolleyRequest.ServerStringCallback() {
                                                @Override
                                                public void onSuccess(@NonNull String response, @NonNull Boolean isError) {
                                                    Log.d("Device_Response_Offline", ""+response);
                                                    // The progress dialog closes on every GET outcome,
                                                    // before the result is handled.
                                                    progressDialog.dismiss();

                                                    if(isError){
                                                        switch (response){
                                                            case "session expire":
                                                                startLoginActivity();
                                                                break;

                                                            default:
                                                                Toast.makeText(mContext,response,Toast.LENGTH_SHORT).show();
                                                                break;
                                                        }

                                                    }else {
                                                        ShowDevicesFragment showDevicesFragment=new ShowDevicesFragment();

                                                        Bundle bundle=new Bundle();

                                                        // Runs before getRoomDevices, which is handed the
                                                        // same session.
                                                        OrganizationImplementation.saveOrgValues(session,response);

                                                        // The list shown is for the room in
                                                        // Variables.getRoom_ID, not necessarily the room of
                                                        // the edited device.
                                                        bundle.putSerializable("devices",OrganizationImplementation.getRoomDevices(Variables.getRoom_ID(),session));
                                                        showDevicesFragment.setArguments(bundle);

                                                        // The same bundle is set as the fragment's arguments
                                                        // and also passed to startFragment, under the tag
                                                        // "ShowDevices".
                                                        FragmentControllingClass.startFragment(showDevicesFragment,fragmentManager,R.id.FragmentHomeFrame,bundle,"ShowDevices",false);
                                                        // Unless the user has closed it already.
                                                        if(getDialog()!=null)
                                                            getDialog().dismiss();

                                                    }

                                                }
                                            });
                                }else
                                    progressDialog.dismiss();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                progressDialog.dismiss();
                            }

                        }
                    }
                });

    }

    /**
     * Logs out first. Finishing the activity and opening LoginActivity happen only while the
     * fragment is still attached to an activity; otherwise only the logout takes effect.
     */
    private void startLoginActivity(){

        Toast.makeText(mContext,"session expire",Toast.LENGTH_SHORT).show();
        session.logout();

        if(getActivity()!=null){
            getActivity().finish();
            startActivity(new Intent(mContext, LoginActivity.class));
        }
    }

}
