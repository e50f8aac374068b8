/*
 * Serializable record with no setters that holds a device, an integer event value and a criteria
 * string; the settings screen sends these three as an alert's criteria, value and deviceId.
 */
package com.obleto.homeautomation.model;

import java.io.Serializable;

public class Alert implements Serializable {
    private Device device;
    private int eventValue;
    private String Criteria;

    public Alert(Device device, int eventValue, String criteria) {
        this.device = device;
        this.eventValue = eventValue;
        Criteria = criteria;
    }


    public Device getDevice() {
        return device;
    }

    public int getEventValue() {
        return eventValue;
    }

    public String getCriteria() {
        return Criteria;
    }
}
