/*
 * Drives the modes screen of the home activity under Robolectric against a seeded backend. setUp
 * creates one organisation, one room with a lamp on hub1 and a fan on hub2, and two modes, of
 * which only Night gets settings (lamp 1, fan 0). Each test first goes through openModes, which
 * swaps the rooms grid for the modes grid under the same view id, so grid() answers whichever grid
 * is showing. Effects are checked on screen and through the backend, by reading device events and
 * the modes listed by /me, with waits that poll until the asynchronous requests have landed.
 */
package com.obleto.homeautomation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obleto.homeautomation.smartHome.modes.ModesFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standins.StandIns;

/** The modes grid and activating a mode, adding a mode, a mode's devices and deleting a mode. */
@RunWith(RobolectricTestRunner.class)
public class ModesTest {
    /**
     * Device ids as Seed.device returns them, used both to read events and to compare against
     * stored mode settings.
     */
    private String lamp;
    private String fan;
    /**
     * The activity every test drives; it is created last in setUp so it loads the rooms, devices
     * and modes already seeded.
     */
    private HomeScreenActivity home;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        StandIns.reset();
        Seed.session("Acme", "alice01", "secret1");
        String room = Seed.room("living", "Living", "Living Room");
        lamp = Seed.device(room, "lamp", "Light", "Lamp", "hub1", null);
        fan = Seed.device(room, "fan", "Fan", "Fan", "hub2", null);
        // Later calls and assertions refer to these modes as Acme_night and Acme_away, the
        // organisation name joined to the id posted here.
        Seed.call("POST", Seed.API + "/modes/", new JSONObject().put("_id", "night").put("name", "Night"), Seed.token);
        Seed.call("POST", Seed.API + "/modes/", new JSONObject().put("_id", "away").put("name", "Away"), Seed.token);
        // Only Night gets settings, lamp on (1) and fan off (0), so Away starts with none.
        setting(lamp, "hub1", 1);
        setting(fan, "hub2", 0);
        home = Seed.home();
    }

    /**
     * Attaches one device value to Acme_night together with the device's hub; the first test
     * checks each value arrives as that device's event.
     */
    private static void setting(String device, String hub, int value) throws Exception {
        Seed.call("POST", Seed.API + "/modes/settings", new JSONObject().put("modeId", "Acme_night")
                .put("deviceId", device).put("hubId", hub).put("value", value), Seed.token);
    }

    /** Taps the rooms grid's "Modes" tile; answers the modes grid. */
    private GridView openModes() {
        // Two cells are expected before the tap: the one seeded room plus the Modes tile at
        // position 1.
        AppHost.waitFor(() -> grid() != null && grid().getAdapter() != null && grid().getAdapter().getCount() == 2);
        GridView rooms = grid();
        assertEquals("Modes", ((TextView) rooms.getChildAt(1).findViewById(R.id.textViewAllDevicesGridRow_Rooms)).getText().toString());
        rooms.performItemClick(rooms.getChildAt(1), 1, 1);
        // The grid is looked up again only after ModesFragment has replaced the rooms fragment,
        // because both use the showDevicesList id and an earlier lookup would return the rooms
        // grid.
        AppHost.waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.FragmentHomeFrame) instanceof ModesFragment);
        return grid();
    }

    /**
     * Looked up on each call rather than kept, because fragments replace the grid view.
     */
    private GridView grid() {
        return home.findViewById(R.id.showDevicesList);
    }

    /**
     * Reads a modes grid cell's label, which uses a different TextView id from the rooms grid cell
     * read in openModes.
     */
    private static String name(GridView grid, int position) {
        return ((TextView) grid.getChildAt(position).findViewById(R.id.textViewAllDevicesGridRow)).getText().toString();
    }

    /** Long-presses a grid cell and picks an item of its context menu. */
    private static void contextItem(GridView grid, int position, int item) {
        // The long press must be handled, or no context menu dialog would be the latest one.
        assertTrue(grid.getChildAt(position).performLongClick());
        // Relies on the context menu being the most recently shown dialog.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        menu.performItemClick(menu.getChildAt(item), item, item);
        AppHost.waitFor(() -> true);
    }

    private static JSONObject lastEvent(String device) throws Exception {
        // Returns the last element of the device's event list, or null when the hub has reported
        // nothing yet, which the waits below treat as not done.
        JSONArray events = new JSONArray(Seed.call("GET", Seed.API + "/rooms/devices/" + device + "/events", null, Seed.token));
        return events.length() == 0 ? null : events.getJSONObject(events.length() - 1);
    }

    @Test
    public void tappingAModeSendsEachOfItsSettingsToItsHub() throws Exception {
        GridView modes = openModes();
        assertEquals(2, modes.getAdapter().getCount());
        assertEquals("Night", name(modes, 0));
        assertEquals("Away", name(modes, 1));

        modes.performItemClick(modes.getChildAt(0), 0, 0);
        AppHost.waitFor(() -> {
            try {
                // Both devices must have an event, since Night has a setting for each and the
                // commands go to different hubs.
                return lastEvent(lamp) != null && lastEvent(fan) != null;
            } catch (Exception e) {
                // A failed request counts as not yet, so the wait keeps polling instead of failing
                // the test.
                return false;
            }
        });
        // The hubs answered the commands the backend sent them for the mode.
        assertEquals(1, lastEvent(lamp).getInt("value"));
        // createdBy carries the organisation-prefixed mode id, tying the event to the mode rather
        // than to the user.
        assertEquals("Acme_night", lastEvent(lamp).getString("createdBy"));
        assertEquals(0, lastEvent(fan).getInt("value"));
        assertEquals("Acme_night", lastEvent(fan).getString("createdBy"));
    }

    @Test
    public void addModeChecksItsFieldsThenShowsTheNewMode() throws Exception {
        openModes();
        NavigationView nav = home.findViewById(R.id.nav_view);
        // Calls the activity's drawer handler directly with the Add Mode menu item.
        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.addModes));
        AppHost.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("AddMode") != null);
        Dialog dialog = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("AddMode")).getDialog();
        // The dialog pre-fills the organisation name from the session.
        assertEquals("Acme", ((EditText) dialog.findViewById(R.id.editTextOrgNameMode)).getText().toString());

        // Pressed with name and id both empty, the dialog refuses and toasts.
        dialog.findViewById(R.id.buttonAddMode).performClick();
        assertEquals("All fields must be filled", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.editTextModeName)).setText("Morning");
        ((EditText) dialog.findViewById(R.id.editTextModeId)).setText("mor ning");
        dialog.findViewById(R.id.buttonAddMode).performClick();
        assertEquals("ModeID cannot contain space", ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.editTextModeId)).setText("morning");
        dialog.findViewById(R.id.buttonAddMode).performClick();
        // The dialog closes only after a successful add, so both conditions are awaited together.
        AppHost.waitFor(() -> "New mode added".equals(ShadowToast.getTextOfLatestToast()) && !dialog.isShowing());
        // The grid is refetched and grows from the two seeded modes to three, with the new one
        // last.
        AppHost.waitFor(() -> grid() != null && grid().getChildCount() == 3);
        assertEquals("Morning", name(grid(), 2));
        // The stored id is the organisation name joined to the typed id.
        assertTrue(Seed.call("GET", Seed.API + "/me", null, Seed.token).contains("\"Acme_morning\""));
    }

    @Test
    public void aModesDevicesShowItsMarksAddSavesASettingTheModeSendsAndDeleteRemovesAMode() throws Exception {
        GridView modes = openModes();
        // Context item 0 opens the mode's device list; Away has no settings yet.
        contextItem(modes, 1, 0);   // Away: Devices
        ListView devices = home.findViewById(R.id.ModesDevicesListView);
        assertEquals(2, devices.getAdapter().getCount());
        View lampRow = devices.getChildAt(0);
        assertEquals("Lamp", ((TextView) lampRow.findViewById(R.id.device_Name_modes)).getText().toString());
        // Add enabled and delete disabled mark a device the mode has no setting for; the pair
        // flips once a setting exists.
        assertTrue(lampRow.findViewById(R.id.addDevice_modes).isEnabled());
        assertFalse(lampRow.findViewById(R.id.deleteDevice_modes).isEnabled());
        ((ToggleButton) lampRow.findViewById(R.id.toggleButtonMode)).setChecked(true);
        lampRow.findViewById(R.id.addDevice_modes).performClick();
        AppHost.waitFor(() -> "Device Added".equals(ShadowToast.getTextOfLatestToast()));
        // Read back from /me, Away now holds exactly one setting, the lamp at 1.
        JSONObject away = mode("Acme_away");
        assertEquals(1, away.getJSONArray("settings").length());
        assertEquals(lamp, away.getJSONArray("settings").getJSONObject(0).getString("deviceId"));
        assertEquals(1, away.getJSONArray("settings").getJSONObject(0).getInt("value"));
        // Back pops the device list; the wait confirms it is gone before the grid is used again.
        home.onBackPressed();
        AppHost.waitFor(() -> home.findViewById(R.id.ModesDevicesListView) == null);

        // Reopened, the list reflects the saved setting: the lamp row is flipped and the fan row
        // unchanged.
        contextItem(grid(), 1, 0);   // Away again: the lamp is marked
        devices = home.findViewById(R.id.ModesDevicesListView);
        assertFalse(devices.getChildAt(0).findViewById(R.id.addDevice_modes).isEnabled());
        assertTrue(devices.getChildAt(0).findViewById(R.id.deleteDevice_modes).isEnabled());
        assertTrue(devices.getChildAt(1).findViewById(R.id.addDevice_modes).isEnabled());
        home.onBackPressed();
        AppHost.waitFor(() -> home.findViewById(R.id.ModesDevicesListView) == null);

        // Night was seeded with both devices, so both rows start marked.
        contextItem(grid(), 0, 0);   // Night (lamp and fan): Devices
        devices = home.findViewById(R.id.ModesDevicesListView);
        assertFalse(devices.getChildAt(0).findViewById(R.id.addDevice_modes).isEnabled());
        assertTrue(devices.getChildAt(1).findViewById(R.id.deleteDevice_modes).isEnabled());
        // Deleting a setting flips the lamp row back to addable without reopening the list.
        devices.getChildAt(0).findViewById(R.id.deleteDevice_modes).performClick();
        AppHost.waitFor(() -> true);
        // The toast text is compared with the _id of the first setting Night still holds, read
        // after the delete.
        assertEquals(mode("Acme_night").getJSONArray("settings").getJSONObject(0).getString("_id"),
                ShadowToast.getTextOfLatestToast());
        assertTrue(devices.getChildAt(0).findViewById(R.id.addDevice_modes).isEnabled());
        assertFalse(devices.getChildAt(0).findViewById(R.id.deleteDevice_modes).isEnabled());
        home.onBackPressed();
        AppHost.waitFor(() -> home.findViewById(R.id.ModesDevicesListView) == null);

        // Tapping Away now sends only its one saved setting.
        grid().performItemClick(grid().getChildAt(1), 1, 1);   // Away: its setting reaches the lamp's hub
        AppHost.waitFor(() -> {
            try {
                return lastEvent(lamp) != null;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("Acme_away", lastEvent(lamp).getString("createdBy"));
        assertEquals(1, lastEvent(lamp).getInt("value"));
        // No event for the fan: Away has no fan setting, and Night was not tapped in this test.
        assertEquals(null, lastEvent(fan));

        // Context item 1 deletes the mode.
        contextItem(grid(), 1, 1);   // Away: Delete
        AppHost.waitFor(() -> {
            try {
                return !Seed.call("GET", Seed.API + "/me", null, Seed.token).contains("\"Acme_away\"");
            } catch (Exception e) {
                return false;
            }
        });
        // Only Away is removed; Night stays in /me and is left alone in the grid.
        assertTrue(Seed.call("GET", Seed.API + "/me", null, Seed.token).contains("\"Acme_night\""));
        AppHost.waitFor(() -> grid().getChildCount() == 1);
        assertEquals("Night", name(grid(), 0));
    }

    /**
     * Looks a mode up by its full id in the modes array of /me, returning null if absent.
     */
    private static JSONObject mode(String id) throws Exception {
        JSONArray modes = new JSONObject(Seed.call("GET", Seed.API + "/me", null, Seed.token)).getJSONArray("modes");
        for (int i = 0; i < modes.length(); i++) {
            if (modes.getJSONObject(i).getString("_id").equals(id)) {
                return modes.getJSONObject(i);
            }
        }
        return null;
    }
}
