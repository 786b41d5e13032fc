/*
 * Sign-up, viewing an order by QR, the About screen, the no-connection toast, and the Up arrow on
 * every screen. signUp is also used by ErrorPathTest. It stops after the tap without running
 * tasks, so a caller can check both local refusals and service replies.
 */
package com.oblafen.hsrp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** Sign-up, viewing an order, About, no connection, and the Up arrow of every screen. */
public class ScreensTest extends AppTest {

    /**
     * Opens sign-up from the login screen, as a user would. It returns the register screen with
     * its request queued but not yet run.
     */
    static register signUp(String name, String password, String email, String gender) {
        main login = Robolectric.buildActivity(main.class).setup().get();
        click(login, R.id.button_register);
        register register = next(login, register.class);
        type(register, R.id.username_field, name);
        type(register, R.id.password_field, password);
        type(register, R.id.email_field, email);
        type(register, R.id.gender_field, gender);
        click(register, R.id.button_signup);
        return register;
    }

    @Test
    public void signUpThenLogIn() throws Exception {
        // The space, '&' and '+' check that the username and password reach the service unchanged.
        register register = signUp("new fitter", "se&cret+1", "new@fitter.in", "Male");
        runTasks();
        assertEquals("Registered Successfully", toast());
        main login = next(register, main.class);

        Map<String, String> sent = new HashMap<String, String>();
        sent.put("sUserName", "new fitter");
        sent.put("sPass", "se&cret+1");
        // The new user gets uid 3, after the two users loaded from the store file.
        assertTrue(store.answer("UserLogin", sent).startsWith("[{\"uid\":\"3\""));
        type(login, R.id.username_field, "new fitter");
        type(login, R.id.password_field, "se&cret+1");
        click(login, R.id.button_login);
        runTasks();
        next(login, dashboard.class);

        // The register screen's own Login button also leads back to the login screen.
        click(register, R.id.button_login);
        next(register, main.class);
    }

    @Test
    public void viewOrderByQr() {
        viewdetails view = fromDashboard(R.id.button_view, viewdetails.class);
        scan(view, "18");
        runTasks();
        assertEquals("MH14CD1018", text(view, R.id.et_reg));
        assertEquals("Pimpri", text(view, R.id.et_rtol));
        assertEquals("FL1000018", text(view, R.id.et_flc));
        assertEquals("RL1000018", text(view, R.id.et_rlc));
        // Record 18 is stored as Closed, and the view screen shows the status as the service sends
        // it.
        assertEquals("Closed", text(view, R.id.et_os));
    }

    @Test
    public void aboutBackReturns() {
        about about = fromDashboard(R.id.button_about, about.class);
        click(about, R.id.button_back1);
        assertTrue(about.isFinishing());
    }

    @Test
    public void noConnectionSaysSo() {
        fromDashboard(R.id.button_view, viewdetails.class);
        // With Robolectric's default network no toast is shown, so the toasts below come from the
        // connection check.
        assertNull(toast());

        Context context = RuntimeEnvironment.getApplication();
        // With no active network, the next screen created must warn about the connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        fromDashboard(R.id.button_scan_qr, ScanQr.class);
        assertEquals("No Internet Connection", toast());

        // Resetting toasts here shows that the last check gives the toast by itself, not left over
        // from the screen above.
        ShadowToast.reset();
        new SessionManagement(context).checkInternetConnection();
        assertEquals("No Internet Connection", toast());
    }

    @Test
    public void upArrowFinishesEachScreen() {
        // About and attendance are left out of this list.
        int[] buttons = {R.id.button_scan_qr, R.id.button_regno_wise, R.id.button_close_regno, R.id.button_close_qr,
                R.id.button_view, R.id.button_details, R.id.button_preclose};
        Class<?>[] screens = {ScanQr.class, getDetailsRegNoWise.class, CloseVehiRegNo.class, preclosedWithoutImage.class,
                viewdetails.class, getdetails.class, preclosed.class};
        for (int i = 0; i < buttons.length; i++) {
            Activity screen = fromDashboard(buttons[i], (Class<? extends Activity>) screens[i]);
            shadowOf(screen).clickMenuItem(android.R.id.home);
            // The failure message names the screen whose Up arrow did not finish it.
            assertTrue(screens[i].getName(), screen.isFinishing());
        }
        // Empty fields are enough, since only the Up arrow is tested here.
        Activity register = signUp("", "", "", "");
        shadowOf(register).clickMenuItem(android.R.id.home);
        assertTrue(register.isFinishing());
    }
}
