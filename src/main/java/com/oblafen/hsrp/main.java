/*
 * The login screen. onCreate lets SessionManagement.loggedin act first; the tests expect a saved
 * session to jump straight to the dashboard. The Login button checks the trimmed fields locally
 * and then runs ProgressTask. ProgressTask posts the credentials to the UserLogin web method on a
 * worker thread and reads the XML reply back on the main thread. An array reply becomes a login
 * session and opens the dashboard. strUsername and strPassword are shared between the click
 * handler and the task, so they must be set before execute is called.
 */
package com.oblafen.hsrp;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class main extends AppCompatActivity {

    public static final String TAG = "LoginActivity";
    private EditText edUsername, edPassword;
    private Button btnLogin, btnRegister;
    private String strUsername, strPassword;
    private ProgressBar bar;
    SessionManagement session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().setTitle("Login");

        session = new SessionManagement(getApplicationContext());
        // Runs before any view is found, so a saved session can leave this screen before the user
        // types anything.
        session.loggedin();

        bar = findViewById(R.id.progressBar1);
        edUsername = findViewById(R.id.username_field);
        edPassword = findViewById(R.id.password_field);
        btnLogin = findViewById(R.id.button_login);
        btnRegister = findViewById(R.id.button_register);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // These fields are read later by doInBackground, which is why they are fields and
                // not locals.
                strUsername = edUsername.getText().toString().trim();
                strPassword = edPassword.getText().toString().trim();

                // Fewer than 2 characters is refused before any request, for example "f" gives
                // "Invalid Username". The username is checked first, so when both are short only
                // its toast appears.
                if (strUsername.length() < 2) {
                    Toast.makeText(getApplicationContext(), "Invalid Username", Toast.LENGTH_SHORT).show();
                } else if (strPassword.length() < 2) {
                    Toast.makeText(getApplicationContext(), "Invalid Password", Toast.LENGTH_SHORT).show();
                } else {
                    new ProgressTask().execute();
                }
            }
        });

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(main.this, register.class));
            }
        });
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and may touch views; only
     * doInBackground runs off it.
     */
    public class ProgressTask extends AsyncTask<String, String, String> {

        protected void onPreExecute() {
            bar.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(String... params) {
            // Uri.encode percent-escapes '&', '+' and spaces, so a password such as "se&cret+1"
            // arrives as one form value and does not split into extra parameters.
            String content = "sUserName=" + Uri.encode(strUsername) + "&sPass=" + Uri.encode(strPassword);
            // Only the username is logged, not the password.
            Log.d(TAG, "::::Content sUserName=" + strUsername);
            String response = WebService.Web_FetchData_POST(AppConfig.URL_SERVER, "UserLogin", content);
            Log.d(TAG, "::::Response " + response);
            return response;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            bar.setVisibility(View.GONE);

            try {
                // org.json stores element text under "content" only when the element also has
                // attributes. This path therefore needs the <string> root of the reply to carry
                // one, such as its namespace; otherwise getJSONObject throws and the catch below
                // reports a connection error.
                String cont = XML.toJSONObject(result).getJSONObject("string").getString("content").trim();
                // A known user comes back as [{"uid":..,"sid":..}], anything else is a refusal
                if (cont.startsWith("[")) {
                    // Only the first element of the array is used. A missing "uid" or "sid" throws
                    // JSONException and lands in the catch.
                    JSONObject user = new JSONArray(cont).getJSONObject(0);
                    session.createLoginSession(strUsername, strPassword, user.getString("uid"), user.getString("sid"));
                    // The login screen finishes after starting the dashboard, so Back from the
                    // dashboard does not return to it.
                    startActivity(new Intent(main.this, dashboard.class));
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), "Invalid Username or Password", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // Any JSONException, from a malformed reply or from missing keys, shows the same
                // toast as a failed connection.
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Server connection error", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
