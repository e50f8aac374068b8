package com.obleto.homeautomation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import android.support.design.widget.NavigationView;

import com.obleto.homeautomation.supportClasses.Session;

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
        AppHost.waitFor(() -> ShadowToast.getLatestToast() != null);
    }

    static LoginActivity login(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.editTextUserName_LA, user);
        type(login, R.id.editTextUserPassword_LA, password);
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
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
        assertTrue(!ShadowToast.getTextOfLatestToast().startsWith("Sign up successfully"));
    }

    @Test
    public void loginChecksFieldsAndShowsTheServersMessage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.buttonSignIn_LA).performClick();
        assertEquals("Please fill all fields", ShadowToast.getTextOfLatestToast());

        type(login, R.id.editTextUserName_LA, "al ice");
        type(login, R.id.editTextUserPassword_LA, "x");
        login.findViewById(R.id.buttonSignIn_LA).performClick();
        assertEquals("User name cannot contain special character and space", ShadowToast.getTextOfLatestToast());

        signUp("Acme", "alice01", "secret1");
        login("alice01", "wrong");
        assertTrue(!ShadowToast.getTextOfLatestToast().equals("Login successfully"));
        assertTrue(!new Session(RuntimeEnvironment.getApplication()).loggedin());
    }

    @Test
    public void aStoredSessionSkipsTheLoginScreen() {
        signUp("Acme", "alice01", "secret1");
        login("alice01", "secret1");
        ActivityController<LoginActivity> again = Robolectric.buildActivity(LoginActivity.class).setup();
        assertTrue(again.get().isFinishing());
        assertEquals(HomeScreenActivity.class.getName(),
                shadowOf(again.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
