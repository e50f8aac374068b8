/*
 * Supplies Mode entries to a grid, drawing each as a row with the mode's name and one fixed home
 * icon. The caller's list is held directly, so positions in getItem and getView index straight
 * into it.
 */
package com.obleto.homeautomation.smartHome.modes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obleto.homeautomation.R;
import com.obleto.homeautomation.model.Mode;

import java.util.ArrayList;

class ModesGridAdapter extends BaseAdapter {

    private final Context mContext;
    private ArrayList<Mode> modes = new ArrayList<>();

    ModesGridAdapter(Context c,ArrayList<Mode> array) {
        mContext=c;
        modes =array;
    }

    @Override
    public int getCount() {
        return modes.size();
    }

    @Override
    public Object getItem(int i) {
        return modes.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, e.g. the third mode has id 2.
        return i;
    }

    @Override
    public View getView(int i, View row, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled row is reused as it is; only a null one is inflated. If no inflater is
        // available, the method returns null.
        if(row==null) {
            if (inflater != null) {
                row = inflater.inflate(R.layout.all_devices_list_row, viewGroup, false);
            }
        }

        if(row != null){
            TextView text = row.findViewById(R.id.textViewAllDevicesGridRow);
            text.setText(modes.get(i).getModeName());

            ImageView img = row.findViewById(R.id.imageViewAllDevicesGridRow);
            img.setImageResource(R.drawable.ic_home_black_24dp);

        }
        return row;
    }
}
