/*
 * Dialog that collects a start and an end date for the graph through two nested date pickers, and
 * tells a listener when it closes. The dates live in static fields, so the nested picker fragments
 * write into them directly and also update the static text views. Set closes the dialog only when
 * both dates are chosen; Cancel closes it at once. Either way onDismiss forwards to the listener
 * given to setOnDismissListener, which then reads getDates.
 */
package com.obleto.homeautomation.smartPower;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.obleto.homeautomation.R;

import java.util.Calendar;

public class GraphFilterDialogFragment extends DialogFragment implements View.OnClickListener{

    /**
     * These are static so the static picker classes can reach them. They point at live views only
     * between onCreateView and onDestroyView.
     */
    private  static TextView textStartDate, textEndDate;
    /**
     * The string "null" marks an unset date. A set value is day/month/year with no zero padding
     * and months counted from 1.
     */
    private static String startDate = "null", EndDate = "null";
    private DialogInterface.OnDismissListener onDismissListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_graph_filter_dialog, container, false);
        // A new dialog starts with no dates chosen, as its fields show.
        startDate = "null";
        EndDate = "null";

        Button buttonDates = rootView.findViewById(R.id.setGraphDates);
        buttonDates.setOnClickListener(this);

        Button buttonDialogCancel = rootView.findViewById(R.id.cancelDialog_Graph);
        buttonDialogCancel.setOnClickListener(this);

        textStartDate = rootView.findViewById(R.id.setStartDate);
        textEndDate = rootView.findViewById(R.id.setEndDate);

        textStartDate.setOnClickListener(this);
        textEndDate.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The static fields would otherwise keep this view tree, and its activity, reachable.
        textStartDate = null;
        textEndDate = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Multiplying by 7/7 leaves the full screen width. The height wraps the content.
        int width = (metrics.widthPixels * 7/7);
        getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.setGraphDates:
                GraphDates();
                break;
            case R.id.cancelDialog_Graph:
                getDialog().dismiss();
                break;
            case R.id.setStartDate:
                DialogFragment fragment = new GetStartDate();
                fragment.show(getFragmentManager(), "StartDate");
                break;
            case R.id.setEndDate:
                DialogFragment f = new GetEndDate();
                f.show(getFragmentManager(), "EndDate");
                break;
        }
    }

    private void GraphDates() {
        // Both dates must differ from the "null" marker before the dialog closes; otherwise a
        // toast asks for a date and the dialog stays open.
        if(!startDate.equals("null") && !EndDate.equals("null")){
            getDialog().dismiss();
        }else
            Toast.makeText(getContext(), "Select any Date", Toast.LENGTH_SHORT).show();

    }

    /**
     * Returns the current static values. Either value can still be the "null" marker, for example
     * after Cancel.
     */
    public String[] getDates(){
        return new String[]{startDate, EndDate};
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is optional, so a dismissal without one only closes the dialog.
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

    public static class GetStartDate extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The start picker always opens on today's date with no limits.
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getContext(), this, year, month, day);
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            // DatePicker months are zero-based, so one is added before storing.
            startDate = day + "/" + (month+1) + "/" + year;
            textStartDate.setText(startDate);
        }
    }

    public static class GetEndDate extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (startDate.equals("null")) {
                // No start date chosen yet: open on today without a minimum date
                final Calendar c = Calendar.getInstance();
                return new DatePickerDialog(getContext(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            }
            // Splits the stored d/M/yyyy string back into its parts and makes the month zero-based
            // again for Calendar and DatePicker.
            String[] parts = startDate.split("/");
            Calendar calendar = Calendar.getInstance();
            // The minimum is the day after the start date. A lenient Calendar carries a day past
            // the month's end into the next month, so day 31 of a 31-day month plus one becomes
            // day 1 of the following month. The time of day stays the current one.
            calendar.set(Integer.parseInt(parts[2]), Integer.parseInt(parts[1])-1, Integer.parseInt(parts[0])+1);
            int year = Integer.parseInt(parts[2]);
            int month = Integer.parseInt(parts[1])-1;
            int day = Integer.parseInt(parts[0]);

            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), this, year, month, day);
            // With this minimum, an end date on or before the start date cannot be picked.
            datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());

            return datePickerDialog;
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Stored in the same d/M/yyyy form as the start date.
            EndDate = day + "/" + (month+1) + "/" + year;
            textEndDate.setText(EndDate);
        }
    }


}
