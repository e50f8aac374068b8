/*
 * Shows two tabs for one device, power readings and a graph, in a ViewPager linked to a TabLayout.
 * onCreateView reads the device id from the "id" argument and gives it to the inner adapter, which
 * passes it to each page fragment's newInstance. Without arguments the pager gets no adapter and
 * no tabs are built.
 */
package com.obleto.homeautomation.smartPower;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obleto.homeautomation.R;

public class ControlEventAndGraphFragment extends Fragment {

    /**
     * Kept as a field so the tab listener below can switch pages on it.
     */
    private ViewPager viewPager;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_control_event_and_graph, container, false);

        viewPager = rootView.findViewById(R.id.viewPager);
        TabLayout tabLayout = rootView.findViewById(R.id.tab_layout_power);

        Bundle bundle = getArguments();
        if(bundle!=null){
            String deviceID = bundle.getString("id");

            // The child fragment manager is used because the pages are nested inside this
            // fragment, so they follow its lifecycle.
            ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager(), deviceID);
            viewPager.setAdapter(viewPagerAdapter);
            // setupWithViewPager takes each tab's title from getPageTitle and creates one tab per
            // page.
            tabLayout.setupWithViewPager(viewPager);

            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Selecting a tab moves the pager to the page at the same position.
                    viewPager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getActivity()!=null)
            getActivity().setTitle("OTTO HOME");
    }

    /**
     * Maps pager positions to pages: 0 is the readings list and 1 is the graph. getCount fixes the
     * count at two, so no other position is requested. Any other position would fall back to page
     * 0.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter{
        final String deviceID;

        ViewPagerAdapter(FragmentManager fm, String deviceID) {
            super(fm);
            this.deviceID = deviceID;
        }

        @Override
        public Fragment getItem(int position) {

            Bundle bundle = new Bundle();
            bundle.putString("id", deviceID);

            switch (position){
                case 0:
                    return ShowPowerEventsFragment.newInstance(deviceID);
                case 1:
                    return GraphFragment.newInstance(deviceID);
            }
            return ShowPowerEventsFragment.newInstance(deviceID);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position){
                case 0:
                    return "POWER READINGS";
                case 1:
                    return "GRAPH";
            }
            // The fallback title matches the fallback page in getItem.
            return "POWER READINGS";
        }
    }
}
