package com.obleto.homeautomation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import com.github.mikephil.charting.charts.LineChart;
import com.obleto.homeautomation.mqttController.MqttRequest;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standins.StandIns;

/** The water tank screen (level, motor, motor switch) and its analytics page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WaterTest {
    /**
     * The topic on which every tank reading in these tests is published.
     */
    private static final String TOPIC = "iot-2/type/Server/id/WaterMac001/evt/Events/fmt/json";

    @Before
    public void setUp() {
        AppHost.start();
        StandIns.reset();
    }

    /**
     * The created value is a yyyyMMddHHmmss number, or a shorter one when openTank divides it.
     */
    private static void reading(String tank, String type, int value, long created) throws Exception {
        Seed.publish(TOPIC, new JSONObject().put("deviceId", tank).put("type", type).put("value", value)
                .put("created", created));
    }

    /** A room with the given tanks (motor attached or not) and readings; opens the first tank's tile. */
    private static HomeScreenActivity openTank(boolean motor) throws Exception {
        return openTank(motor, 1, 2);
    }

    /** As above, the motor flag unstated when null, the readings' times divided by per, with 1 or 2 motor events. */
    private static HomeScreenActivity openTank(Boolean motor, long per, int motorEvents) throws Exception {
        Seed.session("Acme", "alice01", "secret1");
        String room = Seed.room("Utilities", "Utilities", "Utilities");
        String tank = Seed.device(room, "WaterMac001_OverHead", "WaterTank", "Roof tank", "hub1",
                new JSONObject().put("level", 72).putOpt("motor", motor));
        // With per = 100 the last two digits (the seconds) are dropped: 20240301080000 becomes
        // 202403010800.
        reading(tank, "WaterLevel", 80, 20240301080000L / per);
        reading(tank, "WaterLevel", 60, 20240301200000L / per);
        reading(tank, "WaterLevel", 45, 20240302090000L / per);
        if (motorEvents == 2) {
            reading(tank, "MotorStatus", 1, 20240302091000L / per);
        }
        reading(tank, "MotorStatus", 0, 20240302093000L / per);
        // Each stored event carries one "created", and n matches split into n + 1 pieces. With two
        // motor events there are 3 levels + 2 motor readings = 5 events, so the waits ends at 6
        // pieces.
        AppHost.waitFor(() -> {
            try {
                return Seed.call("GET", Seed.API + "/rooms/devices/" + tank + "/events", null, Seed.token)
                        .split("created").length == 4 + motorEvents;
            } catch (Exception e) {
                return false;
            }
        });
        HomeScreenActivity home = Seed.home();
        // The app's shared MQTT client must be connected before the tank opens, so that the live
        // readings and switch commands in the tests travel through it.
        AppHost.waitFor(() -> MqttRequest.getClientInstance(null, null, null).isConnected());
        // Both taps go through the same grid view: first it shows the rooms, then the room's
        // devices.
        click(home);   // the room
        click(home);   // the tank
        // A level above zero shows that the tank's last reading has been applied to the circle.
        AppHost.waitFor(() -> home.findViewById(R.id.MotorOffDateTimeText) != null
                && ((CircleProgressView) home.findViewById(R.id.circleViewWaterLevel)).getValue() > 0);
        return home;
    }

    private static void click(HomeScreenActivity home) {
        GridView[] grid = new GridView[1];
        AppHost.waitFor(() -> {
            grid[0] = home.findViewById(R.id.showDevicesList);
            // Exactly one child is expected at each step, because there is one room and that room
            // holds one tank.
            return grid[0] != null && grid[0].getAdapter() != null && grid[0].getChildCount() == 1;
        });
        grid[0].performItemClick(grid[0].getChildAt(0), 0, 0);
    }

    private static String image(ImageButton button) {
        // The drawable's resource id gives back its entry name, such as "ic_on" or "ic_off".
        return button.getResources().getResourceEntryName(shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tankShowsLevelAndMotorStateAndItsSwitchSendsTheCommand() throws Exception {
        // The subscription callback runs on the Paho client's thread while the test reads the
        // list, so a thread-safe list is used.
        List<String> commands = new CopyOnWriteArrayList<>();
        MqttClient hubSide = new MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), new MemoryPersistence());
        hubSide.connect();
        // The + wildcard matches any hub id in the command topic.
        hubSide.subscribe("iot-2/type/Hub/id/+/cmd/Events/fmt/json", (t, m) -> commands.add(new String(m.getPayload())));

        HomeScreenActivity home = openTank(true);
        CircleProgressView level = home.findViewById(R.id.circleViewWaterLevel);
        // The circle shows the last level reading, 45, not the 72 stored in the metadata.
        assertEquals(45f, level.getValue(), 0f);
        assertEquals("Since: \tMar 02, 2024 09:00:00 AM", ((TextView) home.findViewById(R.id.DateTimeText)).getText().toString());
        assertEquals("OverHead", ((TextView) home.findViewById(R.id.textViewDeviceName)).getText().toString());
        ImageButton motor = home.findViewById(R.id.button_power_motor);
        // The last motor reading was 0, so the switch shows off.
        assertEquals("ic_off", image(motor));

        motor.performClick();
        AppHost.waitFor(() -> commands.size() == 1);
        hubSide.disconnect();
        JSONObject command = new JSONObject(commands.get(0));
        assertEquals("Acme_Utilities_WaterMac001_OverHead", command.getString("deviceId"));
        // Tapping an off switch sends value 1 for the tank.
        assertEquals(1, command.getInt("value"));
        assertEquals("ic_on", image(motor));

        reading("Acme_Utilities_WaterMac001_OverHead", "WaterLevel", 33, 20240302100000L);
        AppHost.waitFor(() -> level.getValue() == 33f);

        // the phone's connection drops: a tap sends nothing, and says so
        AppHost.dropConnection();
        motor.performClick();
        assertEquals("ic_on", image(motor));
        assertEquals("Please check your connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void analyticsShowMotorTimesAndBothGraphsOfThisTank() throws Exception {
        HomeScreenActivity home = openTank(true);
        ((ViewPager) home.findViewById(R.id.viewPagerWaterSwipe)).setCurrentItem(1);
        LineChart motorGraph = home.findViewById(R.id.motorGraph);
        LineChart consumption = home.findViewById(R.id.waterConsumptionGraph);
        AppHost.waitFor(() -> motorGraph.getData() != null && consumption.getData() != null);

        // On is the 09:10 motor reading (value 1), and off is the 09:30 reading (value 0).
        assertEquals("Mar 02, 2024 09:10:00 AM", ((TextView) home.findViewById(R.id.MotorOnDateTimeText)).getText().toString());
        assertEquals("Mar 02, 2024 09:30:00 AM", ((TextView) home.findViewById(R.id.MotorOffDateTimeText)).getText().toString());
        // The motor graph lists its times newest first.
        assertEquals(Arrays.asList("09:30:00", "09:10:00"), motorGraph.getData().getXVals());
        // One X label per day of the level readings: 1 and 2 March.
        assertEquals(Arrays.asList("01", "02"), consumption.getData().getXVals());
        // day 1: 80 -> 60 used 20, ends at 60; day 2: 60 -> 45 used 15, ends at 45
        assertEquals(15f, consumption.getData().getDataSets().get(0).getEntries().get(1).getVal(), 0f);
        assertEquals(60f, consumption.getData().getDataSets().get(1).getEntries().get(0).getVal(), 0f);
    }

    @Test
    public void aTankWithoutMotorHidesTheSwitchAndMotorAnalytics() throws Exception {
        HomeScreenActivity home = openTank(false);
        assertEquals(45f, ((CircleProgressView) home.findViewById(R.id.circleViewWaterLevel)).getValue(), 0f);
        assertEquals(View.GONE, home.findViewById(R.id.button_power_motor).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.motorAnalyticsLayout).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.motorGraph).getVisibility());
        LineChart consumption = home.findViewById(R.id.waterConsumptionGraph);
        AppHost.waitFor(() -> consumption.getData() != null);
        // Both days of readings are still charted without the motor.
        assertTrue(consumption.getData().getXVals().size() == 2);
    }

    @Test
    public void timesWithoutSecondsAndASingleMotorEventStillShowTheTankAndBothGraphs() throws Exception {
        HomeScreenActivity home = openTank(true, 100, 1);
        assertEquals(45f, ((CircleProgressView) home.findViewById(R.id.circleViewWaterLevel)).getValue(), 0f);
        // With the seconds dropped, the time is shown as the raw number rather than formatted.
        assertEquals("Since: \t202403020900", ((TextView) home.findViewById(R.id.DateTimeText)).getText().toString());
        LineChart motorGraph = home.findViewById(R.id.motorGraph);
        LineChart consumption = home.findViewById(R.id.waterConsumptionGraph);
        AppHost.waitFor(() -> motorGraph.getData() != null && consumption.getData() != null);
        // The off time is 20240302093000 / 100, shown raw.
        assertEquals("202403020930", ((TextView) home.findViewById(R.id.MotorOffDateTimeText)).getText().toString());
        // The day labels still come out as "01" and "02" from the shortened times.
        assertEquals(Arrays.asList("01", "02"), consumption.getData().getXVals());
    }

    @Test
    public void aTankWithoutMotorFlagShowsItsConsumptionAndCanBeLeftWhileLoading() throws Exception {
        // With null the metadata has no motor key at all.
        HomeScreenActivity home = openTank(null, 1, 2);
        AppHost.waitFor(() -> ((LineChart) home.findViewById(R.id.waterConsumptionGraph)).getData() != null);

        home.onBackPressed();
        // click finds the room's single tile after going back, and reopens the tank.
        click(home);
        AppHost.waitFor(() -> home.findViewById(R.id.viewPagerWaterSwipe) != null);
        home.onBackPressed();   // before the tank's events have come
        // Reopening after leaving mid-load must still bring up a chart with data.
        click(home);
        AppHost.waitFor(() -> home.findViewById(R.id.waterConsumptionGraph) != null
                && ((LineChart) home.findViewById(R.id.waterConsumptionGraph)).getData() != null);
    }
}
