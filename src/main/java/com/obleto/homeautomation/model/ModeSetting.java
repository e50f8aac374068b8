/*
 * Pairs a fixed setting id with one Device; both references are final and are set only by the
 * constructor.
 */
package com.obleto.homeautomation.model;

import java.io.Serializable;

public class ModeSetting implements Serializable {
    private final String settingId;
    private final Device deviceSetting;

    public ModeSetting(String settingId, Device deviceSetting) {
        this.settingId = settingId;
        this.deviceSetting = deviceSetting;
    }


    public String getSettingId() {
        return settingId;
    }

    public Device getDeviceSetting() {
        return deviceSetting;
    }
}
