/*
 * Shows the organization's modes, taken from the "modes" argument, in a grid and lets the user act
 * on them. Tapping a cell posts an activate request for that mode and only logs the reply. A long
 * press opens a context menu built from the modes_options array. Item 0 opens ModeDevicesFragment
 * with the mode's id and settings; item 1 deletes the mode on the server and redraws the grid on
 * success. The click handler, the menu and the delete callback all index the same modes list by
 * grid position, so that list must stay in step with what the adapter shows.
 */
package com.obleto.homeautomation.smartHome.modes;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.obleto.homeautomation.R;
import com.obleto.homeautomation.model.Mode;
import com.obleto.homeautomation.model.ModeSetting;
import com.obleto.homeautomation.supportClasses.AppSingleton;
import com.obleto.homeautomation.supportClasses.Session;
import com.obleto.homeautomation.supportClasses.VolleyRequest;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Shows the modes of the organization in a grid.
 * Tapping a mode activates it; the context menu
 * shows the devices of a mode or removes it.
 *
 */
public class ModesFragment extends Fragment {

    private GridView gridView;
    private Context mContext;
    private Session session;
    private String modeID;

    /**
     * Replaced in onCreateView by the argument list. ShowModes builds its adapter from this same
     * list, so grid positions map straight onto its indexes.
     */
    private ArrayList<Mode> modes = new ArrayList<>();

    public ModesFragment() {

        // Required empty public constructor
    }

//    Creating Adapter to display modes
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_modes_layout, container, false);
        mContext = getContext();
        gridView = view.findViewById(R.id.showDevicesList);
        session = new Session(mContext);

        // The fragment must be created with arguments holding "modes", because getArguments() is
        // dereferenced without a check.
        modes = (ArrayList<Mode>) getArguments().getSerializable("modes");
        ShowModes(modes);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position comes from the tapped cell, and that cell was built from this same
                // list.
                modeID = modes.get(position).getModeId();
                Log.d("MODES_FRAGMENT", "" + modeID);
                String url = "https://api.example/api/v1/organizations/modes/" + modeID + "/activate";

                // The request has no body. Both the success and error listeners only log, so the
                // user gets no feedback from a tap.
                JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.POST, url, null,
                        new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("MODES_FRAGMENT", "" + response);

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("MODES_FRAGMENT", "" + error);

                    }
                });

                // With zero retries, Volley sends the activate POST once and does not repeat it
                // after a timeout.
                jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0
                        , DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                AppSingleton.getInstance().addToRequestQueue(jsonArrayRequest);
            }
        });
        return view;
    }

//    Sets the adapter content to the given modes
    private void ShowModes(ArrayList<Mode> modeArray){

        // A fresh adapter is built on each call, so after a delete the grid shows the shortened
        // list.
        ModesGridAdapter adapter = new ModesGridAdapter(mContext, modeArray);
        gridView.setAdapter(adapter);
        registerForContextMenu(gridView);
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle("OTTO HOME");
    }

    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu, @NonNull View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        //        Context menu for GridView
        if (v.getId() == R.id.showDevicesList) {

            // For a long press on the grid, menuInfo carries the pressed cell's position, which
            // indexes modes.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            menu.setHeaderTitle(modes.get(info.position).getModeName());

            String[] menuItems = getResources().getStringArray(R.array.modes_options);
            for (int press = 0; press < menuItems.length; press++) {

                // Each item's id and order are its index in modes_options. onContextItemSelected
                // switches on that id.
                menu.add(Menu.NONE, press, press, menuItems[press]);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {

        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int modeIndex = menuInfo.position;

        // The mode is looked up again from the position stored with the menu, not from the header
        // set earlier.
        modeID = modes.get(modeIndex).getModeId();
        ArrayList<ModeSetting> modeDeviceSetting = modes.get(modeIndex).getSettings();
        Log.d("MODES_FRAGMENT", "" + modeID);
        // Item ids are the indexes of the modes_options entries
        switch (item.getItemId()) {
            case 0: {
                Bundle modeDetails = new Bundle();
                modeDetails.putString("modeId", modeID);
                modeDetails.putSerializable("modeSettings", modeDeviceSetting);
                ModeDevicesFragment modeDevices = new ModeDevicesFragment();
                modeDevices.setArguments(modeDetails);
                // The devices screen replaces FragmentModesFrame and is added to the back stack,
                // so Back returns to this grid.
                getFragmentManager().beginTransaction().replace(R.id.FragmentModesFrame, modeDevices).addToBackStack("ModeDevices").commit();
                break;
            }
            case 1: {
                // The DELETE URL is the modes base path plus the id, e.g. "…/modes/" +
                // "home_night".
                DeleteMode("https://api.example/api/v1/organizations/modes/" + modeID, modes.get(modeIndex));
                break;
            }
        }
        return true;
    }

    private void DeleteMode(String URL, final Mode mode) {

        // Once the server has deleted the mode it leaves the grid; a refusal shows the server's
        // message.
        VolleyRequest.reqJsonObjectWithAuth(Request.Method.DELETE, URL, null, session.getUserAuthToken(),
                new VolleyRequest.ServerStringCallback() {
            @Override
            public void onSuccess(String server_response, @NonNull Boolean isError) {
                if (isError) {
                    // On the error path, the callback's marker or message string is shown to the
                    // user as it is.
                    Toast.makeText(mContext, server_response, Toast.LENGTH_SHORT).show();
                } else {
                    // Removes the Mode object captured when the menu item was chosen, then
                    // rebuilds the adapter so positions match again.
                    modes.remove(mode);
                    ShowModes(modes);
                }
            }
        });
    }
}
