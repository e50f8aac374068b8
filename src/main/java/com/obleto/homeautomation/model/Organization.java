/*
 * Serializable snapshot of an organization. Its name and its room and mode lists are fixed at
 * construction, while the power, water and smart-home device lists are supplied later through
 * setters. The getters return the stored lists themselves, so changes a caller makes to a list
 * show up here.
 */
package com.obleto.homeautomation.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Organization implements Serializable {
    private final String orgName;
    private final ArrayList<Room> roomArrayList;
    private final ArrayList<Mode> modeArrayList;
    /**
     * Null until its setter runs, as are the water and smart-home lists; the settings screen reads
     * these three lists directly and builds its adapter from them.
     */
    private ArrayList<Device> powerDevices;
    private ArrayList<Device> waterDevices;
    private ArrayList<Device> smartHomeDevices;

    public ArrayList<Device> getWaterDevices() {
        return waterDevices;
    }

    public void setWaterDevices(ArrayList<Device> waterDevices) {
        this.waterDevices = waterDevices;
    }

    public ArrayList<Device> getSmartHomeDevices() {
        return smartHomeDevices;
    }

    public void setSmartHomeDevices(ArrayList<Device> smartHomeDevices) {
        this.smartHomeDevices = smartHomeDevices;
    }

    public String getOrgName() {
        return orgName;
    }

    public ArrayList<Room> getRoomArrayList() {
        return roomArrayList;
    }

    public ArrayList<Mode> getModeArrayList() {
        return modeArrayList;
    }

    public Organization(String orgName, ArrayList<Room> roomArrayList, ArrayList<Mode> modeArrayList) {
        this.orgName = orgName;
        this.roomArrayList = roomArrayList;
        this.modeArrayList = modeArrayList;
    }

    public ArrayList<Device> getPowerDevices() {
        return powerDevices;
    }

    public void setPowerDevices(ArrayList<Device> powerDevices) {
        this.powerDevices = powerDevices;
    }

}
