/*
 * Drives a room's device screens through Robolectric while a separate Paho client, subscribed to
 * every hub's command topic, records each command the app publishes as deviceId=value. Each test
 * seeds a session, a room and devices through Seed, opens the home screen and waits for the app's
 * MQTT client to connect. It then taps the room and the device, and asserts the exact ordered list
 * of commands along with icons and widget states. Events published through Seed.publish play the
 * part of changes made at the hub, and AppHost.dropConnection checks that taps made while
 * disconnected publish nothing.
 */
package com.obleto.homeautomation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obleto.homeautomation.mqttController.MqttRequest;
import com.obleto.homeautomation.smartHome.devices.ShowDevicesFragment;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.honorato.multistatetogglebutton.MultiStateToggleButton;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standins.StandIns;

/** A room's device controls: light, door and fan tiles, AC, TV remote and curtain, over MQTT to the hub. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * The + wildcard matches any hub id, so commands to hub1 and hub2 land in the same list.
     */
    private static final String CMD = "iot-2/type/Hub/id/+/cmd/Events/fmt/json";

    /** Commands seen on the hubs' cmd topics, as "deviceId=value". */
    private final List<String> commands = new CopyOnWriteArrayList<>();
    private MqttClient recorder;
    private String room;
    private HomeScreenActivity home;

    @Before
    public void setUp() throws Exception {
        // AppHost.start clears MqttRequest's static client by reflection and rebinds MqttService,
        // so each test's app builds and connects a new client instead of inheriting the previous
        // test's.
        AppHost.start();
        StandIns.reset();
        // The recorder gets a generated client id because reusing the app's id would make the
        // broker drop the app's connection, which is exactly how AppHost.dropConnection forces a
        // loss.
        recorder = new MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), new MemoryPersistence());
        recorder.connect();
        // The callback runs on Paho's thread while the test thread reads commands, which is why
        // the list is copy-on-write; each payload is JSON carrying deviceId and an integer value.
        recorder.subscribe(CMD, (topic, message) -> {
            JSONObject command = new JSONObject(new String(message.getPayload(), "UTF-8"));
            commands.add(command.getString("deviceId") + "=" + command.getInt("value"));
        });
        Seed.session("Acme", "alice01", "secret1");
        // Device ids in the expected commands join the session's first Seed argument, this room's
        // id and the device id with underscores.
        room = Seed.room("living", "Living", "LivingRoom");
    }

    @After
    public void tearDown() throws Exception {
        recorder.disconnect();
        recorder.close();
    }

    /** Opens the home screen and taps the room; answers the room's device grid. */
    private GridView openRoom() {
        home = Seed.home();
        // Taps made while the client is disconnected publish nothing, as the AC and TV tests
        // check, so tapping before this wait could lose a command.
        AppHost.waitFor(() -> MqttRequest.getClientInstance(null, null, null).isConnected());
        // Position 0 is the only seeded room.
        shadowOf((GridView) home.findViewById(R.id.showDevicesList)).performItemClick(0);
        return devicesShown();
    }

    /** Waits for the room's grid with the devices' last events (its long-press menu comes with them). */
    private GridView devicesShown() {
        // Checking only the fragment and its view could return before the devices' events have
        // loaded, and icons asserted then would show default states.
        AppHost.waitFor(() -> {
            Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.FragmentHomeFrame);
            return shown instanceof ShowDevicesFragment && shown.getView() != null
                    && shadowOf((android.view.View) shown.getView().findViewById(R.id.showDevicesList)).getOnCreateContextMenuListener() != null;
        });
        return home.findViewById(R.id.showDevicesList);
    }

    private void tapDevice(int position) {
        shadowOf((GridView) home.findViewById(R.id.showDevicesList)).performItemClick(position);
        // A condition that is already true makes waitFor idle the main looper once and return,
        // flushing the click's posted work without waiting for any result.
        AppHost.waitFor(() -> true);
    }

    /** The tile's icon as the grid draws it now. */
    private static String icon(GridView grid, int position) {
        // getView with a null convertView inflates a fresh row from the adapter's current data, so
        // the icon reflects state changes even before the grid redraws its children.
        ImageView image = grid.getAdapter().getView(position, null, grid).findViewById(R.id.imageViewAllDevicesGridRow);
        return name(image);
    }

    private static String name(ImageView image) {
        // The shadow records which drawable resource the image was created from; its entry name,
        // such as ic_light_close, is what the tests compare.
        return image.getResources().getResourceEntryName(shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    private void sent(String... expected) {
        // Waiting for at least as many commands and then comparing the whole list means a missing
        // command times out after waitFor's 20 seconds, while an extra or reordered one fails the
        // equality.
        AppHost.waitFor(() -> commands.size() >= expected.length);
        assertEquals(java.util.Arrays.asList(expected), commands);
    }

    @Test
    public void lightDoorAndFanTilesSendCommandsAndIconsFollowTheHub() throws Exception {
        Seed.device(room, "light1", "Light", "Lamp", "hub1", null);
        Seed.device(room, "door1", "Door", "Front", "hub1", null);
        Seed.device(room, "fan1", "Fan", "Ceiling", "hub1", null);
        GridView grid = openRoom();
        // Light, door and fan sit at positions 0, 1 and 2 in seeding order; a light with no event
        // yet shows closed.
        assertEquals("ic_light_close", icon(grid, 0));

        tapDevice(0);
        // Tapping a closed light publishes value 1.
        sent("Acme_living_light1=1");
        AppHost.waitFor(() -> icon((GridView) home.findViewById(R.id.showDevicesList), 0).equals("ic_light_open"));

        // Switched off at the hub: the tile follows the hub's event, and the next tap switches it on.
        Seed.publish("iot-2/type/Hub/id/hub1/evt/Events/fmt/json",
                new JSONObject().put("deviceId", "Acme_living_light1").put("value", 0));
        AppHost.waitFor(() -> icon((GridView) home.findViewById(R.id.showDevicesList), 0).equals("ic_light_close"));
        tapDevice(0);
        // The second tap sends 1 again because the tile was showing off after the hub's event; the
        // command follows the shown state, not the number of taps.
        sent("Acme_living_light1=1", "Acme_living_light1=1");
        AppHost.waitFor(() -> icon((GridView) home.findViewById(R.id.showDevicesList), 0).equals("ic_light_open"));

        // Clearing limits the next expectations to the door and fan commands.
        commands.clear();
        tapDevice(1);
        sent("Acme_living_door1=1");
        tapDevice(2);
        sent("Acme_living_door1=1", "Acme_living_fan1=1");
        // Door and fan each move to their open icons after their value-1 command.
        AppHost.waitFor(() -> icon((GridView) home.findViewById(R.id.showDevicesList), 1).equals("ic_door_opened")
                && icon((GridView) home.findViewById(R.id.showDevicesList), 2).equals("ic_fan_open"));
    }

    @Test
    public void acSwitchesSetsTemperatureAndSwingAndReloadsTheLastSwing() throws Exception {
        Seed.device(room, "ac1", "Ac", "Cooler", "hub1", null);
        openRoom();
        tapDevice(0);
        ImageView ac = home.findViewById(R.id.imageAc);
        MultiStateToggleButton swing = home.findViewById(R.id.toggleSwing);
        assertEquals("ic_ac_close", name(ac));
        // Swing stays disabled while the unit is off.
        assertFalse(swing.isEnabled());

        ac.performClick();
        // Switching on publishes 24, not 1, and enables swing.
        sent("Acme_living_ac1=24");
        assertTrue(swing.isEnabled());
        swing.getChildAt(0).performClick();
        // Swing's first child publishes 2 and switches the icon to the swing variant.
        sent("Acme_living_ac1=24", "Acme_living_ac1=2");
        assertEquals("ic_ac_open_swing", name(ac));

        // Drag the temperature bar to 26 degrees (progress 10 of 14) and lift the finger.
        SeekBar bar = home.findViewById(R.id.tempSeekBar);
        // x lies 10/14 of the way along the track between the paddings; with width 300 and 10 px
        // padding on each side, x = 10 + 10/14 × 280 = 210.
        float x = bar.getPaddingLeft() + 10f / 14f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        // Down and up at the same x produce exactly one more command, 26, and the display then
        // reads 26.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        sent("Acme_living_ac1=24", "Acme_living_ac1=2", "Acme_living_ac1=26");
        assertEquals("26", ((TextView) home.findViewById(R.id.textView_temp_display)).getText().toString());

        // Reopened while the connection is down: the last temperature, and the last swing state loaded from the backend.
        home.onBackPressed();
        // devicesShown waits until the grid and its long-press menu are back before the connection
        // is dropped.
        devicesShown();
        MqttAndroidClient client = AppHost.dropConnection();
        // The AC screen opens while disconnected, so the wait below needs both the reloaded swing
        // state 0 and a reconnected client.
        tapDevice(0);
        MultiStateToggleButton swingAgain = home.findViewById(R.id.toggleSwing);
        AppHost.waitFor(() -> swingAgain.getValue() == 0 && client.isConnected());
        assertEquals("ic_ac_open_swing", name(home.findViewById(R.id.imageAc)));
        assertEquals("26", ((TextView) home.findViewById(R.id.textView_temp_display)).getText().toString());

        home.findViewById(R.id.imageAc).performClick();
        // Tapping the icon while the unit is on publishes 0 and shows the closed icon.
        sent("Acme_living_ac1=24", "Acme_living_ac1=2", "Acme_living_ac1=26", "Acme_living_ac1=0");
        assertEquals("ic_ac_close", name(home.findViewById(R.id.imageAc)));

        // Switched on at the hub: the screen opened while connecting follows it.
        Seed.publish("iot-2/type/Hub/id/hub1/evt/Events/fmt/json",
                new JSONObject().put("deviceId", "Acme_living_ac1").put("value", 28));
        // The hub's value 28 marks the unit on, which enables swing on the screen that was opened
        // before the reconnect.
        AppHost.waitFor(swingAgain::isEnabled);
        // A tap while the connection is down sends nothing and leaves the unit shown on.
        AppHost.dropConnection();
        home.findViewById(R.id.imageAc).performClick();
        // Swing still being enabled shows the disconnected tap changed nothing on screen; the sent
        // call below shows it published nothing either.
        assertTrue(swingAgain.isEnabled());
        AppHost.waitFor(client::isConnected);
        home.findViewById(R.id.imageAc).performClick();
        // Only one more 0 arrives, so the disconnected tap added no command.
        sent("Acme_living_ac1=24", "Acme_living_ac1=2", "Acme_living_ac1=26", "Acme_living_ac1=0", "Acme_living_ac1=0");
        assertEquals("ic_ac_close", name(home.findViewById(R.id.imageAc)));
    }

    @Test
    public void tvRemoteSendsPowerVolumeChannelAndTypedChannel() throws Exception {
        Seed.device(room, "tv1", "Tv", "Telly", "hub2", null);
        openRoom();
        tapDevice(0);
        // Clicked in this order, these buttons give 10002 to 10005, and power gives 10001.
        int[] buttons = {R.id.button_vol_up_tv, R.id.button_vol_down_tv, R.id.button_channel_Up_tv,
                R.id.button_channel_down_tv, R.id.button_power_tv};
        for (int button : buttons) {
            home.findViewById(button).performClick();
        }
        sent("Acme_living_tv1=10002", "Acme_living_tv1=10003", "Acme_living_tv1=10004", "Acme_living_tv1=10005",
                "Acme_living_tv1=10001");
        // After power the volume button is disabled.
        assertFalse(home.findViewById(R.id.button_vol_up_tv).isEnabled());

        // Power while the connection is down sends nothing and leaves the remote as it was.
        MqttAndroidClient client = AppHost.dropConnection();
        home.findViewById(R.id.button_power_tv).performClick();
        assertFalse(home.findViewById(R.id.button_vol_up_tv).isEnabled());
        AppHost.waitFor(client::isConnected);
        // Power after reconnecting publishes 10000 and re-enables the buttons; with the later
        // Enter on 42 this makes seven commands, at indexes 5 and 6.
        home.findViewById(R.id.button_power_tv).performClick();
        assertTrue(home.findViewById(R.id.button_vol_up_tv).isEnabled());
        EditText channel = home.findViewById(R.id.editText_tv_ch_no);
        // Enter on an empty channel sends nothing.
        channel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        channel.setText("42");
        channel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        AppHost.waitFor(() -> commands.size() == 7);
        assertEquals("Acme_living_tv1=10000", commands.get(5));
        assertEquals("Acme_living_tv1=42", commands.get(6));
    }

    @Test
    public void curtainClosesHalfOpensAndOpens() throws Exception {
        Seed.device(room, "cur1", "Curtain", "Drape", "hub1", null);
        openRoom();
        // Opened while the connection is down, the curtain still follows the hub once connected.
        MqttAndroidClient client = AppHost.dropConnection();
        // The tile still opens the curtain screen while disconnected; the states are checked only
        // after reconnection.
        tapDevice(0);
        AppHost.waitFor(client::isConnected);
        ImageView curtain = home.findViewById(R.id.imageCurtain);
        MultiStateToggleButton states = home.findViewById(R.id.curtainButton);
        assertEquals(0, states.getValue());
        assertEquals("ic_curtain_close", name(curtain));

        // Child 1 from closed publishes 1 and turns the icon open.
        states.getChildAt(1).performClick();
        sent("Acme_living_cur1=1");
        AppHost.waitFor(() -> name(curtain).equals("ic_curtain_open"));
        // Child 2 publishes 4.
        states.getChildAt(2).performClick();
        // Half after open is its own command (5).
        states.getChildAt(1).performClick();
        // Child 0 publishes 0, and the icon returns to closed.
        states.getChildAt(0).performClick();
        sent("Acme_living_cur1=1", "Acme_living_cur1=4", "Acme_living_cur1=5", "Acme_living_cur1=0");
        AppHost.waitFor(() -> name(curtain).equals("ic_curtain_close"));
    }
}
