/*
 * Turns the organization JSON from the server into model objects and keeps them in the Session as
 * one Gson string, then reads that string back. saveOrgValues walks the rooms, then each room's
 * devices, sorting devices into per-room, water, power and general lists. It then walks the modes
 * and their settings. getRoomDevices and getOrganization decode the stored string, so they see
 * only what the last completed saveOrgValues wrote.
 */
package com.obleto.homeautomation.supportClasses;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.obleto.homeautomation.model.Device;
import com.obleto.homeautomation.model.Mode;
import com.obleto.homeautomation.model.ModeSetting;
import com.obleto.homeautomation.model.Organization;
import com.obleto.homeautomation.model.Room;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrganizationImplementation
{
    public static void saveOrgValues(@NonNull Session session, String orgResponse)
    {
        try
        {
            // A missing required key or a wrong type throws JSONException, which ends the parse
            // before setOrganizationModel, so the stored model stays as it was.
            JSONObject orgObject = new JSONObject(orgResponse);
            String orgId = orgObject.getString("_id");
            JSONArray roomArray = orgObject.getJSONArray("rooms");
            ArrayList<Room> roomArrayList = new ArrayList<>();
            ArrayList<Device> allUserDevice = new ArrayList<>();
            ArrayList<Device> waterDevice = new ArrayList<>();
            ArrayList<Device> powerDevice = new ArrayList<>();
            ArrayList<Mode> modeArrayList = new ArrayList<>();

            for (int i = 0; i < roomArray.length(); i++)
            {
                String roomID = roomArray.getJSONObject(i).getString("_id");
                String roomName = roomArray.getJSONObject(i).getString("name");
                String roomType = roomArray.getJSONObject(i).getString("type");
                String roomSchema = roomArray.getJSONObject(i).getString("schema");
                // description, metadata and hubId are optional and stay null when their key is
                // absent, while _id, name, type, schema and devices must be present.
                String roomDescription = null;

                if (roomArray.getJSONObject(i).has("description"))
                    roomDescription = roomArray.getJSONObject(i).getString("description");

                JSONArray deviceArray = roomArray.getJSONObject(i).getJSONArray("devices");
                ArrayList<Device> roomDeviceArrayList = new ArrayList<>();

                for (int j = 0; j < deviceArray.length(); j++)
                {
                    String type = deviceArray.getJSONObject(j).getString("type");   // get type from device array

                    // Hub entries are dropped entirely and appear in no list, not even the room's.
                    if (!type.equals("Hub"))
                    {
                        String deviceId = deviceArray.getJSONObject(j).getString("_id");
                        String deviceName = deviceArray.getJSONObject(j).getString("name");

                        String metaData = null;
                        // metadata is kept as its JSON text, not as an object.
                        if (deviceArray.getJSONObject(j).has("metadata"))
                            metaData = deviceArray.getJSONObject(j).getJSONObject("metadata").toString();

                        String hubId = null;

                        if (deviceArray.getJSONObject(j).has("hubId"))
                            hubId = deviceArray.getJSONObject(j).getString("hubId");

                        String deviceDescription = null;
                        if (deviceArray.getJSONObject(j).has("description"))
                            deviceDescription = deviceArray.getJSONObject(j).getString("description");

                        Device device = new Device(deviceId, deviceName, hubId, type, deviceDescription, roomName, metaData);

                        // Sorting by type is case-sensitive: WaterTank goes only to waterDevice,
                        // any type starting with Power such as PowerMeter only to powerDevice,
                        // Camera and Plug to neither, and a type like Light to allUserDevice;
                        // every non-Hub device also goes into its room's list.
                        if (!type.equals("WaterTank") && !type.startsWith("Power") && !type.equals("Camera") && !type.equals("Plug"))
                            allUserDevice.add(device);

                        if (type.equals("WaterTank"))
                            waterDevice.add(device);

                        if (type.startsWith("Power"))
                            powerDevice.add(device);

                        roomDeviceArrayList.add(device);
                    }
                }
                roomArrayList.add(new Room(roomName, roomType, roomID, roomDescription, roomSchema, roomDeviceArrayList));
            }

            JSONArray modeArray = orgObject.getJSONArray("modes");

            // When modes exist, each becomes a Mode, and after all of them one Room from the
            // no-argument constructor is appended after the real rooms; with an empty array
            // neither happens.
            if (modeArray.length() != 0)
            {
                for (int i = 0; i < modeArray.length(); i++)
                {
                    String modeId = modeArray.getJSONObject(i).getString("_id");
                    String modeName = modeArray.getJSONObject(i).getString("name");
                    JSONArray settingArray = modeArray.getJSONObject(i).getJSONArray("settings");

                    ArrayList<ModeSetting> modeSettingArrayList = new ArrayList<>();
                    for (int j = 0; j < settingArray.length(); j++)
                    {
                        JSONObject modeSetting = settingArray.getJSONObject(j);
                        String settingId = modeSetting.getString("_id");
                        String deviceId = modeSetting.getString("deviceId");
                        String hubId = modeSetting.getString("hubId");
                        // getInt also accepts a numeric string such as "1"; any other text throws
                        // and ends the save.
                        int deviceValue = modeSetting.getInt("value");

                        // A mode setting builds a Device holding only the device id, hub id and
                        // target value.
                        Device device = new Device(deviceId, hubId, deviceValue);
                        modeSettingArrayList.add(new ModeSetting(settingId, device));
                    }
                    modeArrayList.add(new Mode(modeId, modeName, modeSettingArrayList));
                }

                // add empty room with mode
                roomArrayList.add(new Room());
            }

            // save the value
            Organization organization = new Organization(orgId, roomArrayList, modeArrayList);
            organization.setSmartHomeDevices(allUserDevice);        // devices other than water tank, power, camera and plug
            organization.setWaterDevices(waterDevice);
            organization.setPowerDevices(powerDevice);
            // Gson serializes the whole Organization, including the three device lists set above,
            // into the string that getOrgModel later returns.
            String userModel = new Gson().toJson(organization);
            session.setOrganizationModel(userModel);        // save user organization model for future use
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the device list of the first room whose id equals roomId, or an empty list when none
     * matches.
     */
    public static ArrayList<Device> getRoomDevices(String roomId, @NonNull Session session)
    {
        ArrayList<Device> roomDevice = new ArrayList<>();
        Gson gson = new Gson();
        // Decodes the stored model on every call; nothing is cached.
        Organization organization = gson.fromJson(session.getOrgModel(), Organization.class);
        ArrayList<Room> roomArrayList = organization.getRoomArrayList();
        for (int i = 0;i<roomArrayList.size();i++)
        {
            if (roomArrayList.get(i).getRoomId().equals(roomId))
            {
                roomDevice = roomArrayList.get(i).getDevices();
                break;
            }
        }

        return roomDevice;
    }

    public static Organization getOrganization(@NonNull Session session)
    {
        Gson gson = new Gson();
        String orgModel = session.getOrgModel();
        // Session.getOrgModel gives the text Null when no model is stored; that case and null both
        // yield an empty Organization with id Null instead of a Gson parse.
        if (orgModel == null || orgModel.equals("Null"))
        {
            return new Organization("Null", new ArrayList<Room>(), new ArrayList<Mode>());
        } else
        {
            return gson.fromJson(orgModel, Organization.class);
        }
    }
}
