/*
 * Collects a username, password, email and gender, checks that each is at least two characters
 * after trimming, and posts them to the server's UserSignup method in a background ProgressTask.
 * The reply text decides between going to the main screen and telling the user the name is taken.
 * The login button goes to the main screen directly.
 */
package com.oblafen.hsrp;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class register extends AppCompatActivity {

    public static final String TAG = "RegisterActivity";
    private EditText edUsername, edPassword, edEmail, edGender;
    private Button btnRegister, btnLogin;
    /**
     * Set by the register click just before ProgressTask runs and read by its doInBackground, so
     * the task always sends the values the click has checked.
     */
    private String strUsername, strPassword, strEmail, strGender;
    private JSONObject jsonObject;
    private ProgressBar bar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        bar=findViewById(R.id.progressBar1);
        edUsername=findViewById(R.id.username_field);
        edPassword=findViewById(R.id.password_field);
        edEmail=findViewById(R.id.email_field);
        edGender=findViewById(R.id.gender_field);
        btnLogin=findViewById(R.id.button_login);
        btnRegister=findViewById(R.id.button_signup);


        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                strUsername=edUsername.getText().toString().trim();
                strPassword=edPassword.getText().toString().trim();
                strEmail=edEmail.getText().toString().trim();
                strGender=edGender.getText().toString().trim();

                // The checks stop at the first failing field, so only one toast shows; a
                // two-character value such as ab passes.
                if(strUsername.length() < 2)  {

                    Toast.makeText(getApplicationContext(), "Invalid Username", Toast.LENGTH_SHORT).show();

                }
                else if(strPassword.length() < 2)  {

                    Toast.makeText(getApplicationContext(), "Invalid Password", Toast.LENGTH_SHORT).show();

                }
                else if(strEmail.length() < 2)  {

                    Toast.makeText(getApplicationContext(), "Invalid Email", Toast.LENGTH_SHORT).show();

                }
                else if(strGender.length() < 2)  {

                    Toast.makeText(getApplicationContext(), "Invalid Gender", Toast.LENGTH_SHORT).show();

                }
                else {

                    // Send the sign-up request to the server
                    new ProgressTask().execute();
                }

            }
        });


        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(register.this, main.class);
                startActivity(intent);

            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    public class ProgressTask extends AsyncTask<String, String, String> {

        protected void onPreExecute() {
            //before
            bar.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(String... params) {

            // Uri.encode escapes each value so that characters like & or = cannot split the form
            // body; for example, a name a&b is sent as a%26b.
            String content = "sUserName=" + Uri.encode(strUsername) + "&sPass="+Uri.encode(strPassword)+"&sEmail=" + Uri.encode(strEmail) + "&sGender=" + Uri.encode(strGender);

            // The password is left out of this log line.
            Log.d(TAG, "::::Content sUserName=" + strUsername + "&sEmail=" + strEmail + "&sGender=" + strGender);
            String response = WebService.Web_FetchData_POST(AppConfig.URL_SERVER,"UserSignup",content);
            Log.d(TAG, "::::Response "+response);
            return response;

        }

        protected void onPostExecute(String result) {

            //after
            super.onPostExecute(result);
            bar.setVisibility(View.GONE);

            try {
                jsonObject = XML.toJSONObject(result);
                // The parser puts the text of the outer string element under content. A reply
                // without that structure makes getJSONObject throw, which ends in the catch.
                jsonObject = jsonObject.getJSONObject("string");
                String cont = jsonObject.getString("content");
                cont = cont.trim();
                    // Any trimmed content containing the character 1 counts as success; every
                    // other reply is reported as a taken user name.
                    if (cont.contains("1")){

                    Toast.makeText(getApplicationContext(), "Registered Successfully", Toast.LENGTH_SHORT).show();
                    // The main activity is started on top of this one, which stays on the back
                    // stack.
                    Intent intent = new Intent(register.this, main.class);
                    startActivity(intent);
                    }
                else {

                        Toast.makeText(getApplicationContext(), "User Name is Already Exist Please Add Other Name", Toast.LENGTH_SHORT).show();

                    }


            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Server connection error", Toast.LENGTH_SHORT).show();
            }
        }

    }

}
