/*
 * Fills a grid with one cell per phase title. Each cell shows its title, one of two flip panels
 * chosen by flipValue at the same position, and, once any power events are present, that
 * position's current, voltage and power readings. The titles, the flag array and the event list
 * are all read by the same position, so the array and a non-empty event list must be at least as
 * long as the titles.
 */
package com.obleto.homeautomation.smartPower.PowerPhases;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obleto.homeautomation.R;

import java.util.ArrayList;

public class PhasesTitleGridAdapter extends BaseAdapter {

    private final Context mContext;
    private ArrayList<String> phases = new ArrayList<> ();
    private final boolean[] flipValue;
    private final ArrayList<PowerEventsModel> event;

    //=================  constructor  =====================================================================================
    public PhasesTitleGridAdapter( Context mContext, ArrayList<String> phases, boolean[] flipValue,
                                   ArrayList<PowerEventsModel> event) {
        this.phases = phases;
        this.mContext = mContext;
        this.flipValue = flipValue;
        this.event = event;
    }
    //=======================================================================================================================




    @Override
    public int getCount() {
        return phases.size ();
    }

    @Override
    public Object getItem( int position) {
        return phases.get( position);
    }

    @Override
    public long getItemId( int i) {
        // The id is just the position, the same index getItem uses.
        return i;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService ( Context.LAYOUT_INFLATER_SERVICE );
        View gridView = convertView;
        // A recycled cell is reused as it is, so the panel visibility below is set on both
        // branches to clear what the previous position left.
        if (gridView == null) {
            gridView = inflater.inflate ( R.layout.power_phases_list_item, parent, false );
        }
        TextView textViewTitle = gridView.findViewById ( R.id.textViewPhaseTitle );
        textViewTitle.setText ( phases.get( position ) );
        //================ data flip according to status ===================================
        if (flipValue[position]) {
            LinearLayout myLayout = gridView.findViewById ( R.id.phasesFlip1 );
            myLayout.setVisibility ( View.GONE );
            gridView.findViewById ( R.id.phasesFlip2 ).setVisibility ( View.VISIBLE );
        } else {
            LinearLayout myLayout = gridView.findViewById ( R.id.phasesFlip2 );
            myLayout.setVisibility ( View.GONE );
            gridView.findViewById ( R.id.phasesFlip1 ).setVisibility ( View.VISIBLE );
        }
        //==================================================================================
        if (event.size () > 0) {
            PowerEventsModel eventsModel = event.get ( position );
            TextView current = gridView.findViewById ( R.id.phaseCurrent );
            TextView voltage = gridView.findViewById ( R.id.phaseVoltage );
            TextView power = gridView.findViewById ( R.id.phasePower );
            // Each Double is printed with toString, so 2.5 becomes "Current : 2.5 A".
            current.setText ( String.format ( "Current : %s A" , eventsModel.getCurrent ().toString () ) );
            voltage.setText ( String.format ( "Power :  %s W" , eventsModel.getPower ().toString () ) );
            power.setText ( String.format ( "Voltage :  %s V" , eventsModel.getVoltage ().toString () ) );
        }
        return gridView;
    }
}
