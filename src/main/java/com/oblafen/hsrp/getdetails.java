/*
 * Looks up a vehicle by registration number on the AffixationPreclosed web method and shows its
 * authorisation number, location and both laser codes. ProgressTask posts the number off the UI
 * thread, unwraps the XML-wrapped JSON array reply, stores the first record in this activity's
 * fields and reveals the next button. That button opens preclosedimage with the typed number and
 * record id, then clears the form. No session state is read or written, so the fields here are the
 * only copy of the record.
 */
package com.oblafen.hsrp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class getdetails extends AppCompatActivity {

    public static final String TAG = "GetDetailsActivity";

    private Button btnnext,btnGo,btnLogout;

    private ProgressBar bar;

    private EditText edvehicleno;

    private TextView tvAuthNo, tvRtol, tvFlc, tvRlc,tvimgupload,tvupdate;

    /**
     * Null until a lookup succeeds; the next button's check relies on that, and later lookups
     * overwrite them.
     */
    private  String RId, RegNo, Rtol, Autno, FLC, RLC, srvrdt, RTOLid,hsrpid,HSid,OCUI,PCDT,OS, OCD,OELT,strimgupload;

    private String strvehicleno,imgName,encodedImage,userid;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_getdetails);
        getSupportActionBar().setTitle("Vehicle Details");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        bar = findViewById(R.id.progressBar1);
        edvehicleno = findViewById(R.id.editText);
        // Asks the keyboard for capital letters; it does not convert pasted text.
        edvehicleno.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        btnnext = findViewById(R.id.button2);
        // Hidden until a record is found.
        btnnext.setVisibility(View.GONE);
        btnGo = findViewById(R.id.button);
        btnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                strvehicleno = edvehicleno.getText().toString().trim();

                // Accepts a trimmed length from 7 to 10 inclusive; "MH12AB1234" (10) is sent and a
                // 6-character entry only shows the toast.
                if(strvehicleno != null && strvehicleno.length() >= 7 && strvehicleno.length() <= 10)
                {

                    // Only the number is sent, under the key SearchRegno, with no state id.
                    String str = ("SearchRegno=" + strvehicleno);
                    Log.d(TAG, "::::Content " + str);
                    new ProgressTask().execute(str);

                }
                else
                {
                    Toast.makeText(getApplicationContext(),"Invalid Vehicle Number",Toast.LENGTH_SHORT).show();
                }

            }

        });

        btnnext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                    // All of these are null only before the first successful lookup.
                    if (Autno == null && RId == null && RegNo == null && RTOLid == null && OCUI == null && PCDT == null && FLC == null && RLC == null ) {
                        Toast.makeText(getApplicationContext(), "No Details Found", Toast.LENGTH_SHORT).show();
                    } else {
                        // The typed number and record id are the only data passed on to the next
                        // screen.
                        Intent i = new Intent(getdetails.this, preclosedimage.class);
                        // sending data to new activity
                        i.putExtra("strvehicleno", strvehicleno);
                        i.putExtra("recordid", RId);
                        startActivity(i);
                        btnnext.setVisibility(View.GONE);
                        // The form is cleared after starting the next screen, while the record
                        // fields keep their values.
                        edvehicleno.setText("");
                        tvAuthNo.setText("");
                        tvRtol.setText("");
                        tvFlc.setText("");
                        tvRlc.setText("");
                      }

            }
        });



    }



    public class ProgressTask extends AsyncTask<String, String, String> {

        private JSONObject jObject;

        @Override
        protected void onPreExecute() {
            bar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String response = WebService.Web_FetchData_POST(AppConfig.SERVER + "/OemApp/MobileAndroidApp.asmx/","AffixationPreclosed", params[0]);
            Log.d(TAG,"::::Response " + response);
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            bar.setVisibility(View.GONE);
            try {
                // The reply is XML whose root "string" element holds JSON text under "content"; a
                // reply of any other shape throws JSONException and shows the connection-error
                // toast.
                jObject = XML.toJSONObject(result);
                String content = jObject.getJSONObject("string").getString("content");
                // Only an array counts as found; any other message is reported as no details.
                if (content.trim().startsWith("[")){
                    JSONArray orders = new JSONArray(content);
                    // Only the first record is shown; an empty array "[]" throws here and ends in
                    // the error toast.
                    JSONObject order = orders.getJSONObject(0);

                    RId = order.getString("recordid");
                    RegNo= order.getString("RegNo");
                    Rtol = order.getString("Rtolocation");
                    Autno = order.getString("Authno");
                    FLC = order.getString("Flasercode");
                    RLC = order.getString("Rlasercode");
                    srvrdt = order.getString("serverdate");
                    RTOLid = order.getString("RtolocationID");
                    hsrpid = order.getString("hsrpid");
                    HSid = order.getString("hsrp_stateid");
                    OCUI = order.getString("ordercloseuserid");
                    PCDT = order.getString("preclosedatetime");
                    OS = order.getString("orderstatus");
                    OCD = order.getString("orderclosedate");
                    OELT= order.getString("orderembossingleadtime");

                    // The result views are bound on the first success, so before that they are
                    // null and nothing touches them.
                    tvAuthNo = findViewById(R.id.et_auth);
                    tvAuthNo.setText(Autno);

                    tvRtol = findViewById(R.id.et_rtol);
                    tvRtol.setText(Rtol);

                    tvFlc = findViewById(R.id.et_flc);
                    tvFlc.setText(FLC);

                    tvRlc = findViewById(R.id.et_rlc);
                    tvRlc.setText(RLC);

                    btnnext.setVisibility(View.VISIBLE);
                    // Tapping the field after a result hides the next button and blanks the shown
                    // values, while the record fields keep their data.
                    edvehicleno.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            btnnext.setVisibility(View.GONE);
                            tvAuthNo.setText("");
                            tvRtol.setText("");
                            tvFlc.setText("");
                            tvRlc.setText("");


                        }
                    });
                } else {
                    Toast.makeText(getApplicationContext(), "No Details Found", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Server connection error", Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }




}
