/*
 * Login, the launcher, dashboard navigation and logout, against the replacement service. The login
 * helper types both fields, taps Login and drains the tasks. Each test then checks which screen
 * was started next and what the session now holds. Refusals are checked both by their toast and by
 * no screen being started.
 */
package com.oblafen.hsrp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

public class LoginTest extends AppTest {

    /**
     * Each call builds a new SessionManagement on the application context, so assertions read what
     * the app saved rather than an object the app holds.
     */
    private SessionManagement session() {
        return new SessionManagement(RuntimeEnvironment.getApplication());
    }

    private main login(String name, String password) {
        main login = Robolectric.buildActivity(main.class).setup().get();
        type(login, R.id.username_field, name);
        type(login, R.id.password_field, password);
        click(login, R.id.button_login);
        runTasks();
        return login;
    }

    @Test
    public void launcherIsTheLoginScreen() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.oblafen.hsrp");
        // The package manager resolves the launcher intent from the merged manifest, so this
        // checks that main is declared as the launcher screen.
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        assertEquals(main.class.getName(), resolved.activityInfo.name);

        main login = Robolectric.buildActivity(main.class, launcher).setup().get();
        assertEquals("Login", text(login, R.id.button_login));
        assertTrue(login.findViewById(R.id.username_field).isShown());
    }

    @Test
    public void loginOpensDashboardWithTheUsersIds() {
        // fitter2 is the store's user whose uid and sid are both 2.
        main login = login("fitter2", "fit456");

        next(login, dashboard.class);
        assertTrue(login.isFinishing());
        HashMap<String, String> user = session().getUserDetails();
        assertEquals("2", user.get(SessionManagement.KEY_UserId));
        assertEquals("2", user.get(SessionManagement.KEY_StateId));
        // The password was given to createLoginSession, yet getUserDetails must not return it.
        assertNull(user.get(SessionManagement.KEY_PASSWORD));
    }

    @Test
    public void refusedLoginStaysOnTheLoginScreen() {
        main login = login("fitter", "wrong");
        assertEquals("Invalid Username or Password", toast());
        // A refused login must start no other screen.
        assertNull(shadowOf(login).getNextStartedActivity());

        // These two refusals come from the local length check, not from the service.
        login("f", "fit123");
        assertEquals("Invalid Username", toast());
        login("fitter", "f");
        assertEquals("Invalid Password", toast());
        assertFalse(session().isLoggedIn());
    }

    @Test
    public void loggedInSkipsToTheDashboard() {
        session().createLoginSession("fitter", "fit123", "1", "1");
        main login = Robolectric.buildActivity(main.class).setup().get();
        // A saved session makes the login screen start the dashboard during setup, before any tap.
        assertEquals(dashboard.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dashboardButtonsOpenTheirScreens() {
        int[] buttons = {R.id.button_scan_qr, R.id.button_regno_wise, R.id.button_close_regno, R.id.button_close_qr,
                R.id.button_view, R.id.button_details, R.id.button_preclose, R.id.button_attendance, R.id.button_about};
        Class<?>[] screens = {ScanQr.class, getDetailsRegNoWise.class, CloseVehiRegNo.class, preclosedWithoutImage.class,
                viewdetails.class, getdetails.class, preclosed.class, attendance.class, about.class};
        for (int i = 0; i < buttons.length; i++) {
            // Buttons and screens are paired by index. isFinishing being false shows each screen
            // stayed open after its own create.
            assertFalse(fromDashboard(buttons[i], (Class<? extends Activity>) screens[i]).isFinishing());
        }
    }

    @Test
    public void logoutClearsTheSessionAndOpensLogin() {
        session().createLoginSession("fitter", "fit123", "1", "1");
        dashboard board = Robolectric.buildActivity(dashboard.class).setup().get();
        click(board, R.id.button_logout);

        assertFalse(session().isLoggedIn());
        assertNull(session().getUserDetails().get(SessionManagement.KEY_UserId));
        assertOpensLoginClearingTheScreensAbove(shadowOf(board).getNextStartedActivity());
    }

    @Test
    public void dashboardWithoutLoginSendsToLogin() {
        dashboard board = Robolectric.buildActivity(dashboard.class).setup().get();
        assertOpensLoginClearingTheScreensAbove(shadowOf(board).getNextStartedActivity());
    }

    private static void assertOpensLoginClearingTheScreensAbove(Intent intent) {
        assertEquals(main.class.getName(), intent.getComponent().getClassName());
        // The flags must match exactly, not merely include these two.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
    }
}
