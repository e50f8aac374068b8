/*
 * Serializable room with a fixed name, type, id, description and schema, plus the list of devices
 * in it.
 */
package com.obleto.homeautomation.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;

public class Room implements Serializable {
    private final String roomName;
    private final String roomType;
    private final String roomId;
    private final String roomDesc;
    private final String schema;
    private ArrayList<Device> Devices;

    public String getRoomId() {
        return roomId;
    }

    /**
     * Stores the device list as given, without copying it, so getDevices returns the caller's own
     * list.
     */
    public Room(String roomName, String roomType, String roomId, @Nullable String roomDesc, String schema, ArrayList<Device> devices) {
        this.roomName = roomName;
        this.roomType = roomType;
        this.roomId = roomId;
        this.roomDesc = roomDesc;
        this.schema = schema;
        Devices = devices;
    }

    public String getSchema() {
        return schema;
    }

    public String getRoomDesc() {
        return roomDesc;
    }

    /**
     * Builds a placeholder room for modes: the name is "Modes", every other text field is "Mode",
     * and no device list is set, so getDevices returns null.
     */
    public Room() {
        this.roomName = "Modes";
        this.roomType = "Mode";
        this.roomId = "Mode";
        this.roomDesc = "Mode";
        this.schema = "Mode";
    }

    public ArrayList<Device> getDevices() {
        return Devices;
    }

    public String getRoomName() {
        return roomName;
    }

    public String getRoomType() {
        return roomType;
    }
}
