/*
 * Serializable device record whose id is fixed at construction, while its event value, added flag
 * and creation text can change through setters. The full constructor fills the descriptive fields
 * and starts the event at 0 and the added flag at false. The three-argument constructor sets only
 * id, hub and event, leaving name, type, description, room and metadata null.
 */
package com.obleto.homeautomation.model;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public class Device implements Serializable {
    private final String deviceId;
    private String deviceName;
    private String hubId;
    private String deviceType;
    private String deviceDesc;
    private int deviceEvent;
    private String roomName;
    private boolean isDeviceAdded;
    private String metaData;

    public String getMetaData() {
        return metaData;
    }

    public boolean isDeviceAdded() {
        return isDeviceAdded;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setDeviceAdded(boolean deviceAdded) {
        isDeviceAdded = deviceAdded;
    }

    /**
     * Set in neither constructor, so it stays null until setCreated is called.
     */
    private String created;

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public Device(String deviceId, String deviceName, @Nullable String hubId, String deviceType, @Nullable String deviceDesc, String roomName, @Nullable String metaData) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.hubId = hubId;
        this.deviceEvent = 0;
        this.deviceType = deviceType;
        this.deviceDesc = deviceDesc;
        this.roomName = roomName;
        this.isDeviceAdded = false;
        this.metaData = metaData;
    }

    public void setDeviceEvent(int deviceEvent) {
        this.deviceEvent = deviceEvent;
    }

    /**
     * The added flag keeps its default of false here as well, so it matches objects built by the
     * full constructor.
     */
    public Device(String deviceId, String hubId, int deviceEvent) {
        this.deviceId = deviceId;
        this.hubId = hubId;
        this.deviceEvent = deviceEvent;

    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getHubId() {
        return hubId;
    }

    public int getDeviceEvent() {
        return deviceEvent;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getDeviceDesc() {
        return deviceDesc;
    }
}
