package com.obleto.homeautomation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.obleto.homeautomation.mqttController.MqttRequest;
import com.obleto.homeautomation.supportClasses.Variables;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standins.StandIns;

/**
 * The part of an Android phone that Robolectric leaves out, shared by the tests and the start:
 * brings up the stand-in servers, binds Paho's MqttService, sets ANDROID_ID and a connected home
 * Wi-Fi, drops its MQTT connection as a network would, and idles the main looper while answers arrive
 * from other threads.
 */
public final class AppHost {
    public static final String HOME_SSID = "HomeWifi";

    private AppHost() {
    }

    public static Application start() {
        StandIns.start();
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
        setWifi(app, HOME_SSID);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                Robolectric.setupService(MqttService.class).onBind(new Intent()));
        try {
            // A new process starts without the MQTT client of the last one.
            Field client = MqttRequest.class.getDeclaredField("mClient");
            client.setAccessible(true);
            client.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return app;
    }

    /** The phone joins the Wi-Fi network named ssid. */
    public static void setWifi(Context context, String ssid) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** The app's MQTT connection drops (the broker hands its client id to another connection); answers its client. */
    public static MqttAndroidClient dropConnection() throws Exception {
        boolean[] lost = new boolean[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                lost[0] |= "onConnectionLost".equals(intent.getStringExtra("MqttService.callbackAction"));
            }
        };
        // Paho's service tells its clients of the loss once the old connection is closed.
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        broadcasts.registerReceiver(receiver, new IntentFilter("MqttService.callbackToActivity.v0"));
        MqttClient other = new MqttClient("tcp://127.0.0.1:1883", Variables.clientId, new MemoryPersistence());
        other.connect();
        other.disconnect();
        other.close();
        waitFor(() -> lost[0]);
        broadcasts.unregisterReceiver(receiver);
        MqttAndroidClient client = MqttRequest.getClientInstance(null, null, null);
        if (client.isConnected()) {
            throw new AssertionError("still connected");
        }
        return client;
    }

    /** Runs the main looper until done holds, as a phone's would while answers arrive. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Draws the activity's window into a PNG file (with Robolectric's native graphics). */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
