/*
 * Backs a list view with one row per phase. Each item is a list of doubles read by fixed index and
 * shown as text in the row's fields.
 */
package com.obleto.homeautomation.smartPower;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obleto.homeautomation.R;

import java.util.ArrayList;

class EventsListAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Each inner list must hold at least four values: index 0 is current, 1 voltage, 2 power and 3
     * energy. Fewer values make getView throw IndexOutOfBoundsException.
     */
    private ArrayList<ArrayList<Double>> array = new ArrayList<>();

    public EventsListAdapter(Context mContext, ArrayList<ArrayList<Double>> array){
        this.mContext = mContext;
        this.array = array;
    }

    @Override
    public int getCount() {
        return array.size();
    }

    @Override
    public Object getItem(int position) {
        return array.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row is reused as is; a new row is inflated only when none is given.
        if(convertView==null)
            convertView = inflater.inflate(R.layout.all_event_list, parent, false);

        ViewHolder viewHolder = new ViewHolder();

        ArrayList<Double> item = array.get(position);

        viewHolder.textViewCurrent = convertView.findViewById(R.id.textViewCurrent);
        viewHolder.textViewEnergy = convertView.findViewById(R.id.textViewEnergy);
        viewHolder.textViewPower = convertView.findViewById(R.id.textViewPower);
        viewHolder.textViewVoltage = convertView.findViewById(R.id.textViewVoltage);
        viewHolder.textViewPhase = convertView.findViewById(R.id.textViewPhaseTitle);

        // The phase number is the position plus one, so the first row reads "PHASE 1".
        viewHolder.textViewPhase.setText("PHASE " + (position+1));
        viewHolder.textViewCurrent.setText(item.get(0).toString());
        // The text views are filled in a different order from the indexes; the mapping is what
        // matters: energy comes from index 3, power from index 2.
        viewHolder.textViewEnergy.setText(item.get(3).toString());
        viewHolder.textViewPower.setText(item.get(2).toString());
        viewHolder.textViewVoltage.setText(item.get(1).toString());

        return convertView;
    }

    private class ViewHolder{
        TextView textViewPhase;
        TextView textViewCurrent;
        TextView textViewPower;
        TextView textViewEnergy;
        TextView textViewVoltage;
    }
}
