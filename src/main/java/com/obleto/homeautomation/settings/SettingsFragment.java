/*
 * Shows the settings menu with three buttons, each of which opens EditSettingFragment with a "key"
 * argument of "SmartHome", "Power" or "Water" to match the button. The fragment is handed to
 * FragmentControllingClass.startFragment for the FragmentHomeFrame container under the tag
 * "editSetting".
 */
package com.obleto.homeautomation.settings;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obleto.homeautomation.R;
import com.obleto.homeautomation.supportClasses.FragmentControllingClass;

/**
 * This is Controll Settings view
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {

    Button settingSH, settingsSP, settingsSW;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        settingSH = view.findViewById(R.id.buttonSetSetting_SH);
        settingSH.setOnClickListener(this);

        settingsSP = view.findViewById(R.id.buttonSetSetting_SP);
        settingsSP.setOnClickListener(this);


        settingsSW = view.findViewById(R.id.buttonSetSetting_SW);
        settingsSW.setOnClickListener( this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // getFragmentManager returns null while the fragment is detached, and then a tap opens
        // nothing.
        if(getFragmentManager()!=null) {
            EditSettingFragment fragmentsettingSH = new EditSettingFragment();
            Bundle bundle = new Bundle();

            // This fragment is the click listener only for these three buttons, so every click it
            // receives sets a key.
            switch (v.getId()) {
                case R.id.buttonSetSetting_SH:
                    bundle.putString("key", "SmartHome");
                    break;
                case R.id.buttonSetSetting_SP:
                    bundle.putString("key", "Power");
                    break;
                case R.id.buttonSetSetting_SW:
                    bundle.putString("key", "Water");
                    break;
            }

            fragmentsettingSH.setArguments(bundle);
            FragmentControllingClass.startFragment(fragmentsettingSH, getFragmentManager(), R.id.FragmentHomeFrame, bundle, "editSetting", true);
        }
    }
}
