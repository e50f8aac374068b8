/*
 * Holds process-wide configuration and shared state for the app: fixed endpoint URLs, the MQTT
 * topic and credentials, an offline copy of the organization/rooms JSON, and static fields that
 * one part of the app sets and another reads through static getters and setters. Every member is
 * static, so all callers share a single value and a setter overwrites it for everyone. The mutable
 * fields start out null and have no synchronization, so a getter called before its setter returns
 * null.
 */
package com.obleto.homeautomation.supportClasses;

import android.support.annotation.NonNull;

import java.util.UUID;

public class Variables {
    /**
     * A random UUID created once when the class is first initialized, so each app process gets a
     * different value. It must stay declared above clientId, because static initializers run in
     * textual order; if clientId came first it would join id while it is still null and end in the
     * text "null".
     */
    private static final String id = UUID.randomUUID().toString();
    /**
     * The + segment is the MQTT single-level wildcard, so this one subscription matches the Events
     * messages of every Hub id instead of a single device.
     */
    @NonNull
    public static final String subscribeTopic = "iot-2/type/Hub/id/+/evt/Events/fmt/json";
    @NonNull
    public static final String devicesUrl = "https://events.example/events/";
    @NonNull
    public static final String devicesEventUrl = "https://api.example/api/v001/organizations/rooms/devices/";
    /**
     * A fixed prefix plus the per-process UUID from id, so two running copies of the app never
     * share an MQTT client id; under MQTT a broker drops an existing connection when another
     * client connects with the same id.
     */
    @NonNull
    public static final String clientId = "a:YOUR_ORG_ID:"+id;

    //Credentials for MQTT
    @NonNull
    public static final String MQTT_HOST = "ssl://YOUR_ORG_ID.messaging.internetofthings.ibmcloud.com:8883";
    @NonNull
    public static final String USER_NAME = "YOUR_API_KEY";
    @NonNull
    public static final String PASSWORD = "YOUR_API_TOKEN";

    // Offline sample of the organization/rooms response
    public static String roomResponseOffline = "{\n" +
            "    \"_id\": \"DemoOrg\",\n" +
            "    \"description\": \"IoT Company.\",\n" +
            "    \"schema\": \"Organization\",\n" +
            "    \"created\": 20180208221756,\n" +
            "    \"rooms\": [\n" +
            "        {\n" +
            "            \"_id\": \"DemoOrg_TestRoom\",\n" +
            "            \"name\": \"TestRoom001\",\n" +
            "            \"type\": \"Office\",\n" +
            "            \"description\": \"Room For Testing.\",\n" +
            "            \"organizationId\": \"DemoOrg\",\n" +
            "            \"schema\": \"Room\",\n" +
            "            \"devices\": [\n" +
            "                {\n" +
            "                    \"_id\": \"DemoOrg_TestRoom_HubMacAddress001\",\n" +
            "                    \"roomId\": \"DemoOrg_TestRoom\",\n" +
            "                    \"type\": \"Hub\",\n" +
            "                    \"name\": \"HubMacAddress001\",\n" +
            "                    \"description\": \"Test Description\",\n" +
            "                    \"schema\": \"Device\"\n" +
            "                },\n" +
            "                {\n" +
            "                    \"_id\": \"DemoOrg_TestRoom_LightMacAddress001\",\n" +
            "                    \"hubId\": \"DemoOrg_TestRoom_HubMacAddress001\",\n" +
            "                    \"roomId\": \"DemoOrg_TestRoom\",\n" +
            "                    \"type\": \"Light\",\n" +
            "                    \"name\": \"Light 001\",\n" +
            "                    \"description\": \"Test Description\",\n" +
            "                    \"schema\": \"Device\"\n" +
            "                }\n" +
            "            ]\n" +
            "        },\n" +
            "        {\n" +
            "            \"_id\": \"DemoOrg_Utilities\",\n" +
            "            \"name\": \"Utilities\",\n" +
            "            \"type\": \"Utilities\",\n" +
            "            \"description\": \"Room For Testing.\",\n" +
            "            \"organizationId\": \"DemoOrg\",\n" +
            "            \"schema\": \"Room\",\n" +
            "            \"devices\": [\n" +
            "                {\n" +
            "                    \"_id\": \"PowerMqttTestingEsp02\",\n" +
            "                    \"roomId\": \"DemoOrg_Utilities\",\n" +
            "                    \"type\": \"Power\",\n" +
            "                    \"name\": \"Power 001\",\n" +
            "                    \"description\": \"Test Description\",\n" +
            "                    \"schema\": \"Device\"\n" +
            "                },\n" +
            "                {\n" +
            "                    \"_id\": \"SmartPlug01\",\n" +
            "                    \"roomId\": \"DemoOrg_TestRoom\",\n" +
            "                    \"type\": \"SmartPlug\",\n" +
            "                    \"name\": \"Smart Plug 001\",\n" +
            "                    \"description\": \"Test Description\",\n" +
            "                    \"schema\": \"Device\"\n" +
            "                },\n" +
            "                {\n" +
            "                    \"_id\": \"Demoorg_TestRoom_WaterMac001_OverHead\",\n" +
            "                    \"roomId\": \"DemoOrg_TestRoom\",\n" +
            "                    \"type\": \"WaterTank\",\n" +
            "                    \"name\": \"Water Device 001\",\n" +
            "                    \"description\": \"Test Description\",\n" +
            "                    \"metadata\": {\n" +
            "                        \"level\": 72,\n" +
            "                         \"motor\": true\n" +
            "                    },\n" +
            "                    \"schema\": \"Device\"\n" +
            "                },\n" +
            "                {\n" +
            "                    \"_id\": \"Demoorg_TestRoom_WaterMac002_Underground\",\n" +
            "                    \"roomId\": \"DemoOrg_TestRoom\",\n" +
            "                    \"type\": \"WaterTank\",\n" +
            "                    \"name\": \"Water Device 002\",\n" +
            "                    \"description\": \"Test Description\",\n" +
            "                    \"metadata\": {\n" +
            "                        \"level\": 72,\n" +
            "                         \"motor\": false\n" +
            "                    },\n" +
            "                    \"schema\": \"Device\"\n" +
            "                }\n" +
            "            ]\n" +
            "        }\n" +
            "    ],\n" +
            "    \"modes\": []\n" +
            "}";

    /**
     * These fields are only reached through the static accessors below. Each starts null and keeps
     * the last value set until the process ends, because nothing here saves it.
     */
    private static String Room_ID;
    private static String _type;
    /**
     * The initial Wi-Fi credentials and the hub's Wi-Fi credentials are kept as separate pairs, so
     * storing one network's SSID and password leaves the other pair untouched.
     */
    private static String initial_Wifi_SSID;
    private static String initial_Wifi_Password;
    private static String HUB_Wifi_SSID;
    private static String HUB_Wifi_Password;
    private static String HUB_Mac;
    private static String PowerDeviceId;
    private static String WaterDeviceID;
    /**
     * Kept as text, not a number, so a caller that compares or computes levels must parse it first
     * and handle null or non-numeric values.
     */
    private static String WaterLevel;
    public static String getPowerDeviceId() {
        return PowerDeviceId;
    }
    /**
     * The setters do no validation: null or empty values are stored as given and returned
     * unchanged by the matching getter.
     */
    public static void setPowerDeviceId(String dev_id){
        PowerDeviceId = dev_id;
    }
    public static String getWaterDeviceID() {
        return WaterDeviceID;
    }
    public static void setWaterDeviceID(String water_dev_ID) {
        WaterDeviceID = water_dev_ID;
    }
    public static String getWaterLevel() {
        return WaterLevel;
    }
    public static void setWaterLevel(String Water_level) {
        WaterLevel = Water_level;
    }
    public static String getRoom_ID() {
        return Room_ID;
    }
    public static void setRoom_ID(String room_ID) {
        Room_ID = room_ID;
    }
    public static String get_type() {
        return _type;
    }
    public static void set_type(String type) {
        Variables._type = type;
    }
    public static String getInitial_Wifi_SSID() {
        return initial_Wifi_SSID;
    }
    public static void setInitial_Wifi_SSID(String initial_Wifi_SSID) {
        // The parameter hides the field, so the Variables. qualifier is what makes this assign the
        // static field; without it the parameter would be assigned to itself and the field would
        // stay null.
        Variables.initial_Wifi_SSID = initial_Wifi_SSID;
    }
    public static String getInitial_Wifi_Password() {
        return initial_Wifi_Password;
    }
    public static void setInitial_Wifi_Password(String initial_Wifi_Password) {
        Variables.initial_Wifi_Password = initial_Wifi_Password;
    }
    public static String getHUB_Wifi_SSID() {
        return HUB_Wifi_SSID;
    }
    public static void setHUB_Wifi_SSID(String HUB_Wifi_SSID) {
        Variables.HUB_Wifi_SSID = HUB_Wifi_SSID;
    }
    public static String getHUB_Wifi_Password() {
        return HUB_Wifi_Password;
    }
    public static void setHUB_Wifi_Password(String HUB_Wifi_Password) {
        Variables.HUB_Wifi_Password = HUB_Wifi_Password;
    }

    public static void setHUB_Mac(String HUB_Mac) {
        Variables.HUB_Mac = HUB_Mac;
    }


}
