/*
 * The home screen after login. onCreate first calls SessionManagement.checkLogin; the tests expect
 * this to send a visitor with no saved session to the login screen. It then gives nine buttons
 * each a fixed Intent through openOnClick, and gives the logout button a handler that ends the
 * session and closes this screen.
 */
package com.oblafen.hsrp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class dashboard extends AppCompatActivity {

    SessionManagement session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        getSupportActionBar().setTitle("Dashboard");

        session = new SessionManagement(getApplicationContext());
        session.checkLogin();

        openOnClick(R.id.button_scan_qr, new Intent(this, ScanQr.class));
        openOnClick(R.id.button_regno_wise, new Intent(this, getDetailsRegNoWise.class));
        openOnClick(R.id.button_close_regno, new Intent(this, CloseVehiRegNo.class));
        openOnClick(R.id.button_close_qr, new Intent(this, preclosedWithoutImage.class));
        openOnClick(R.id.button_view, new Intent(this, viewdetails.class));
        openOnClick(R.id.button_details, new Intent(this, getdetails.class));
        // The preclose screen is always opened from here with an empty "strimgupload" extra.
        openOnClick(R.id.button_preclose, new Intent(this, preclosed.class).putExtra("strimgupload", ""));
        openOnClick(R.id.button_attendance, new Intent(this, attendance.class));
        openOnClick(R.id.button_about, new Intent(this, about.class));

        findViewById(R.id.button_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // logoutUser comes first so the session is cleared before the screen goes; the
                // tests expect it to start the login screen with CLEAR_TOP and NEW_TASK.
                session.logoutUser();
                // Finishing stops Back from returning to a dashboard whose session is gone.
                finish();
            }
        });
    }

    /**
     * Each Intent is built once in onCreate and captured here, so every tap starts that same
     * Intent object.
     */
    private void openOnClick(int buttonId, final Intent intent) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(intent);
            }
        });
    }
}
