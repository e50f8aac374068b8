package com.obleto.homeautomation.smartHome.devices;

/**
 * Pairs a device name, fixed at construction, with an event string that setDeviceEvent can
 * replace; the constructor takes the name first, then the event.
 */
class DevicesEventModel {
    private String deviceEvent;
    private final String deviceName;

    DevicesEventModel(String deviceName, String deviceEvent) {
        this.deviceEvent = deviceEvent;
        this.deviceName = deviceName;
    }

    String getDeviceEvent() {
        return deviceEvent;
    }

    String getDeviceName() {
        return deviceName;
    }

    void setDeviceEvent(String deviceEvent) {
        this.deviceEvent = deviceEvent;
    }
}
