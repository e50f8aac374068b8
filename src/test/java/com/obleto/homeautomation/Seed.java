package com.obleto.homeautomation;

import android.content.Context;
import android.content.Intent;
import android.widget.GridView;

import com.obleto.homeautomation.supportClasses.Session;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * Test data made as the others would make it: an organization signed up and logged in over the
 * backend's API, devices registered as a hub registers them, readings published as devices do.
 */
final class Seed {
    static final String API = "https://iot-backend.example/api/v1/organizations";
    static String token;

    private Seed() {
    }

    /** Signs up org with user and stores the logged-in session as LoginActivity does. */
    static void session(String org, String user, String password) throws Exception {
        JSONObject account = new JSONObject().put("_id", user).put("password", password);
        call("POST", API, new JSONObject().put("_id", org).put("name", org).put("description", org)
                .put("user", account), null);
        token = new JSONObject(call("POST", API + "/users/login", account, null)).getString("token");
        Session session = new Session(RuntimeEnvironment.getApplication());
        session.setLoggedin(true);
        session.setUserName(user);
        session.setUserpass(password);
        session.setUserAuthToken(token);
    }

    /** A room made over the API; answers its id. */
    static String room(String id, String name, String type) throws Exception {
        return new JSONObject(call("POST", API + "/rooms/", new JSONObject().put("_id", id).put("name", name)
                .put("type", type).put("description", name), token)).getString("_id");
    }

    /** A device registered as a hub registers it; answers its id. */
    static String device(String roomId, String id, String type, String name, String hubId, JSONObject metadata)
            throws Exception {
        JSONObject body = new JSONObject().put("_id", id).put("roomId", roomId).put("type", type).put("name", name)
                .put("hubId", hubId).put("description", name + " description");
        if (metadata != null) {
            body.put("metadata", metadata);
        }
        return new JSONObject(call("POST", API + "/rooms/devices/", body, token)).getString("_id");
    }

    /** The home screen as LoginActivity opens it. */
    static HomeScreenActivity home() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeScreenActivity.class).putExtra("key", "login");
        return Robolectric.buildActivity(HomeScreenActivity.class, intent).setup().get();
    }

    /** The home screen with the only room opened (it holds devices devices) and its first device tapped. */
    static HomeScreenActivity openFirstDevice(int devices) {
        HomeScreenActivity home = home();
        AppHost.waitFor(() -> home.findViewById(R.id.showDevicesList) != null
                && ((GridView) home.findViewById(R.id.showDevicesList)).getChildCount() == 1);
        GridView rooms = home.findViewById(R.id.showDevicesList);
        rooms.performItemClick(rooms.getChildAt(0), 0, 0);
        AppHost.waitFor(() -> ((GridView) home.findViewById(R.id.showDevicesList)).getChildCount() == devices);
        GridView grid = home.findViewById(R.id.showDevicesList);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        return home;
    }

    /** A device's message on the broker, as the device sends it. */
    static void publish(String topic, JSONObject message) throws MqttException {
        MqttClient device = new MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), new MemoryPersistence());
        device.connect();
        device.publish(topic, message.toString().getBytes(StandardCharsets.UTF_8), 0, false);
        device.disconnect();
        device.close();
    }

    static String call(String method, String url, JSONObject body, String bearer) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/json");
        if (bearer != null) {
            connection.setRequestProperty("Authorization", "Bearer " + bearer);
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String answer = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        if (status >= 400) {
            throw new IOException(status + " " + answer);
        }
        return answer;
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }
}
