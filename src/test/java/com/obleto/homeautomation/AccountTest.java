/*
 * Robolectric tests that drive the account screens through their real views, starting each test
 * with AppHost.start and StandIns.reset. signUp and login fill the forms, click, and wait until a
 * toast appears, which is how these screens report a server answer. home chains both steps to
 * reach the home screen. The tests cover field checks, server errors, the stored session's
 * shortcut past login, the Add User dialog, password change and sign-out. Each test checks the
 * visible toast as well as the state left in Session or the app's preferences.
 */
package com.obleto.homeautomation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;

import com.android.volley.Request;
import com.obleto.homeautomation.supportClasses.IbmNotification;
import com.obleto.homeautomation.supportClasses.Session;
import com.obleto.homeautomation.supportClasses.VolleyRequest;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standins.StandIns;

/** Sign-up, login, the stored session, adding a user, changing the password and signing out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() {
        // Every test signs up the same organization again, so the tests depend on these two calls
        // starting each one afresh.
        AppHost.start();
        StandIns.reset();
    }

    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void signUp(String org, String user, String password) {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(signUp, R.id.editTextOrgName, org);
        type(signUp, R.id.editTextUserName_SA, user);
        type(signUp, R.id.editTextUserPassword_SA, password);
        signUp.findViewById(R.id.buttonSignUp_SA).performClick();
        // This waits for any toast, so the caller reads whichever message sign-up produced,
        // success or error.
        AppHost.waitFor(() -> ShadowToast.getLatestToast() != null);
    }

    static LoginActivity login(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.editTextUserName_LA, user);
        type(login, R.id.editTextUserPassword_LA, password);
        // The toast is cleared before the click, so the wait below catches this login's answer
        // rather than an older toast such as sign-up's.
        ShadowToast.reset();
        login.findViewById(R.id.buttonSignIn_LA).performClick();
        AppHost.waitFor(() -> ShadowToast.getLatestToast() != null);
        return login;
    }

    @Test
    public void signUpThenLoginShowsHomeWithUserName() {
        signUp("Acme", "alice01", "secret1");
        assertEquals("Sign up successfully\n\nlogin to get started", ShadowToast.getTextOfLatestToast());

        LoginActivity login = login("alice01", "secret1");
        assertEquals("Login successfully", ShadowToast.getTextOfLatestToast());
        // The password must not appear as a plain value in the app's preferences file; only
        // containsValue is checked.
        assertTrue(!login.getSharedPreferences("Home_Automation", 0).getAll().containsValue("secret1"));
        // A registration on a new IbmNotification, whose push is not made yet, takes the shared one.
        new IbmNotification(login).registerDeviceForNotification("alice01");
        // Login is expected to start the home screen, and that same intent is used to build
        // HomeScreenActivity.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), next.getComponent().getClassName());

        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class, next).setup().get();
        NavigationView nav = home.findViewById(R.id.nav_view);
        TextView name = nav.getHeaderView(0).findViewById(R.id.nameTxt_nav);
        assertEquals("alice01", name.getText().toString());
    }

    @Test
    public void signUpOfATakenOrganizationShowsTheServersError() {
        signUp("Acme", "alice01", "secret1");
        ShadowToast.reset();
        signUp("Acme", "bobby01", "secret2");
        // Only checks that some non-success message came back, since the exact text comes from the
        // server.
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
        assertTrue(!ShadowToast.getTextOfLatestToast().startsWith("Sign up successfully"));
    }

    @Test
    public void loginChecksFieldsAndShowsTheServersMessage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.buttonSignIn_LA).performClick();
        assertEquals("Please fill all fields", ShadowToast.getTextOfLatestToast());

        // "al ice" contains a space, so the name check fails; the one-letter password only needs
        // to be non-empty.
        type(login, R.id.editTextUserName_LA, "al ice");
        type(login, R.id.editTextUserPassword_LA, "x");
        login.findViewById(R.id.buttonSignIn_LA).performClick();
        assertEquals("User name cannot contain special character and space", ShadowToast.getTextOfLatestToast());

        signUp("Acme", "alice01", "secret1");
        login("alice01", "wrong");
        assertTrue(!ShadowToast.getTextOfLatestToast().equals("Login successfully"));
        // A failed login must leave no logged-in session behind.
        assertTrue(!new Session(RuntimeEnvironment.getApplication()).loggedin());
    }

    @Test
    public void aStoredSessionSkipsTheLoginScreen() {
        signUp("Acme", "alice01", "secret1");
        login("alice01", "secret1");
        // With a stored session, LoginActivity finishes itself during setup and opens home
        // directly.
        ActivityController<LoginActivity> again = Robolectric.buildActivity(LoginActivity.class).setup();
        assertTrue(again.get().isFinishing());
        assertEquals(HomeScreenActivity.class.getName(),
                shadowOf(again.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRequestWithNoAnswerOrAnErrorWithoutMessageStillAnswersItsCaller() throws Exception {
        signUp("Acme", "alice01", "secret1");
        // Each callback fills one slot, and the wait below ends only when both have answered.
        String[] answers = new String[2];
        // A taken organization's error carries "error", not "message".
        JSONObject taken = new JSONObject().put("_id", "Acme").put("name", "Acme")
                .put("user", new JSONObject().put("_id", "bobby01").put("password", "secret2"));
        VolleyRequest.reqJsonObjectWithAuth(Request.Method.POST, "https://home-backend.example/api/v1/organizations",
                taken, null, (message, isError) -> answers[0] = isError + " " + message);
        // No network: the name does not resolve.
        VolleyRequest.reqJsonObjectWithAuth(Request.Method.GET, "https://offline.example/api/v1/organizations/me",
                null, null, (message, isError) -> answers[1] = isError + " " + message);
        AppHost.waitFor(() -> answers[0] != null && answers[1] != null);
        // Both cases reach the callback with isError true and the same text, so callers that
        // branch on isError still get an answer with no message or no network.
        assertEquals("true Please check your connection", answers[0]);
        assertEquals("true Please check your connection", answers[1]);
    }

    /** Signs up and logs in alice01 (secret1); answers the home screen the login opens. */
    private static HomeScreenActivity home() {
        signUp("Acme", "alice01", "secret1");
        LoginActivity login = login("alice01", "secret1");
        return Robolectric.buildActivity(HomeScreenActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    private static void drawer(HomeScreenActivity home, int item) {
        NavigationView nav = home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(nav.getMenu().findItem(item));
        AppHost.waitFor(() -> true);
    }

    @Test
    public void addUserChecksItsFieldsThenTheNewUserCanLogIn() {
        HomeScreenActivity home = home();
        drawer(home, R.id.addUsers);
        // The drawer item shows the dialog under the tag "Add_User", and its views live in the
        // dialog rather than the activity.
        Dialog dialog = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("Add_User")).getDialog();
        dialog.findViewById(R.id.buttonAddUser_AU).performClick();
        assertEquals("Please fill all fields", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.editTextUserName_AU)).setText("bob");
        ((EditText) dialog.findViewById(R.id.editTextUserPassword_AU)).setText("secret2");
        dialog.findViewById(R.id.buttonAddUser_AU).performClick();
        // "bob" is non-empty but shorter than the five characters the name pattern needs, so it
        // gets the special-character message.
        assertEquals("User name cannot contain special character and space", ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.editTextUserName_AU)).setText("bobby01");
        dialog.findViewById(R.id.buttonAddUser_AU).performClick();
        AppHost.waitFor(() -> "User added successfully".equals(ShadowToast.getTextOfLatestToast()));
        // A successful add dismisses the dialog.
        assertTrue(!dialog.isShowing());

        // Logging out through Session and then logging in as the new user shows that the server
        // stored the account.
        new Session(RuntimeEnvironment.getApplication()).logout();
        login("bobby01", "secret2");
        assertEquals("Login successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changePasswordChecksTheCurrentAndRepeatedOnesThenTheNewOneLogsIn() {
        HomeScreenActivity home = home();
        drawer(home, R.id.changePassword);
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // The first attempt has a wrong current password with matching new ones; the second has
        // the right current one with different repeats. Each fails at its own check.
        type(change, R.id.editTextCurrentPassword_CP, "secret9");
        type(change, R.id.editTextNewPassword_CP, "newpass1");
        type(change, R.id.editTextRepeatPassword_CP, "newpass1");
        change.findViewById(R.id.buttonChangePassword_CP).performClick();
        assertEquals("Current password is wrong", ShadowToast.getTextOfLatestToast());
        type(change, R.id.editTextCurrentPassword_CP, "secret1");
        type(change, R.id.editTextRepeatPassword_CP, "newpass2");
        change.findViewById(R.id.buttonChangePassword_CP).performClick();
        assertEquals("Passwords do not match", ShadowToast.getTextOfLatestToast());

        type(change, R.id.editTextRepeatPassword_CP, "newpass1");
        change.findViewById(R.id.buttonChangePassword_CP).performClick();
        // Success finishes the activity, so waiting on isFinishing covers the asynchronous PUT.
        AppHost.waitFor(change::isFinishing);
        assertEquals("Password changed successfully", ShadowToast.getTextOfLatestToast());
        // Session now accepts the new password, yet the preferences file still holds no plain copy
        // of it.
        assertTrue(new Session(RuntimeEnvironment.getApplication()).isUserpass("newpass1"));
        assertTrue(!change.getSharedPreferences("Home_Automation", 0).getAll().containsValue("newpass1"));

        new Session(RuntimeEnvironment.getApplication()).logout();
        login("alice01", "secret1");
        // After the change, the server refuses the old password.
        assertTrue(!ShadowToast.getTextOfLatestToast().equals("Login successfully"));
        login("alice01", "newpass1");
        assertEquals("Login successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signOutReturnsToTheLoginScreenWithTheSessionCleared() {
        HomeScreenActivity home = home();
        drawer(home, R.id.Signout);
        assertTrue(home.isFinishing());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        Session session = new Session(RuntimeEnvironment.getApplication());
        assertTrue(!session.loggedin());
        assertEquals("Null", session.getUserAuthToken());   // what Session answers when nothing is stored
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // After sign-out, the login screen stays open instead of forwarding to home.
        assertTrue(!login.isFinishing());
    }
}
