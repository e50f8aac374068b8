/*
 * Serializable, named group of per-device settings with a fixed id and name. The constructor
 * replaces the field's initial empty list with the caller's list, so a null argument leaves
 * settings null, and getSettings hands out that same list.
 */
package com.obleto.homeautomation.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Mode implements Serializable {
    private final String modeId;
    private final String modeName;
    private ArrayList<ModeSetting> settings = new ArrayList<>();

    public Mode(String modeId, String modeName, ArrayList<ModeSetting> settings) {
        this.modeId = modeId;
        this.modeName = modeName;
        this.settings = settings;
    }

    public ArrayList<ModeSetting> getSettings() {
        return settings;
    }

    public String getModeId() {
        return modeId;
    }

    public String getModeName() {
        return modeName;
    }
}
