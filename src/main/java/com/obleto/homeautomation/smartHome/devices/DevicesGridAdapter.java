/*
 * Feeds a grid of Device rows, each shown as an icon and the device name. getView reuses
 * convertView when given, then picks the icon: a type starting with "Power" gets a fixed power
 * icon, and ten listed types go through returnImageID. That method uses fixed icons for some types
 * and, for the rest, changeImageState to choose an on or off icon from the device's integer event.
 * The adapter holds the list passed to its constructor, not a copy.
 */
package com.obleto.homeautomation.smartHome.devices;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obleto.homeautomation.R;
import com.obleto.homeautomation.model.Device;

import java.util.ArrayList;

import org.jetbrains.annotations.Contract;

class DevicesGridAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<Device> deviceArrayList;

    DevicesGridAdapter(Context context, ArrayList<Device> devicesModelArrayList) {
        mContext = context;
        deviceArrayList = devicesModelArrayList;
    }

    @Override
    public int getCount() {
        return deviceArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return deviceArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so an id follows the position, not the device, when
        // the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row is reused as is and only the fields set below change, which is why an
        // unlisted type keeps the old row's content.
        if (convertView==null){
            convertView=inflater.inflate(R.layout.all_devices_list_row,parent,false);
        }

        ImageView imageViewAllDevicesGridRow=convertView.findViewById(R.id.imageViewAllDevicesGridRow);
        // A null device type throws NullPointerException at startsWith.
        String deviceType=deviceArrayList.get(position).getDeviceType();
        // A prefix match, so for example "PowerMeter" also takes this branch, and it is checked
        // before the exact type names below.
        if(deviceType.startsWith("Power")){
            imageViewAllDevicesGridRow.setImageResource(R.drawable.ic_power);
            String devicename=deviceArrayList.get(position).getDeviceName();
            TextView textViewAllDevicesGridRow=convertView.findViewById(R.id.textViewAllDevicesGridRow);
            textViewAllDevicesGridRow.setText(devicename);
        }else {
            // The numbers in typeIndex only tell listed types from unlisted ones. An unlisted type
            // matches no case, so the reused row keeps its previous image and text.
            int typeIndex = -1;
            switch (deviceType) {
                case "Light":
                    typeIndex = 3;
                    break;
                case "Fountain":
                    typeIndex = 2;
                    break;
                case "Camera":
                    typeIndex = 1;
                    break;
                case "WaterTank":
                    typeIndex = 0;
                    break;
                case "Door":
                    typeIndex = 4;
                    break;
                case "Plug":
                    typeIndex = 9;
                    break;
                case "Fan":
                    typeIndex = 5;
                    break;
                case "Ac":
                    typeIndex = 6;
                    break;
                case "Tv":
                    typeIndex = 8;
                    break;
                case "Curtain":
                    typeIndex = 7;
                    break;
            }
            // All ten indices share one branch, so the icon comes from returnImageID, not from the
            // index value.
            switch (typeIndex) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    imageViewAllDevicesGridRow.setImageResource(returnImageID(position));
                    String devicename=deviceArrayList.get(position).getDeviceName();
                    TextView textViewAllDevicesGridRow=convertView.findViewById(R.id.textViewAllDevicesGridRow);
                    textViewAllDevicesGridRow.setText(devicename);
                    break;
            }
        }
        return convertView;
    }

    /**
     * Door, Light, Tv, Fan, Ac and Curtain icons depend on the event value; Camera, WaterTank,
     * Plug and Fountain always get the same icon. An unlisted type returns 0, which getView never
     * uses because it calls this only for listed types.
     */
    private int returnImageID(int position) {
        int image=0;
        String type=deviceArrayList.get(position).getDeviceType();
        int value=deviceArrayList.get(position).getDeviceEvent();
        switch (type){
            case "Door":
            case "Light":
            case "Tv":
            case "Fan":
            case "Ac":
            case "Curtain":
                image= changeImageState(type,value);
                break;
            case "Camera":
                image=R.drawable.ic_camera;
                break;
            case "WaterTank":
                image=R.drawable.ic_water;
                break;
            case "Plug":
                image=R.drawable.ic_smart_plug;
                break;
            case "Fountain":
                image=R.drawable.ic_fountain;
                break;
        }
        return image;
    }

    /**
     * Every type but Tv shows its off icon only for event 0 and its on icon for any other value,
     * so Door with event 1 or 7 shows opened either way. Tv tests differently: only event 10001
     * shows ic_tv_close, and 0 shows ic_tv. Any other type returns 0.
     */
    @Contract(pure = true)
    private int changeImageState(@NonNull String type, int value){
        int image=0;
        switch (type){
            case "Door":
                image = value == 0 ? R.drawable.ic_door_closed : R.drawable.ic_door_opened;
                break;
            case "Light":
                image = value == 0 ? R.drawable.ic_light_close : R.drawable.ic_light_open;
                break;
            case "Fan":
                image = value == 0 ? R.drawable.ic_fan_close : R.drawable.ic_fan_open;
                break;
            case "Ac":
                image = value == 0 ? R.drawable.ic_ac_close : R.drawable.ic_ac_open;
                break;
            case "Curtain":
                image = value == 0 ? R.drawable.ic_curtain_close : R.drawable.ic_curtain_open;
                break;
            case "Tv":
                image = value == 10001 ? R.drawable.ic_tv_close : R.drawable.ic_tv;
                break;
        }
        return image;
    }
}
