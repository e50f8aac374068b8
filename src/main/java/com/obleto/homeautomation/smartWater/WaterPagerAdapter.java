/*
 * Supplies the two pages of the water device screen: page 0 is ShowWaterEventFragment and page 1
 * is WaterAnalyticsFragment. Both pages get a new bundle holding the device and the two event
 * strings given to the constructor.
 */
package com.obleto.homeautomation.smartWater;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.obleto.homeautomation.model.Device;

public class WaterPagerAdapter extends FragmentStatePagerAdapter {

    private Device waterDevice;
    private String waterEvent;
    private String motorEvent;

    WaterPagerAdapter(FragmentManager fm, Device device, String waterEvent, String motorEvent) {
        super(fm);
        this.waterDevice = device;
        this.waterEvent = waterEvent;
        this.motorEvent = motorEvent;
    }

    @Override
    public Fragment getItem(int position) {

        // A fresh bundle is made on every call, so each fragment gets its own; its keys match
        // those WaterAnalyticsFragment reads.
        Bundle bundle = new Bundle();

        bundle.putSerializable("waterDevice", waterDevice);
        bundle.putSerializable("waterEvent", waterEvent);
        bundle.putSerializable("motorEvent", motorEvent);

        switch (position) {
            case 0:
                ShowWaterEventFragment fragmentOne = new ShowWaterEventFragment();

                fragmentOne.setArguments(bundle);

                return fragmentOne;

            case 1:
                WaterAnalyticsFragment fragmentTwo = new WaterAnalyticsFragment();
                fragmentTwo.setArguments(bundle);

                return fragmentTwo;

            // getCount returns 2, so the pager asks only for positions 0 and 1.
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return 2;
    }
}
