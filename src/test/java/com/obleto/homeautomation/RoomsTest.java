/*
 * Checks the home screen's title field, the rooms grid with its device and mode counts, and the
 * add-room and update-room dialogs, against a backend seeded with one user session. The static
 * helpers read grid cells as space-joined text, open a cell's context menu and find dialogs by
 * fragment tag. Two tests also change the session or cancel dialogs mid-request to check the
 * screen copes.
 */
package com.obleto.homeautomation;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import android.support.design.widget.NavigationView;

import com.obleto.homeautomation.supportClasses.Session;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standins.StandIns;

/** The home title, the rooms grid, adding a room and editing one. */
@RunWith(RobolectricTestRunner.class)
public class RoomsTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        StandIns.reset();
        Seed.session("Acme", "alice01", "secret1");
    }

    /**
     * The rooms fragment's grid, looked up on each call rather than kept.
     */
    static GridView grid(HomeScreenActivity home) {
        return home.findViewById(R.id.showDevicesList);
    }

    /** The texts of the grid's cell at position. */
    static String cell(GridView grid, int position) {
        // Joins the text of every TextView in the cell depth-first with a space after each, then
        // trims the last space; a cell with Bedroom and 1 Device reads Bedroom 1 Device.
        StringBuilder text = new StringBuilder();
        texts(grid.getChildAt(position), text);
        return text.toString().trim();
    }

    private static void texts(View view, StringBuilder text) {
        // Only TextViews add text; views that are neither TextViews nor groups are skipped.
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append(' ');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** A long press on the grid's cell at position, then a tap on the context menu's item at index. */
    static void longPressAndChoose(GridView grid, int position, int index) {
        // Opens the context menu without a touch, then waits until its dialog is showing.
        grid.showContextMenuForChild(grid.getChildAt(position));
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The menu items are the first ListView found in the dialog's view tree.
        ListView items = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        items.performItemClick(items.getChildAt(index), index, index);
    }

    /**
     * Depth-first search that returns the view itself when it matches, else the first match among
     * its children in order, else null.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static Dialog dialog(HomeScreenActivity home, String tag) {
        // Waits until a fragment is added under the tag, then returns its Dialog.
        AppHost.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void homeTitleIsRenamedWithEnterAndKeptInTheSession() {
        HomeScreenActivity home = Seed.home();
        EditText title = home.findViewById(R.id.appTitleTextView);
        // With no title saved, the field shows Welcome.
        assertEquals("Welcome", title.getText().toString());
        title.setText("My Flat");
        // A key-down Enter is enough to save the title into the session.
        title.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("My Flat", new Session(home).getOrgTitle());

        // A new home screen reads the saved title back.
        EditText again = Seed.home().findViewById(R.id.appTitleTextView);
        assertEquals("My Flat", again.getText().toString());
    }

    @Test
    public void roomsShowDeviceAndModeCountsAndASwipeFetchesNewOnes() throws Exception {
        String bed = Seed.room("bed1", "Bedroom", "BedRoom");
        Seed.device(bed, "l1", "Light", "Lamp", "hub1", null);
        HomeScreenActivity home = Seed.home();
        AppHost.waitFor(() -> grid(home).getChildCount() == 1);
        // One device gives the singular Device.
        assertEquals("Bedroom 1 Device", cell(grid(home), 0));

        Seed.device(bed, "f1", "Fan", "Fan", "hub1", null);
        Seed.room("hall1", "Hall", "Hall");
        Seed.call("POST", Seed.API + "/modes/", new JSONObject().put("_id", "night").put("name", "Night"), Seed.token);
        Fragment rooms = home.getSupportFragmentManager().findFragmentById(R.id.FragmentHomeFrame);
        ((SwipeRefreshLayout.OnRefreshListener) rooms).onRefresh();
        AppHost.waitFor(() -> grid(home).getChildCount() == 3);
        assertEquals("Bedroom 2 Devices", cell(grid(home), 0));
        assertEquals("Hall 0 Devices", cell(grid(home), 1));
        // Rooms come first in creation order and the Modes tile last, counting the one mode.
        assertEquals("Modes 1 Mode", cell(grid(home), 2));
    }

    @Test
    public void addRoomFromTheDrawerReplacesTheNoRoomsPlaceholder() throws Exception {
        HomeScreenActivity home = Seed.home();
        // With no rooms, a placeholder message is shown.
        AppHost.waitFor(() -> home.findViewById(R.id.blankScreenNotification) != null);
        assertEquals("Please add new room from the menu",
                ((TextView) home.findViewById(R.id.blankScreenNotification)).getText().toString());

        NavigationView nav = home.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.addRooms, 0);
        Dialog add = dialog(home, "Add_Room");
        ((EditText) add.findViewById(R.id.editTextRoomName)).setText("Kitchen");
        // With only a name filled in, creating is refused with a toast.
        add.findViewById(R.id.buttonCreateRoom).performClick();
        assertEquals("Room name can not be contain space", ShadowToast.getTextOfLatestToast());

        ((EditText) add.findViewById(R.id.editTextRoomId)).setText("kitchen+1");
        ((EditText) add.findViewById(R.id.editTextRoomDes)).setText("Ground floor");
        ((Spinner) add.findViewById(R.id.spinnerRoomTypes)).setSelection(1);
        AppHost.waitFor(() -> true);
        add.findViewById(R.id.buttonCreateRoom).performClick();
        AppHost.waitFor(() -> grid(home) != null && grid(home).getChildCount() == 1);
        assertEquals("Room added successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("Kitchen 0 Devices", cell(grid(home), 0));
        JSONObject room = new JSONObject(Seed.call("GET", Seed.API + "/me", null, Seed.token))
                .getJSONArray("rooms").getJSONObject(0);
        // The stored id is the organisation joined to the typed id, with the + kept.
        assertEquals("Acme_kitchen+1 Kitchen Kitchen Ground floor", room.getString("_id") + " " + room.getString("name")
                + " " + room.getString("type") + " " + room.getString("description"));

        // The session expires while the user has already cancelled the dialog: logged out, no crash.
        nav.getMenu().performIdentifierAction(R.id.addRooms, 0);
        Dialog again = dialog(home, "Add_Room");
        // The invalid token makes the next request fail as expired.
        new Session(home).setUserAuthToken("expired");
        ((EditText) again.findViewById(R.id.editTextRoomId)).setText("hall1");
        again.findViewById(R.id.buttonCreateRoom).performClick();
        // The dialog is cancelled right after the click, so the answer comes back after it has
        // gone.
        again.findViewById(R.id.buttonCancel_AR).performClick();
        AppHost.waitFor(() -> !new Session(home).loggedin());
        // The expired session logs the user out and shows a toast.
        assertEquals("session expire", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editRoomFromItsLongPressMenu() throws Exception {
        Seed.room("kitchen+1", "Kitchen", "Kitchen");
        Seed.room("bed1", "Bedroom", "BedRoom");
        HomeScreenActivity home = Seed.home();
        AppHost.waitFor(() -> grid(home).getChildCount() == 2);

        // Cell 1 is Bedroom; menu item 0 opens the update dialog.
        longPressAndChoose(grid(home), 1, 0);
        Dialog update = dialog(home, "UpdateRoom");
        EditText name = update.findViewById(R.id.editTextRoomDisplay_UR);
        Spinner type = update.findViewById(R.id.spinnerRoomTypes_UR);
        // The dialog is filled with the room's current name and type.
        assertEquals("Bedroom BedRoom", name.getText() + " " + type.getSelectedItem());
        name.setText("Guest room");
        // Spinner index 5 is stored as type Hall.
        type.setSelection(5);
        AppHost.waitFor(() -> true);
        update.findViewById(R.id.buttonUpdate_UR).performClick();
        AppHost.waitFor(() -> cell(grid(home), 1).startsWith("Guest room"));
        assertEquals("Room updated successfully", ShadowToast.getTextOfLatestToast());
        // /me lists rooms in the same order as the grid, so index 1 is the edited Bedroom.
        JSONObject room = new JSONObject(Seed.call("GET", Seed.API + "/me", null, Seed.token))
                .getJSONArray("rooms").getJSONObject(1);
        assertEquals("Guest room Hall", room.getString("name") + " " + room.getString("type"));

        // The user cancels the progress and closes the dialog before the answer: the update still shows.
        longPressAndChoose(grid(home), 0, 0);
        Dialog again = dialog(home, "UpdateRoom");
        ((EditText) again.findViewById(R.id.editTextRoomDisplay_UR)).setText("Pantry");
        again.findViewById(R.id.buttonUpdate_UR).performClick();
        // Cancels the latest dialog, the progress one the click opened, before the answer comes.
        ShadowDialog.getLatestDialog().cancel();
        again.findViewById(R.id.buttonCancel_UR).performClick();
        // The Kitchen cell still becomes Pantry once the answer arrives.
        AppHost.waitFor(() -> cell(grid(home), 0).startsWith("Pantry"));
    }
}
