package com.obleto.homeautomation.smartHome.modes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obleto.homeautomation.R;
import com.obleto.homeautomation.model.Device;

import java.util.ArrayList;

/**
 * Custom ListView adapter for showing devices
 * with special interfaces for adding devices to
 * a mode and removing them from it.
 *
 */
class ModesDevicesListAdapter extends BaseAdapter {

    //    Context places in the List View
    private final Context mContext;
//    ArrayList of all the device objects
    private ArrayList<Device> myModel = new ArrayList<>();
    //    Listeners variables & getting the built interface
    private customAddListener myListener;
    private customDeleteListener mydelListener;

    //    Board the custom adapter, its like taking a boat with the right context and a list view cargo
    ModesDevicesListAdapter(Context context, ArrayList<Device> myModel) {

        mContext = context;
        this.myModel = myModel;

    }

//    Custom delete list
    interface customDeleteListener {
        /**
         * Delete handlers receive the device id and the list item itself.
         */
        void onButtonClickListener(String deviceid, Device myDevice);
    }

    //    Custom add list
    interface customAddListener {
        /**
         * Add handlers receive a new Device holding only id, hub id and an event value, not the
         * list item.
         */
        void onButtonClickListener(Device myDevice);
    }

    //    Method to set the delete listener
    void setCustomDelButtonListener(customDeleteListener listener) {
        this.mydelListener = listener;
    }

    //    Method to set the add listener
    void setCustomButtonListener(customAddListener listener) {
        this.myListener = listener;
    }

    @Override
    public int getCount() {

//        Returns the maximum number of objects in ArrayList
        return myModel.size();
    }

    @Override
    public Object getItem(int position) {

//        Returns the object specified by the index passed in
        return myModel.get(position);
    }

    /**
     * Ids are plain positions, so they shift when the list changes and are not stable.
     */
    @Override
    public long getItemId(int position) {

//        Returns the objects specified index
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // This method is called continuously of as many as there are in getCount()
//        and for as many times as we see them
//        Instantiate inflater to grab the view from XML
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A passed convertView is a reused row, so every value and listener below is set again on
        // each call.
        if (convertView == null) {

            // checking if view from list is in cache, must have multiple layout if more than 1
            if (inflater != null) {

                convertView = inflater.inflate(R.layout.modes_devices_list_item, parent, false);
                // Grab "Layout Inflater" to be used to set our custom layout on this fragment.
                // Specify Layout to inflate, what its parent is and attach it to parent explicitly.
            }
        }

//        ViewHolder class is a container and not a view (Its an object hold object) . ViewHolder class stores the type of objects it can hold
        final ViewHolder holder = new ViewHolder();
        // The holder is rebuilt and never stored as a tag, so the views are looked up on every
        // bind.
        holder.deviceName = convertView.findViewById(R.id.device_Name_modes);
        holder.room_Name_modes = convertView.findViewById(R.id.room_Name_modes);

        holder.deviceName.setText(myModel.get(position).getDeviceName());
        holder.room_Name_modes.setText(myModel.get(position).getRoomName());

        holder.modeSettingItemLayout = convertView.findViewById(R.id.modeSettingItemLayout);
        holder.deviceEvent = convertView.findViewById(R.id.toggleButtonMode);

        holder.addDeviceButton = convertView.findViewById(R.id.addDevice_modes);
        // position is captured per bind. Reattaching the listener keeps a reused row pointing at
        // its current item.
        holder.addDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (myListener != null) {

                    String deviceID = myModel.get(position).getDeviceId();
                    String hubID = myModel.get(position).getHubId();

                    // The toggle state at the moment of the tap picks the event: checked sends 1,
                    // unchecked sends 0.
                    if (holder.deviceEvent.isChecked()) {

                        // 1 for device on
                        myListener.onButtonClickListener(new Device(deviceID, hubID, 1));
                    } else {

                        // 0 for device off
                        myListener.onButtonClickListener(new Device(deviceID, hubID, 0));
                    }

                }
            }
        });

        holder.deleteDeviceButton = convertView.findViewById(R.id.deleteDevice_modes);
        holder.deleteDeviceButton.setEnabled(false);
        holder.deleteDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mydelListener != null) {

                    mydelListener.onButtonClickListener(myModel.get(position).getDeviceId(), myModel.get(position));
                }
            }
        });

        // Both branches set the color and both buttons, because a reused row still holds the
        // previous item's states. Added rows can only be deleted; other rows can only be added.
        if (myModel.get(position).isDeviceAdded()) {

            holder.modeSettingItemLayout.setBackgroundResource(R.color.colorAccent);
            holder.addDeviceButton.setEnabled(false);
            holder.deleteDeviceButton.setEnabled(true);

        } else {

            holder.modeSettingItemLayout.setBackgroundResource(R.color.backgroundColor);
            holder.deleteDeviceButton.setEnabled(false);
            holder.addDeviceButton.setEnabled(true);
        }

        return convertView;
    }

    //    ViewHolder class to hold as many views as needed per list item
    private class ViewHolder {

        ToggleButton deviceEvent;
        TextView deviceName;
        TextView room_Name_modes;
        Button addDeviceButton;
        Button deleteDeviceButton;
        LinearLayout modeSettingItemLayout;
    }
}
