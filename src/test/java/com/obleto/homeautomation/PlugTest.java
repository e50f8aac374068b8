/*
 * Checks the plug device page against seeded events. Status events published on the hub topic give
 * the last on and off times. Power readings on the server topic update the live fields. The switch
 * button makes the backend record new status events. Two plugs share a room, so each step also
 * shows that the other plug's events neither appear on this page nor change its count.
 */
package com.obleto.homeautomation;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standins.StandIns;

/** The smart plug: its last on and off times, live readings and the switch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlugTest {

    @Before
    public void setUp() {
        AppHost.start();
        StandIns.reset();
    }

    private static JSONArray statusEvents(String plug) throws Exception {
        // Only PlugStatus events, which the switch assertions count.
        return new JSONArray(Seed.call("GET", Seed.API + "/rooms/devices/" + plug + "/events?type=PlugStatus", null, Seed.token));
    }

    private static JSONObject event(String plug, String type, Object value, long created) throws Exception {
        // created is a yyyyMMddHHmmss number; for example, 20240301083000 is 1 March 2024 at
        // 08:30:00, shown as Mar 01, 2024 and 08:30:00 AM.
        return new JSONObject().put("deviceId", plug).put("type", type).put("value", value).put("created", created);
    }

    @Test
    public void plugShowsLastOnAndOffTimesLiveReadingsAndSwitchSendsTheCommand() throws Exception {
        Seed.session("Acme", "alice01", "secret1");
        String room = Seed.room("living", "Living", "LivingRoom");
        String plug = Seed.device(room, "plug", "Plug", "Kettle plug", "hub1", null);
        String other = Seed.device(room, "plug2", "Plug", "Lamp plug", "hub1", null);
        String status = "iot-2/type/Hub/id/" + plug + "/evt/Events/fmt/json";
        // Value 1 marks on and 0 off, so the on time comes from the first event and the off time
        // from the second.
        Seed.publish(status, event(plug, "PlugStatus", 1, 20240301083000L));
        Seed.publish(status, event(plug, "PlugStatus", 0, 20240301213000L));
        Seed.publish(status, event(other, "PlugStatus", 1, 20240302070000L));
        // The page is opened only after the backend has stored all three events, so its first
        // fetch sees them.
        AppHost.waitFor(() -> {
            try {
                return statusEvents(plug).length() == 2 && statusEvents(other).length() == 1;
            } catch (Exception e) {
                return false;
            }
        });

        HomeScreenActivity home = Seed.openFirstDevice(2);

        AppHost.waitFor(() -> home.findViewById(R.id.PlugOffDateTimeText) != null
                && ((TextView) home.findViewById(R.id.PlugOffDateTimeText)).getText().toString().startsWith("Mar"));
        assertEquals("Mar 01, 2024\n08:30:00 AM", ((TextView) home.findViewById(R.id.PlugOnDateTimeText)).getText().toString());
        assertEquals("Mar 01, 2024\n09:30:00 PM", ((TextView) home.findViewById(R.id.PlugOffDateTimeText)).getText().toString());

        // Live readings of this plug, not of the other one.
        String readings = "iot-2/type/Server/id/plug/evt/Events/fmt/json";
        TextView current = home.findViewById(R.id.textViewCurrent);
        // The other plug's reading, all 9s, goes first; the later plug reading must be the one
        // shown, and whole numbers display with one decimal, so 229 shows as 229.0.
        Seed.publish(readings, event(other, "PlugPower", new JSONObject().put("current", 9).put("voltage", 9).put("power", 9), 20240303100000L));
        Seed.publish(readings, event(plug, "PlugPower", new JSONObject().put("current", 1.2).put("voltage", 229).put("power", 275), 20240303100000L));
        AppHost.waitFor(() -> current.getText().toString().equals("Current : 1.2 A"));
        assertEquals("Voltage : 229.0 V", ((TextView) home.findViewById(R.id.textViewVoltage)).getText().toString());
        assertEquals("Power : 275.0 W", ((TextView) home.findViewById(R.id.textViewPower)).getText().toString());

        // A tap on a reading hides it behind its icon.
        current.performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.imageButtonCurrent).getVisibility());
        assertEquals(View.GONE, current.getVisibility());
        AppHost.screenshot(home, "j17_plug");

        // The switch sends off, then on, by the user; the plug answers each with its status.
        home.findViewById(R.id.imageButtonON).performClick();
        AppHost.waitFor(() -> {
            try {
                return statusEvents(plug).length() == 3;
            } catch (Exception e) {
                return false;
            }
        });
        // The published events carry no createdBy, so the first element holding alice01 is the one
        // the tap caused: the list is read newest first.
        JSONObject off = statusEvents(plug).getJSONObject(0);
        assertEquals(0, off.getInt("value"));
        assertEquals("alice01", off.getString("createdBy"));
        // The second tap sends on, so a fourth event with value 1 leads the list.
        home.findViewById(R.id.imageButtonON).performClick();
        AppHost.waitFor(() -> {
            try {
                return statusEvents(plug).length() == 4 && statusEvents(plug).getJSONObject(0).getInt("value") == 1;
            } catch (Exception e) {
                return false;
            }
        });
        // The other plug's single status event is untouched by either tap.
        assertEquals(1, statusEvents(other).length());
    }
}
