/*
 * Feeds rooms to a grid, and each row shows the room's name, a count line and an icon picked by
 * room type. A room whose type is "Mode" stands for the organization's modes, so its count comes
 * from the organization stored in the session rather than from the room itself. Other rooms count
 * their own devices.
 */
package com.obleto.homeautomation.smartHome.rooms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obleto.homeautomation.R;
import com.obleto.homeautomation.model.Organization;
import com.obleto.homeautomation.model.Room;
import com.obleto.homeautomation.supportClasses.OrganizationImplementation;
import com.obleto.homeautomation.supportClasses.Session;

import java.util.ArrayList;

class RoomsGridAdapter extends BaseAdapter
{
    private final Context mContext;
    /**
     * The constructor replaces this with the caller's list without copying it.
     */
    private ArrayList<Room> roomsArray = new ArrayList<>();

    RoomsGridAdapter(Context c, ArrayList<Room> roomsArray) {
        this.mContext=c;
        this.roomsArray = roomsArray;
    }

    @Override
    public int getCount() {
        return roomsArray.size();
    }

    @Override
    public Object getItem(int i) {
        return roomsArray.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View row, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled row is reused; a new one is inflated only when none is passed in.
        if(row==null) {
            if (inflater != null) {
                row = inflater.inflate(R.layout.all_rooms_list_row, viewGroup, false);
            }
        }
        TextView textName = row.findViewById(R.id.textViewAllDevicesGridRow_Rooms);
        textName.setText(roomsArray.get(i).getRoomName());

        TextView textCount = row.findViewById(R.id.textViewCountDevicesGridRow_Rooms);
        // For "Mode" rows the count is read fresh from the session each time the row is drawn, so
        // it follows the last saved organization.
        if(roomsArray.get(i).getRoomType().equals("Mode"))
        {
            Session session = new Session(mContext);
            Organization organization = OrganizationImplementation.getOrganization(session);
            int modesNum =organization.getModeArrayList().size();
            // The singular form is used for exactly one: 1 gives "1 Mode", while 0 or 3 give "0
            // Modes" and "3 Modes". The device branch below follows the same rule.
            if(modesNum==1)
                textCount.setText(String.format("%s Mode", modesNum));
            else
                textCount.setText(String.format("%s Modes", modesNum));
        }
        else
        {
            int deviceNum = roomsArray.get(i).getDevices().size();
            if(deviceNum==1)
            textCount.setText(String.format("%s Device", deviceNum));
            else
                textCount.setText(String.format("%s Devices", deviceNum));
        }
        ImageView img = row.findViewById(R.id.imageViewAllDevicesGridRow_Rooms);

        img.setImageResource(returnImageID(i));

        return row;
    }

    /**
     * Maps the room's type string to a drawable by exact, case-sensitive matching. Any type not
     * listed, such as "Bedroom" with a lower-case r, falls back to ic_others.
     */
    private int returnImageID(int position)
    {
        int imgID = R.drawable.ic_others;
        switch (roomsArray.get(position).getRoomType()) {
            case "BedRoom":
                imgID = R.drawable.ic_bedroom;
                break;
            case "Kitchen":
                imgID = R.drawable.ic_kitchen;
                break;
            case "Lounge":
                imgID = R.drawable.ic_lounge;
                break;
            case "Outdoor":
                imgID = R.drawable.ic_outdoor;
                break;
            case "LivingRoom":
                imgID = R.drawable.ic_livingroom;
                break;
            case "Hall":
                imgID = R.drawable.ic_hall;
                break;
            case "StudyRoom":
                imgID = R.drawable.ic_study;
                break;
            case "Utilities":
                imgID = R.drawable.ic_utilies;
                break;
            case "Mode":
                imgID = R.drawable.ic_mode;
                break;
        }
        return imgID;
    }
}
