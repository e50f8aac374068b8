/*
 * Walks the add-device flow end to end: a seeded session and room, home opened from LoginActivity,
 * the scanner returning a code, AddDevicesFragment joining the hub's network, the hub page's
 * JavaScript bridge, the tank form, and the return to the rooms list. scan reproduces the
 * activity-for-result round trip by hand. It stops home, builds the capture activity from the
 * requested intent, feeds it a Barcode, and hands the result back before resuming home. One test
 * follows a valid hub code through every step; the other shows that a code which is not hub JSON
 * stops at the fragment.
 */
package com.obleto.homeautomation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.support.design.widget.NavigationView;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.obleto.homeautomation.smartHome.rooms.ShowRoomsFragment;
import com.obleto.homeautomation.supportClasses.Variables;
import com.obleto.homeautomation.supportClasses.barcode.BarcodeCaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standins.StandIns;

/** Adding a device: the hub's QR code, the hub's Wi-Fi, its configuration page, back home. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
    /**
     * JSON in the shape AddDevicesFragment parses: the hub network's name and password.
     */
    private static final String HUB_CODE = "{\"ssid\":\"OttoHub-01\",\"password\":\"hubpass1\"}";
    private String roomId;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        StandIns.reset();
        // The room id is kept because the configuration URL checked later must contain it.
        Seed.session("Acme", "alice01", "secret1");
        roomId = Seed.room("kitchen", "Kitchen", "Kitchen");
    }

    /** The stored session opens home from LoginActivity (which notes the home Wi-Fi); the user opens the room. */
    private static ActivityController<HomeScreenActivity> homeInRoom() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ActivityController<HomeScreenActivity> controller = Robolectric.buildActivity(HomeScreenActivity.class,
                shadowOf(login).getNextStartedActivity()).setup();
        HomeScreenActivity home = controller.get();
        // Waits until the rooms grid has its adapter before clicking the first item, which opens
        // that room.
        AppHost.waitFor(() -> ((GridView) home.findViewById(R.id.showDevicesList)).getAdapter() != null);
        ((GridView) home.findViewById(R.id.showDevicesList)).performItemClick(null, 0, 0);
        AppHost.waitFor(() -> home.findViewById(R.id.blankScreenNotification) != null);
        return controller;
    }

    /** Drawer "Add devices"; the camera sees code; the scanner's result comes back to home. */
    private static HomeScreenActivity scan(ActivityController<HomeScreenActivity> controller, String code) {
        HomeScreenActivity home = controller.get();
        NavigationView nav = home.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.addDevices).isVisible());
        nav.getMenu().performIdentifierAction(R.id.addDevices, 0);
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(BarcodeCaptureActivity.class.getName(), request.intent.getComponent().getClassName());
        // Home is paused, saved and stopped as a real launch for result would leave it, so the
        // result arrives before restart and resume.
        controller.pause().saveInstanceState(new android.os.Bundle()).stop();
        BarcodeCaptureActivity capture = Robolectric.buildActivity(BarcodeCaptureActivity.class, request.intent)
                .setup().get();
        Barcode barcode = new Barcode();
        barcode.rawValue = code;
        barcode.displayValue = code;
        // Calls the tracker callback directly in place of a camera detection.
        capture.onDetectedQrCode(barcode);
        assertTrue(capture.isFinishing());
        assertEquals(CommonStatusCodes.SUCCESS, shadowOf(capture).getResultCode());
        // Hands the scanner's SUCCESS code and intent to home, which then shows
        // AddDevicesFragment.
        shadowOf(home).receiveResult(request.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        controller.restart().resume();
        AppHost.waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.FragmentHomeFrame)
                instanceof AddDevicesFragment);
        return home;
    }

    @Test
    public void scanJoinTheHubConfigureItAndReturnHome() throws Exception {
        HomeScreenActivity home = scan(homeInRoom(), HUB_CODE);
        // The fragment shows the home network name that LoginActivity noted.
        assertEquals(AppHost.HOME_SSID, ((TextView) home.findViewById(R.id.textViewWifiSsid_AD)).getText().toString());
        ShadowToast.reset();
        // The first click has no home password, so the empty-password check fires.
        home.findViewById(R.id.buttonConnect_AD).performClick();
        assertEquals("Please enter the Wi-Fi password", ShadowToast.getTextOfLatestToast());

        ((EditText) home.findViewById(R.id.editTextWifiPassword_AD)).setText("home/pass9");
        home.findViewById(R.id.buttonConnect_AD).performClick();
        AppHost.waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.FragmentHomeFrame)
                instanceof EspWebViewFragment);
        WifiManager wifi = (WifiManager) home.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean hubNetwork = false;
        for (WifiConfiguration network : wifi.getConfiguredNetworks()) {
            // Wi-Fi configurations keep the name and key in double quotes, hence the escaped
            // quotes; ORing across all networks lets any single match pass.
            hubNetwork |= network.SSID.equals("\"OttoHub-01\"") && network.preSharedKey.equals("\"hubpass1\"");
        }
        assertTrue(hubNetwork);
        AppHost.setWifi(home, "OttoHub-01");

        // The hub's page asks the app for the home Wi-Fi, then finishes loading.
        WebView page = home.findViewById(R.id.espWebView);
        assertEquals("http://192.168.4.1/", shadowOf(page).getLastLoadedUrl());
        // The bridge is registered under "Android", and GetSSID and GetPASS give back the home
        // network values stored by AddDevicesFragment.
        EspWebViewFragment.javaInterface android = (EspWebViewFragment.javaInterface) shadowOf(page).getJavascriptInterface("Android");
        assertEquals(AppHost.HOME_SSID, android.GetSSID());
        assertEquals("home/pass9", android.GetPASS());
        // The type the page reports is stored in Variables once loading finishes, and it leads to
        // ClickToProceedActivity.
        android.getType("WaterTank");
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://192.168.4.1/");
        assertEquals("WaterTank", Variables.get_type());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ClickToProceedActivity.class.getName(), next.getComponent().getClassName());

        ClickToProceedActivity proceed = Robolectric.buildActivity(ClickToProceedActivity.class, next).setup().get();
        ShadowToast.reset();
        // Clicking with no tank box checked is refused.
        proceed.findViewById(R.id.ClickToProceed).performClick();
        assertEquals("checkbox needs to be checked", ShadowToast.getTextOfLatestToast());

        proceed.findViewById(R.id.checkBoxOverHeadTank).performClick();
        ((EditText) proceed.findViewById(R.id.editTextLength_OH)).setText("2");
        ((EditText) proceed.findViewById(R.id.editTextWidth_OH)).setText("1.5");
        ((EditText) proceed.findViewById(R.id.editTextHeight_OH)).setText("1");
        ((CheckBox) proceed.findViewById(R.id.checkBoxMotorOH)).setChecked(true);
        proceed.findViewById(R.id.checkBoxUndergroundTank).performClick();
        ((EditText) proceed.findViewById(R.id.editTextLength_UG)).setText("3");
        ((EditText) proceed.findViewById(R.id.editTextWidth_UG)).setText("2");
        ((EditText) proceed.findViewById(R.id.editTextHeight_UG)).setText("2.5");
        proceed.findViewById(R.id.ClickToProceed).performClick();
        WebView config = proceed.findViewById(R.id.espWebViewAfter);
        String url = shadowOf(config).getLastLoadedUrl();
        // Built from the form in order and joined by underscores: the encoded home password, the
        // room id, the overhead flag true with 2, 1.5 and 1, the motor true, the underground flag
        // true with 3, 2 and 2.5, then false and the seeded token.
        assertEquals("http://192.168.4.1/HomeWifi_home%2Fpass9_" + roomId + "_true_2_1.5_1_true_true_3_2_2.5_false_"
                + Seed.token, url);

        // The hub takes its configuration; the phone goes back to the home Wi-Fi and the home screen.
        shadowOf(config).getWebViewClient().onPageFinished(config, url);
        AppHost.waitFor(proceed::isFinishing);
        Intent back = shadowOf(proceed).getNextStartedActivity();
        assertEquals("login", back.getStringExtra("key"));
        HomeScreenActivity again = Robolectric.buildActivity(HomeScreenActivity.class, back).setup().get();
        AppHost.waitFor(() -> again.getSupportFragmentManager().findFragmentById(R.id.FragmentHomeFrame)
                instanceof ShowRoomsFragment);
    }

    @Test
    public void aCodeThatIsNotAHubsIsRefused() {
        // A web link is not JSON, so the fragment shows "Invalid QR code" when it is created and
        // again on Connect, and it stays in place.
        HomeScreenActivity home = scan(homeInRoom(), "https://example.org/not-a-hub");
        assertEquals("Invalid QR code", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        ((EditText) home.findViewById(R.id.editTextWifiPassword_AD)).setText("homepass9");
        home.findViewById(R.id.buttonConnect_AD).performClick();
        assertEquals("Invalid QR code", ShadowToast.getTextOfLatestToast());
        AppHost.waitFor(() -> true);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.FragmentHomeFrame) instanceof AddDevicesFragment);
    }
}
