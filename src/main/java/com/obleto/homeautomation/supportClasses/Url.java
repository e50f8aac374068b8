/*
 * Holds the backend endpoint strings as constants, each built by appending a path to one private
 * base URL.
 */
package com.obleto.homeautomation.supportClasses;

public class Url
{
    // base URL
    private static final String baseUrl = "https://iot-backend.example/api/v1/"; // Base URL
    public static final String signUp = baseUrl + "organizations";
    public static final String login = baseUrl + "organizations/users/login";
    public static final String deviceSetting = baseUrl + "organizations/modes/settings";
    /**
     * Paths ending in a slash expect an id or a further path to be appended, as in deviceUrl plus
     * a device id plus /events.
     */
    public static final String deviceUrl = baseUrl + "organizations/rooms/devices/";
    public static final String organizationUrl = baseUrl + "organizations/me";
    public static final String roomUrl = baseUrl + "organizations/rooms/";
    public static final String modeUrl = baseUrl + "organizations/modes/";
    public static final String alertUrl = baseUrl + "organizations/rooms/devices/alerts";
    public static final String userUrl = baseUrl + "organizations/users/";
    /**
     * Fixed to one device id, this asks for MotorStatus events sorted by creation, newest first,
     * with no limit.
     */
    public static final String MotorGraphUrl = deviceUrl+ "Demo_Utilities_WaterTesting_Overhead/events?type=MotorStatus&sort=created:number&order=desc";

}
