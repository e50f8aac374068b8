package com.obleto.homeautomation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obleto.homeautomation.smartHome.rooms.ShowRoomsFragment;
import com.obleto.homeautomation.supportClasses.Session;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standins.StandIns;

/** Settings: the device lists, a power meter's reset date, water level alerts, their notification and their deletion. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {

    @Before
    public void setUp() {
        AppHost.start();
        StandIns.reset();
    }

    /** An organization with a light, two water tanks and two power meters; the user logs in on the login screen. */
    private static HomeScreenActivity loginToHome() throws Exception {
        Seed.session("Acme", "alice01", "secret1");
        String room = Seed.room("Utilities", "Utilities", "Utilities");
        Seed.device(room, "light1", "Light", "Lamp", "hub1", null);
        Seed.device(room, "WaterMac001_OverHead", "WaterTank", "Roof tank", "hub1", new JSONObject().put("motor", true));
        Seed.device(room, "WaterMac002_Underground", "WaterTank", "Sump", "hub1", new JSONObject().put("motor", false));
        Seed.device(room, "PowerMac01", "Power", "Mains", "hub1", null);
        Seed.device(room, "PowerMac02", "Power", "Solar", "hub1", null);
        // Seed.session leaves a logged-in session behind; clearing the flag sends the user through
        // the login screen's own sign-in path.
        new Session(RuntimeEnvironment.getApplication()).setLoggedin(false);
        // The intent the login screen started is the one that opens the home screen, extras
        // included.
        Intent next = shadowOf(AccountTest.login("alice01", "secret1")).getNextStartedActivity();
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class, next).setup().get();
        // The session's org model holds the string "Null" until the home screen has fetched the
        // organization, so this wait is what makes the seeded rooms visible to later steps.
        AppHost.waitFor(() -> !"Null".equals(new Session(home).getOrgModel()));
        return home;
    }

    /** Drawer "Settings", then one group's button; answers the list once it shows rows rows. */
    private static ListView open(HomeScreenActivity home, int button, int rows) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.settings, 0);
        // The settings group buttons exist only after the drawer action has swapped in the
        // settings fragment.
        AppHost.waitFor(() -> home.findViewById(button) != null);
        home.findViewById(button).performClick();
        // A one-element array lets the wait lambda hand the found list back out, since a lambda
        // cannot assign a local variable.
        ListView[] list = new ListView[1];
        AppHost.waitFor(() -> {
            list[0] = home.findViewById(R.id.SettingsListView);
            // The row count doubles as a readiness check: SmartHome shows 1 row (the lamp), Power
            // and Water show 2 rows each.
            return list[0] != null && list[0].getChildCount() == rows;
        });
        return list[0];
    }

    private static String name(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.device_Name_settings)).getText().toString();
    }

    @Test
    public void listsDevicesAndSavesAPowerMetersResetDate() throws Exception {
        HomeScreenActivity home = loginToHome();
        ListView smartHome = open(home, R.id.buttonSetSetting_SH, 1);
        assertEquals("Lamp", name(smartHome, 0));

        ListView power = open(home, R.id.buttonSetSetting_SP, 2);
        // Row 1 is the second meter, "Solar", so the reset date below must land on PowerMac02
        // alone.
        assertEquals("Solar", name(power, 1));
        power.getChildAt(1).findViewById(R.id.setPowerSettingDate).performClick();
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, so 2024, 2, 15 is 15 March 2024, which is stored as
        // 20240315.
        picker.updateDate(2024, 2, 15);
        // The user confirms the date and leaves before the answer.
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
        picker.dismiss();
        // Leaving at once checks that the save still completes after the settings screen is gone.
        home.onBackPressed();
        AppHost.waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.FragmentHomeFrame) instanceof ShowRoomsFragment);

        String meters = new JSONObject(Seed.call("GET", Seed.API + "/me", null, Seed.token))
                .getJSONArray("rooms").getJSONObject(0).getJSONArray("devices").toString();
        // The backend answers device ids with the org and room prefixed, so PowerMac02 is stored
        // as Acme_Utilities_PowerMac02.
        assertTrue(meters, meters.contains("\"_id\":\"Acme_Utilities_PowerMac02\"") && meters.contains("\"reset\":20240315"));
        // Splitting on "reset" gives one more piece than there are matches, so a result of 1
        // proves that only one device gained a reset field and Mains was left untouched.
        assertEquals(1, meters.split("reset").length - 1);
    }

    @Test
    public void aWaterAlertAddedRaisesANotificationWhenTheLevelPassesItUntilItIsDeleted() throws Exception {
        HomeScreenActivity home = loginToHome();
        ListView water = open(home, R.id.buttonSetSetting_SW, 2);
        assertEquals("Sump", name(water, 1));
        View row = water.getChildAt(0);

        ((EditText) row.findViewById(R.id.editTextHighLevel)).setText("80");
        row.findViewById(R.id.ImageButtonAddHigh).performClick();
        AppHost.waitFor(() -> "Alert Added".equals(ShadowToast.getTextOfLatestToast()));
        // Clearing the toast first means the next wait can only be met by the low alert's own
        // "Alert Added".
        ShadowToast.reset();
        ((EditText) row.findViewById(R.id.editTextLowLevel)).setText("20");
        row.findViewById(R.id.ImageButtonAddLow).performClick();
        AppHost.waitFor(() -> "Alert Added".equals(ShadowToast.getTextOfLatestToast()));

        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        Vibrator vibrator = (Vibrator) home.getSystemService(Context.VIBRATOR_SERVICE);
        String topic = "iot-2/type/Server/id/WaterMac001/evt/Events/fmt/json";
        String tank = "Acme_Utilities_WaterMac001_OverHead";
        // A level of 50 lies between the two alerts and must raise nothing; the 91 that follows
        // crosses the high alert, giving exactly one notification.
        Seed.publish(topic, new JSONObject().put("deviceId", tank).put("type", "WaterLevel").put("value", 50));
        Seed.publish(topic, new JSONObject().put("deviceId", tank).put("type", "WaterLevel").put("value", 91));
        AppHost.waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Water level of Roof tank is 91%", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        assertTrue(shadowOf(vibrator).isVibrating());
        // The alert vibrates for 4000 ms.
        assertEquals(4000, shadowOf(vibrator).getMilliseconds());

        // A level of 12 is below the low alert; the wait expects the single notification at index
        // 0 to be replaced, not a second one added.
        Seed.publish(topic, new JSONObject().put("deviceId", tank).put("type", "WaterLevel").put("value", 12));
        AppHost.waitFor(() -> shadowOf(manager).getAllNotifications().get(0).extras
                .getString(Notification.EXTRA_TEXT).equals("Water level of Roof tank is 12%"));

        // All notifications are cleared here, so the count of zero checked later reflects only
        // what happens after the low alert is deleted.
        manager.cancelAll();
        row.findViewById(R.id.ImageButtonDelLow).performClick();
        AppHost.waitFor(() -> "Alert Deleted".equals(ShadowToast.getTextOfLatestToast()));
        // Deleting the same alert a second time must answer "Alert not found".
        row.findViewById(R.id.ImageButtonDelLow).performClick();
        AppHost.waitFor(() -> "Alert not found".equals(ShadowToast.getTextOfLatestToast()));
        // 10 is under the deleted low alert, so it must raise nothing, while 55 sits inside both
        // bounds.
        Seed.publish(topic, new JSONObject().put("deviceId", tank).put("type", "WaterLevel").put("value", 10));
        Seed.publish(topic, new JSONObject().put("deviceId", tank).put("type", "WaterLevel").put("value", 55));
        // The backend reads the levels in order, so once 55 is stored any push for 10 is queued.
        AppHost.waitFor(() -> {
            try {
                // Finding 55 in the stored events shows that both readings were handled, which
                // makes the zero-notification check below meaningful.
                return Seed.call("GET", Seed.API + "/rooms/devices/" + tank + "/events", null, Seed.token).contains("\"value\":55");
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        // 95 is above the high alert, which is still set, so exactly one notification comes back.
        Seed.publish(topic, new JSONObject().put("deviceId", tank).put("type", "WaterLevel").put("value", 95));
        AppHost.waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1 && shadowOf(manager).getAllNotifications()
                .get(0).extras.getString(Notification.EXTRA_TEXT).equals("Water level of Roof tank is 95%"));
    }

    @Test
    public void anEmptyOrTooHighAlertLevelIsRefused() throws Exception {
        HomeScreenActivity home = loginToHome();
        View row = open(home, R.id.buttonSetSetting_SW, 2).getChildAt(0);
        // The high field is still empty when this click is made, which gives the empty-value
        // toast.
        row.findViewById(R.id.ImageButtonAddHigh).performClick();
        assertEquals("You need to enter some value", ShadowToast.getTextOfLatestToast());
        ((EditText) row.findViewById(R.id.editTextHighLevel)).setText("150");
        // The limit is 100, so 150 is refused.
        row.findViewById(R.id.ImageButtonAddHigh).performClick();
        assertEquals("Water level should not be greater than 100", ShadowToast.getTextOfLatestToast());
    }
}
