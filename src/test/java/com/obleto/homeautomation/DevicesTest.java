/*
 * Checks a room's device grid end to end through Robolectric, with data seeded on the backend
 * through Seed. Devices are shown with the last states their hub published, a swipe refresh picks
 * up devices added later, and an empty room shows a placeholder. The camera tile launches a
 * package only once it is installed, a device's long-press menu edits it on the backend, and a
 * refresh with a rejected token logs the user out. Each test seeds a session and a bedroom in
 * setUp, then opens the home screen and taps a room through openRoom, reading tiles through
 * RoomsTest's grid and cell helpers.
 */
package com.obleto.homeautomation;

import static com.obleto.homeautomation.RoomsTest.cell;
import static com.obleto.homeautomation.RoomsTest.grid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import com.obleto.homeautomation.supportClasses.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import standins.StandIns;

/** A room's devices with their last states, the camera tile and editing a device. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    /**
     * The id Seed.room returns for the bedroom; devices and the events query are keyed on it.
     */
    private String bed;

    @Before
    public void setUp() throws Exception {
        // AppHost.start resets the app's MQTT client and sets a connected home Wi-Fi before any
        // activity opens.
        AppHost.start();
        StandIns.reset();
        Seed.session("Acme", "alice01", "secret1");
        bed = Seed.room("bed1", "Bedroom", "BedRoom");
    }

    /** The home screen with the room at position opened, its devices shown. */
    private static HomeScreenActivity openRoom(int position) {
        HomeScreenActivity home = Seed.home();
        // Waits until the room grid has laid out a child at position, because the click below
        // passes that child view.
        AppHost.waitFor(() -> grid(home).getChildCount() > position);
        GridView rooms = grid(home);
        rooms.performItemClick(rooms.getChildAt(position), position, position);
        // grid(home) returns a different GridView once the device grid replaces the rooms, which
        // is how the room is known to be open.
        AppHost.waitFor(() -> grid(home) != rooms);
        return home;
    }

    private static String icon(GridView grid, int position) {
        // Reads the laid-out child instead of building a row, so the grid must already have drawn
        // this position.
        ImageView image = grid.getChildAt(position).findViewById(R.id.imageViewAllDevicesGridRow);
        return grid.getResources().getResourceEntryName(shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aRoomShowsItsDevicesWithTheirLastStatesAndASwipeFetchesNewOnes() throws Exception {
        String lamp = Seed.device(bed, "l1", "Light", "Lamp", "hub1", null);
        Seed.device(bed, "f1", "Fan", "Fan", "hub1", null);
        Seed.room("hall1", "Hall", "Hall");
        Seed.publish("iot-2/type/Hub/id/hub1/evt/Events/fmt/json", new JSONObject().put("deviceId", lamp).put("value", 1));
        // Polls the events endpoint until the light's event is stored, so the room opens with it;
        // checked exceptions are rethrown unchecked because BooleanSupplier cannot throw them.
        AppHost.waitFor(() -> {
            try {
                return new JSONArray(Seed.call("GET", Seed.API + "/rooms/" + bed + "/devices/events", null, Seed.token)).length() == 1;
            } catch (java.io.IOException | org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        });

        // The bedroom is position 0 and the hall position 1, in seeding order.
        HomeScreenActivity home = openRoom(0);
        AppHost.waitFor(() -> grid(home).getChildCount() == 2 && icon(grid(home), 0).equals("ic_light_open"));
        assertEquals("Lamp", cell(grid(home), 0));
        // The fan has no event yet, so it shows closed.
        assertEquals("Fan ic_fan_close", cell(grid(home), 1) + " " + icon(grid(home), 1));

        // Added after the room opened, this device appears only once onRefresh fetches again, and
        // the light keeps its open icon through the refresh.
        Seed.device(bed, "t1", "Tv", "Telly", "hub1", null);
        ((SwipeRefreshLayout.OnRefreshListener) home.getSupportFragmentManager()
                .findFragmentById(R.id.FragmentHomeFrame)).onRefresh();
        AppHost.waitFor(() -> grid(home).getChildCount() == 3 && icon(grid(home), 0).equals("ic_light_open"));
        assertEquals("Telly", cell(grid(home), 2));

        // A room without devices shows the placeholder.
        HomeScreenActivity other = openRoom(1);
        // The placeholder view exists only when the room has no devices.
        AppHost.waitFor(() -> other.findViewById(R.id.blankScreenNotification) != null);
        assertEquals("Please add new device from menu",
                ((TextView) other.findViewById(R.id.blankScreenNotification)).getText().toString());
    }

    @Test
    public void theCameraTileOpensTheCameraAppOnlyWhenItIsInstalled() throws Exception {
        Seed.device(bed, "c1", "Camera", "Cam", "hub1", null);
        HomeScreenActivity home = openRoom(0);
        AppHost.waitFor(() -> grid(home).getChildCount() == 1);
        assertEquals("Cam ic_camera", cell(grid(home), 0) + " " + icon(grid(home), 0));
        grid(home).performItemClick(grid(home).getChildAt(0), 0, 0);
        // With no matching package installed, the tap starts nothing.
        assertNull(shadowOf(home).getNextStartedActivity());

        // Installs the package and gives it an activity filtered for MAIN with LAUNCHER, the
        // launch the assertions below expect.
        PackageInfo camera = new PackageInfo();
        camera.packageName = "vstc.vscam.client";
        camera.applicationInfo = new ApplicationInfo();
        camera.applicationInfo.packageName = camera.packageName;
        ShadowPackageManager packages = shadowOf(home.getPackageManager());
        packages.installPackage(camera);
        ComponentName main = new ComponentName(camera.packageName, camera.packageName + ".MainActivity");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);

        grid(home).performItemClick(grid(home).getChildAt(0), 0, 0);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(main, started.getComponent());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void editADevicesNameAndDescriptionFromItsLongPressMenu() throws Exception {
        Seed.device(bed, "l1", "Light", "Lamp", "hub1", null);
        String fan = Seed.device(bed, "f1", "Fan", "Fan", "hub1", null);
        HomeScreenActivity home = openRoom(0);
        // isLongClickable shows the long-press menu has been attached.
        AppHost.waitFor(() -> grid(home).getChildCount() == 2 && grid(home).isLongClickable());

        // Long-presses position 1, the fan, and chooses the first menu item, which opens the
        // dialog tagged UpdateDev.
        RoomsTest.longPressAndChoose(grid(home), 1, 0);
        Dialog update = RoomsTest.dialog(home, "UpdateDev");
        EditText name = update.findViewById(R.id.editTextDevDisplay_UD);
        EditText description = update.findViewById(R.id.editTextDevDes_UD);
        // The dialog comes prefilled with the device's current name and description.
        assertEquals("Fan / Fan description", name.getText() + " / " + description.getText());
        name.setText("Ceiling fan");
        description.setText("Above the bed");
        update.findViewById(R.id.buttonUpdate_UD).performClick();
        AppHost.waitFor(() -> cell(grid(home), 1).equals("Ceiling fan"));
        assertEquals("Devices updated successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(!update.isShowing());
        // Reads the device back from the backend: the first room's second device must keep the
        // fan's id and carry the new name and description.
        JSONObject device = new JSONObject(Seed.call("GET", Seed.API + "/me", null, Seed.token))
                .getJSONArray("rooms").getJSONObject(0).getJSONArray("devices").getJSONObject(1);
        assertEquals(fan + " Ceiling fan / Above the bed",
                device.getString("_id") + " " + device.getString("name") + " / " + device.getString("description"));
    }

    @Test
    public void aSwipeWithAnExpiredSessionGoesBackToLogin() throws Exception {
        Seed.device(bed, "l1", "Light", "Lamp", "hub1", null);
        HomeScreenActivity home = openRoom(0);
        AppHost.waitFor(() -> grid(home).getChildCount() == 1);
        // Overwrites the stored token so the next request is rejected.
        new Session(home).setUserAuthToken("expired");
        ((SwipeRefreshLayout.OnRefreshListener) home.getSupportFragmentManager()
                .findFragmentById(R.id.FragmentHomeFrame)).onRefresh();
        // The rejected refresh finishes the home screen, starts LoginActivity and clears the
        // session.
        AppHost.waitFor(home::isFinishing);
        assertEquals("session expire", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(!new Session(home).loggedin());
    }
}
