/*
 * Builds one settings row per Device in the list. Device types starting with "Power" get a date
 * button, "WaterTank" gets high and low water-level inputs, and every other type gets a third
 * block. The add and delete buttons turn the typed level into an Alert and pass it, with "Add" or
 * "Del", to the listener set through settingListener. The date button opens DatePickerFragment
 * with the row's device, and the chosen date reaches the callback stored by onPowerSetting as
 * yyyyMMdd text. Both callbacks must be registered before the user taps, since the handlers call
 * them directly.
 */
package com.obleto.homeautomation.settings;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obleto.homeautomation.R;
import com.obleto.homeautomation.model.Alert;
import com.obleto.homeautomation.model.Device;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * This is settings view adapter class
 */
class EditSettingsListAdapter extends BaseAdapter {

    private final FragmentManager fragmentManager;
    private final Context mContext;
    /**
     * Replaced in the constructor by the caller's list reference, so getCount and getView always
     * read that list as it currently stands.
     */
    private ArrayList<Device> myModel = new ArrayList<>();
    private settingListener myListener;
    /**
     * Static so that the static DatePickerFragment, which holds no adapter reference, can reach
     * it. One registration is shared by every adapter instance and stays until it is replaced.
     */
    private static settingPower powerSettingDate;

    EditSettingsListAdapter(Context context, ArrayList<Device> model, FragmentManager fragmentManager) {
        mContext = context;
        myModel = model;
        this.fragmentManager = fragmentManager;
    }

    void settingListener(settingListener listener){
        myListener = listener;
    }

    void onPowerSetting(settingPower settingPower){
        powerSettingDate = settingPower;
    }

    /**
     * Receives an Alert built from a row's level field, with status "Add" or "Del" naming the
     * button that was pressed.
     */
    interface settingListener {
        void onAlertListener(Alert alert, String status);
    }

    /**
     * Receives the row's device and the picked date as eight digits in yyyyMMdd form.
     */
    interface settingPower {
        void onPowerSetting(Device device, String date);
    }

    @Override
    public int getCount() {
        return myModel.size();
    }

    @Override
    public Object getItem(int pos) {
        return myModel.get(pos);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids follow list order rather than the device.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled row is reused. Otherwise a new one is inflated without being attached,
        // because the list attaches the returned view itself.
        if (convertView == null) {
            if (inflater != null) {
                convertView = inflater.inflate(R.layout.edit_settings_list_item, parent, false);
            }
        }

        // Views are looked up again on every call; the holder exists so that the click listeners
        // below can reach this row's fields.
        final ViewHolder holder = new ViewHolder();
        holder.deviceName = convertView.findViewById(R.id.device_Name_settings);
        holder.room_Name_settings = convertView.findViewById(R.id.room_Name_settings);
        holder.WaterLevelLayout = convertView.findViewById(R.id.waterLevelLayout);
        holder.layoutSH = convertView.findViewById(R.id.layoutSH);
        holder.deviceName.setText(myModel.get(position).getDeviceName());
        holder.room_Name_settings.setText(myModel.get(position).getRoomName());

        holder.editTextHighLevel = convertView.findViewById(R.id.editTextHighLevel);

        holder.editTextLowLevel = convertView.findViewById(R.id.editTextLowLevel);

        holder.ImageButtonAddHigh = convertView.findViewById(R.id.ImageButtonAddHigh);
        // Each listener captures position and holder, so a press always acts on the device shown
        // in this row; high buttons read the high field with "Higher", and low buttons read the
        // low field with "Lower".
        holder.ImageButtonAddHigh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAlertModel(holder.editTextHighLevel, position, "Higher", "Add");
            }
        });
        holder.ImageButtonDelHigh = convertView.findViewById(R.id.ImageButtonDelHigh);
        holder.ImageButtonDelHigh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAlertModel(holder.editTextHighLevel, position, "Higher", "Del");
            }
        });

        holder.ImageButtonAddLow = convertView.findViewById(R.id.ImageButtonAddLow);
        holder.ImageButtonAddLow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAlertModel(holder.editTextLowLevel, position, "Lower", "Add");
            }
        });
        holder.ImageButtonDelLow = convertView.findViewById(R.id.ImageButtonDelLow);
        holder.ImageButtonDelLow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAlertModel(holder.editTextLowLevel, position, "Lower", "Del");
            }
        });

        holder.setPowerSettingDate = convertView.findViewById(R.id.setPowerSettingDate);
        holder.setPowerSettingDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // putSerializable requires Device to be Serializable; the dialog gets its own copy
                // of the row's device through the arguments.
                DatePickerFragment datePickerFragment = new DatePickerFragment();
                Bundle bundle = new Bundle();
                // The dialog reads it back under the same "powerDevice" key.
                bundle.putSerializable("powerDevice", myModel.get(position));
                datePickerFragment.setArguments(bundle);
                datePickerFragment.show(fragmentManager, "PowerDateDialog");
            }
        });

        // The device type decides which settings block is shown.
        String deviceType = myModel.get(position).getDeviceType();

        // The prefix check runs before the switch, so any type beginning with "Power" takes this
        // branch. Every branch sets all three blocks, so a recycled row never keeps the visibility
        // left by its previous device.
        if(deviceType.startsWith("Power")){
            holder.setPowerSettingDate.setVisibility(View.VISIBLE);
            holder.WaterLevelLayout.setVisibility(View.GONE);
            holder.layoutSH.setVisibility(View.GONE);
        }else{
            switch (deviceType) {
                case "WaterTank":
                    holder.layoutSH.setVisibility(View.GONE);
                    holder.WaterLevelLayout.setVisibility(View.VISIBLE);
                    holder.setPowerSettingDate.setVisibility(View.GONE);
                    break;
                default:
                    holder.WaterLevelLayout.setVisibility(View.GONE);
                    holder.setPowerSettingDate.setVisibility(View.GONE);
                    holder.layoutSH.setVisibility(View.VISIBLE);
                    break;
            }
        }

        return convertView;
    }

    /**
     * Empty text shows a toast; otherwise the text is parsed as an int, and only values up to 100
     * become an Alert. For example, "80" in the high field with Add yields Alert(device, 80,
     * "Higher") and status "Add", while "150" shows a toast and nothing is sent.
     */
    private void setAlertModel(EditText levelSetting, int position, String triggerType, String status) {
        String level = levelSetting.getText().toString();
        if(!level.matches("")) {

            int waterLevel = Integer.parseInt(level);

            if(waterLevel<=100) {
                Alert newAlert = new Alert(myModel.get(position), waterLevel, triggerType);

                myListener.onAlertListener(newAlert, status);
            }else{
                Toast.makeText(mContext,"Water level should not be greater than 100", Toast.LENGTH_SHORT).show();
            }
        }else{
            Toast.makeText(mContext,"You need to enter some value", Toast.LENGTH_SHORT).show();

        }
    }

    private class ViewHolder {
        TextView deviceName;
        TextView room_Name_settings;
        EditText editTextHighLevel;
        EditText editTextLowLevel;
        ImageButton ImageButtonAddHigh;
        ImageButton ImageButtonAddLow;
        ImageButton ImageButtonDelLow;
        ImageButton ImageButtonDelHigh;
        LinearLayout WaterLevelLayout;
        LinearLayout layoutSH;
        TextView setPowerSettingDate;


    }

    /**
     * Date dialog for one power device. It opens on the date taken when the fragment was created
     * and hands the pick to the adapter's static callback.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        private Device device;

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            FragmentActivity activity = getActivity();

            // Reads the device the adapter stored under "powerDevice" and keeps it in a field so
            // that onDateSet can pass it on.
            device = (Device) getArguments().getSerializable("powerDevice");

            return new DatePickerDialog(activity, this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
            year = selectedYear;
            month = selectedMonth;
            day = selectedDay;
            // The picker's month is zero-based like Calendar.set, while MM prints it one-based, so
            // month 0 and day 5 end the text with 0105.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
            Calendar calendar = Calendar.getInstance();
            calendar.set(selectedYear, selectedMonth, day);
            Date date = calendar.getTime();
            powerSettingDate.onPowerSetting(device, format.format(date));
        }
    }
}
