/*
 * Shows an empty-state message passed in as the "notification" argument and sets the host
 * activity's title whenever the fragment resumes.
 */
package com.obleto.homeautomation;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ZeroDevicesFragment extends Fragment {

    private TextView blankScreenNotification;
    String notificationText;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_zero_devices, container, false);
        blankScreenNotification = v.findViewById(R.id.blankScreenNotification);
        // The creator must supply arguments; getArguments() returns null otherwise and this line
        // throws.
        blankScreenNotification.setText(getArguments().getString("notification"));
        Log.d("BlankFrag", "" + getArguments().getString("notification"));

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getActivity() is null while the fragment is detached, so the title is set only when it
        // is attached.
        if (getActivity() != null) {
            getActivity().setTitle("OTTO HOME");
        }
    }
}
