/*
 * Shows the about screen with two buttons: back returns to the previous screen through the normal
 * back handling, and exit moves the task to the background and then ends the app process.
 */
package com.oblafen.hsrp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class about extends AppCompatActivity
{
    private Button back_button,exit_button;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        backbutton();
        exitbutton();
    }
    public void backbutton()
    {
        back_button = findViewById(R.id.button_back1);
        back_button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
    }
    public void exitbutton()
    {
        exit_button = findViewById(R.id.button_exit1);
        exit_button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Sends the task to the background, then kills this app's own process; System.exit
                // with status 1 follows.
                moveTaskToBack(true);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        });
    }
}
