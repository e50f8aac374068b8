/*
 * Shows the organization's rooms as a grid and routes taps: a "Room" entry opens its devices and a
 * "Mode" entry opens the modes screen. The organization comes from the session's cached copy when
 * there is one; otherwise a GET to the organization endpoint fetches it and the reply is saved to
 * the session first. Pulling to refresh repeats that GET. Each path ends in setValuesToOrgObj,
 * which reads the organization back from the session and either fills the grid or, with no rooms,
 * swaps in an empty-state fragment.
 */
package com.obleto.homeautomation.smartHome.rooms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.GridView;
import android.widget.Toast;

import com.android.volley.Request;
import com.obleto.homeautomation.LoginActivity;
import com.obleto.homeautomation.R;
import com.obleto.homeautomation.ZeroDevicesFragment;
import com.obleto.homeautomation.model.Organization;
import com.obleto.homeautomation.model.Room;
import com.obleto.homeautomation.smartHome.devices.ShowDevicesFragment;
import com.obleto.homeautomation.smartHome.modes.ModesFragment;
import com.obleto.homeautomation.supportClasses.AppSingleton;
import com.obleto.homeautomation.supportClasses.FragmentControllingClass;
import com.obleto.homeautomation.supportClasses.OrganizationImplementation;
import com.obleto.homeautomation.supportClasses.Session;
import com.obleto.homeautomation.supportClasses.Variables;
import com.obleto.homeautomation.supportClasses.VolleyRequest;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class ShowRoomsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private Menu nav_Menu;
    private GridView gridView;
    private SwipeRefreshLayout swipeToRefreshDevices;
    private String url;
    /**
     * Assigned only in setValuesToOrgObj. showModesScreen reads it, and that method is reachable
     * only after the grid has been filled.
     */
    private Organization organization;
    /**
     * Once filled, this is the same list object the grid adapter holds, so a grid position indexes
     * it directly in the click, context-menu and navigation handlers.
     */
    private ArrayList<Room> rooms =new ArrayList<>();
    @NotNull
    private final Context mContext = AppSingleton.getContext();
    @Nullable
    private Session session ;


    public ShowRoomsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_show_devices, container, false);
        // The same endpoint serves the first load and every pull-to-refresh.
        url = "https://smarthome.example/api/v1/organizations/me";

        if (getActivity() != null) {
            NavigationView navigationView = getActivity().findViewById(R.id.nav_view);
            nav_Menu = navigationView.getMenu();
            session = new Session(mContext);
            gridView = view.findViewById(R.id.showDevicesList);
            swipeToRefreshDevices = view.findViewById(R.id.swipeToRefreshDevices);
            swipeToRefreshDevices.setOnRefreshListener(this);

            if (session != null) {
                // getOrgModel returns a string; checkRoomArray treats the literal "Null" as no
                // cached organization and fetches one.
                if (session.getOrgModel() !=null)
                    checkRoomArray(session.getOrgModel());
            }

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Dispatch uses the room's schema, not its type; an entry with any other
                    // schema does nothing on tap.
                    switch (rooms.get(position).getSchema()) {
                        case "Room":
                            showDevicesScreen(position);
                            break;
                        case "Mode":
                            showModesScreen();
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        return view;
    }

    /**
     * The request is posted to a Handler on the creating thread, and setRefreshing(false) runs
     * right after the request is queued, so the spinner stops before the reply arrives. The grid
     * updates later, when the callback saves and reloads the organization.
     */
    @Override
    public void onRefresh() {
        swipeToRefreshDevices.setRefreshing(true);
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (session != null) {
                    VolleyRequest.reqJsonObjectWithAuth(Request.Method.GET, url, null, session.getUserAuthToken(), new VolleyRequest.ServerStringCallback() {
                        @Override
                        public void onSuccess(@NonNull String result, @NonNull Boolean isError) {
                            // When isError is true, result holds a message rather than
                            // JSON. "session expire" logs out, and any other message is shown as a
                            // toast.
                            if(isError) {
                                switch (result) {
                                    case "session expire":
                                        startLoginActivity();
                                        break;
                                    default:
                                        Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
                                        break;
                                }
                            }
                            else {
                                Log.d("power_Event","" + result);
                                OrganizationImplementation.saveOrgValues(session, result);
                                setValuesToOrgObj();
                            }
                        }
                    });
                }
                swipeToRefreshDevices.setRefreshing(false);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            getActivity().setTitle("OTTO HOME");
            // Each resume shows "add rooms" and hides "add devices" in the drawer menu. nav_Menu
            // is set only if the activity existed during onCreateView.
            nav_Menu.findItem(R.id.addDevices).setVisible(false);
            nav_Menu.findItem(R.id.addRooms).setVisible(true);
        }
    }

    /**
     * Rebuilds rooms from the session's organization and attaches a new adapter; the context menu
     * is registered only when there is at least one room. With zero rooms, this fragment is
     * replaced in the home frame by ZeroDevicesFragment, which carries the hint text under
     * "notification", and a toast repeats the hint.
     */
    private void setValuesToOrgObj() {
        if (session != null) {
            organization = OrganizationImplementation.getOrganization(session);

            rooms = new ArrayList<>();
            if (organization.getRoomArrayList().size() > 0) {
                rooms = organization.getRoomArrayList();
                RoomsGridAdapter gridAdapter = new RoomsGridAdapter(mContext, rooms);
                gridView.setAdapter(gridAdapter);

                registerForContextMenu(gridView);
            }
            else
            {
                Bundle bundle = new Bundle();
                bundle.putString("notification", "Please add new room from the menu");
                FragmentControllingClass.startFragment(new ZeroDevicesFragment(), getFragmentManager(),R.id.FragmentHomeFrame, bundle, "BlankFrag",false);
                Toast.makeText(mContext, "Please add a room from the menu", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A cached string other than "Null" is used straight away; otherwise the organization is
     * fetched, stored, and then loaded the same way. Error replies are messages: "session expire"
     * logs out, and anything else is shown as a toast.
     */
    private void checkRoomArray(@NonNull String message) {
        if (!message.equals("Null")) {
            setValuesToOrgObj();
        } else {
            if (session != null) {
                VolleyRequest.reqJsonObjectWithAuth(Request.Method.GET, url, null, session.getUserAuthToken(), new VolleyRequest.ServerStringCallback() {
                    @Override
                    public void onSuccess(@NonNull String result, @NonNull Boolean isError) {
                        if(isError) {
                            switch (result) {
                                case "session expire":
                                    startLoginActivity();
                                    break;
                                default:
                                    Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        }
                        else {
                            OrganizationImplementation.saveOrgValues(session, result);
                            setValuesToOrgObj();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu, @NonNull View v,
                                    ContextMenuInfo menuInfo) {
        // Only the grid gets this menu, and its header shows the pressed room's name.
        if(v.getId()== R.id.showDevicesList)
        {
            AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
            menu.setHeaderTitle(rooms.get(info.position).getRoomName());

            // Mode entries get no items added, so their menu holds only the header.
            if(rooms.get(info.position).getSchema().equals("Mode"))
            {
                menu.setGroupVisible(info.position,false);
            }
            else
            {
                String[] menuOptions = getResources().getStringArray(R.array.menu_options);
                // Item ids equal the indexes in menu_options, so its first entry gets id 0.
                // onContextItemSelected switches on these ids, so reordering the array changes
                // which action each label runs.
                for (int i = 0; i<menuOptions.length; i++) {
                    menu.add(Menu.NONE, i, i, menuOptions[i]);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        // Builds a new Room from the pressed entry's name, type, id, description and schema,
        // passing null as the last constructor argument. The update dialog receives it under the
        // key "room".
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
        int listPosition = info.position;
        String roomName = rooms.get(listPosition).getRoomName();
        String roomId = rooms.get(listPosition).getRoomId();
        String roomType =rooms.get(listPosition).getRoomType();
        String roomDesc =rooms.get(listPosition).getRoomDesc();
        String roomSchema=rooms.get(listPosition).getSchema();
        Room room =new Room(roomName,roomType,roomId,roomDesc,roomSchema,null);
        Bundle bundle = new Bundle();
        bundle.putSerializable("room",room);
        UpdateRoomFragment updateRoomFragment;
        switch (item.getItemId()) {
            case  0:
                if (getFragmentManager() != null) {
                    updateRoomFragment= new UpdateRoomFragment();
                    updateRoomFragment.setArguments(bundle);
                    updateRoomFragment.show(getFragmentManager(), "UpdateRoom");
                }
                break;
            case 1:
                Toast.makeText(mContext, "Deleted", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
        return true;
    }

    private void showDevicesScreen(int position) {
        if (getFragmentManager() != null){
            Bundle bundle = new Bundle();
            // Variables is given the room id before the devices screen is created, and the device
            // list travels in the bundle under "devices".
            Variables.setRoom_ID(rooms.get(position).getRoomId());
            bundle.putSerializable("devices", rooms.get(position).getDevices());
            ShowDevicesFragment ShowDevicesFragment = new ShowDevicesFragment();
            ShowDevicesFragment.setArguments(bundle);
            // The fragment's toString serves as both its tag and its back-stack name. Adding the
            // transaction to the back stack lets Back return to this grid.
            getFragmentManager().beginTransaction().replace(R.id.FragmentHomeFrame, ShowDevicesFragment, "" + ShowDevicesFragment).addToBackStack("" + ShowDevicesFragment).commit();
        }
    }

    private void showModesScreen() {
        if(getFragmentManager()!=null)
        {
            Bundle bundle = new Bundle();
            // The organization's mode list travels under "modes"; unlike the devices screen, the
            // replace call here gets no tag.
            bundle.putSerializable("modes", organization.getModeArrayList());
            ModesFragment modesFragment = new ModesFragment();
            modesFragment.setArguments(bundle);
            getFragmentManager().beginTransaction().replace(R.id.FragmentHomeFrame, modesFragment).addToBackStack(""+modesFragment).commit();
        }
    }

    /**
     * Shared by both fetch callbacks: it shows the expiry toast and logs out, then, if still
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
