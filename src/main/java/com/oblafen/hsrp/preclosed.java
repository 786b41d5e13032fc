/*
 * Looks up a vehicle's affixation record by registration number and lets the user preclose it
 * through a web service. Go starts ProgressTask, which posts the number and copies the first
 * returned record into the activity's fields and text views, then shows the preclose button. That
 * button runs Update, which posts the same fields back and, on a reply of exactly "1", clears the
 * screen and shows the record in a dialog. The record fields are shared by all three AsyncTask
 * classes. Each task reads them on the UI thread or after the lookup has filled them.
 */
package com.oblafen.hsrp;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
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

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class preclosed extends AppCompatActivity{

    public static final String TAG = "PreclosedActivity";

    /**
     * Values from the lookup response's first record, keyed by its JSON names such as recordid,
     * Authno and RtolocationID. They stay null until a lookup succeeds and keep their last values
     * until the next one overwrites them.
     */
    private String OELT;
    private String hsrpid;
    private String HSid;
    private String OCD;
    private String userid;
    private String Autno;
    private String Rtol;
    private String FLC;
    private String RLC;
    private String RId;
    private String RTOLid;
    private String RegNo;
    private String srvrdt;
    private String imgName;
    private String encodedImage;
    private String strimgupload;

    private TextView tvRtol;
    private TextView tvFlc;
    private TextView tvRlc;
    private Button btnLogout;
    private TextView tvAuthNo;
    private TextView tvupdate;
    private Button btnPreclosed;

    /**
     * Gives the logged-in user's id, which only Insert sends to the server.
     */
    SessionManagement session;

    private String strvehicleno;
    private EditText edvehicleno;
    private TextView tvimgupload;
    private ProgressBar bar;
    private Button btnGo;

    /**
     * PCDT, OCUI and OS come from preclosedatetime, ordercloseuserid and orderstatus in the same
     * record. OS is sent by Insert, while PCDT and OCUI only feed the null check on the preclose
     * button.
     */
    private String PCDT;
    private String OCUI;
    private String OS;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preclosed);

        getSupportActionBar().setTitle("Vehicle Preclosed");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        session = new SessionManagement(getApplicationContext());
        HashMap<String, String> userDetails = session.getUserDetails();
        userid = userDetails.get(SessionManagement.KEY_UserId);

        // The launching intent must carry extras, because the bundle is dereferenced without a
        // null check.
        Bundle b =  getIntent().getExtras();
        strimgupload = b.getString("strimgupload");

        bar = findViewById(R.id.progressBar1);

        edvehicleno = findViewById(R.id.editText);
        // Capital-letter input keeps typed registration numbers uppercase before they are sent.
        edvehicleno.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

        tvimgupload = findViewById(R.id.textView10);

        btnPreclosed = findViewById(R.id.button2);
        // Hidden until a lookup returns a record, so Update cannot start before the record fields
        // are filled.
        btnPreclosed.setVisibility(View.GONE);


        //After clicking go, check the vehicle number
        //if its length is between 7 and 10 characters,
        //build the request content ("SearchRegno=<vehicle number>")
        //and pass it to the async task that fetches the data from the web service
        btnGo = findViewById(R.id.button);
        btnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                strvehicleno = edvehicleno.getText().toString().trim();

                // Length is counted after trimming. For example, "AB12CD3456" has 10 characters
                // and is accepted, while "AB12C" has 5 and only shows the toast.
                if(strvehicleno!=null && strvehicleno.length()>= 7 && strvehicleno.length() <=10) {


                    StringBuffer reqData = new StringBuffer();
                    reqData.append("SearchRegno=");
                    reqData.append(strvehicleno);
                    String content = reqData.toString();
                    Log.d(TAG, "::::Content " + content);

                    // A new task is created on each click, because an AsyncTask instance can be
                    // executed only once.
                    new ProgressTask().execute(content);
                }else {
                    Toast.makeText(getApplicationContext(),"Invalid Vehicle Number",Toast.LENGTH_SHORT).show();
                }

            }

        });
        btnPreclosed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A toast appears only when all eight fields are null. If any of the first five is
                // set, Update runs. If those five are null but PCDT, FLC or RLC is set, the click
                // does nothing.
                if(Autno==null&&RId==null&&RegNo==null&&RTOLid==null&&OCUI==null) {
                    if(PCDT==null&&FLC==null&&RLC==null) {
                        Toast.makeText(getApplicationContext(),"No Data Found to PreClose",Toast.LENGTH_SHORT).show();
                    }
                } else {
                    new Update().execute();
                }
            }
        });
    }
    /**
     * The action bar's up arrow, enabled in onCreate, just finishes this activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // finish this activity
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }



    /**
     * Runs the lookup call off the UI thread. onPreExecute and onPostExecute run on the UI thread,
     * so they can show the progress bar and touch the views.
     */
    public class ProgressTask extends AsyncTask<String, String, String> {
        private JSONObject jObject;


        @Override
        protected void onPreExecute() {
            bar.setVisibility(View.VISIBLE);
        }


        @Override
        protected String doInBackground(String... param) {
            // The body is the SearchRegno form string built by the Go button, sent to the
            // AffixationPreclosed method of AppConfig.SERVER's MobileAndroidApp.asmx.
            String resp = WebService.Web_FetchData_POST(AppConfig.SERVER + "/OemApp/MobileAndroidApp.asmx/","AffixationPreclosed",param[0]);
            Log.d(TAG, "::::Response " + resp);

            return resp;
        }

        // Invoke after background has been done execution
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            bar.setVisibility(View.GONE);
            try {
                // The reply is XML wrapping JSON text. org.json puts the text of the root string
                // element under its content key, and that text is taken from there.
                jObject = XML.toJSONObject(result);
                String jsonstr = jObject.getJSONObject("string").getString("content");


                // Only a reply starting with "[" counts as a match. Any other text, such as an
                // error message, gets "No Details Found".
                if(jsonstr.trim().startsWith("[")){

                    JSONArray jArray = new JSONArray(jsonstr);
                    // Only the first record is used. An empty array "[]" makes getJSONObject(0)
                    // throw, as does a missing key in getString, and both end in the "Server
                    // connection error" toast.
                    JSONObject obj = jArray.getJSONObject(0);

                    RId = obj.getString("recordid");
                    RegNo = obj.getString("RegNo");
                    Rtol = obj.getString("Rtolocation");
                    Autno = obj.getString("Authno");
                    FLC = obj.getString("Flasercode");
                    RLC = obj.getString("Rlasercode");
                    srvrdt = obj.getString("serverdate");
                    RTOLid = obj.getString("RtolocationID");
                    hsrpid = obj.getString("hsrpid");
                    HSid = obj.getString("hsrp_stateid");
                    OCUI = obj.getString("ordercloseuserid");
                    PCDT = obj.getString("preclosedatetime");
                    OS = obj.getString("orderstatus");
                    OCD = obj.getString("orderclosedate");
                    OELT = obj.getString("orderembossingleadtime");
                    tvAuthNo = findViewById(R.id.et_auth);
                    tvAuthNo.setText(Autno);
                    tvRtol = findViewById(R.id.et_rtol);
                    tvRtol.setText(Rtol);
                    tvFlc = findViewById(R.id.et_flc);
                    tvFlc.setText(FLC);
                    tvRlc = findViewById(R.id.et_rlc);
                    tvRlc.setText(RLC);

                    // The text views are looked up here before Update can be reached, and Update
                    // later clears them.
                    btnPreclosed.setVisibility(View.VISIBLE);
                    // Tapping the number field after a match hides the preclose button and blanks
                    // the shown values. The record fields keep their values until the next lookup
                    // replaces them.
                    edvehicleno.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        btnPreclosed.setVisibility(View.GONE);
                        tvAuthNo.setText("");
                        tvRtol.setText("");
                        tvFlc.setText("");
                        tvRlc.setText("");

                        }
                    });


                }else {
                    Toast.makeText(getApplicationContext(),"No Details Found",Toast.LENGTH_SHORT).show();
                }


            } catch (JSONException e) {
                // Any parse failure, including an unexpected reply shape, is reported to the user
                // the same way as a network problem.
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Server connection error", Toast.LENGTH_SHORT).show();

            }
        }
    }


    /**
     * Posts a preclose record to EmbossingAffixationPrecolosedRecord, using record fields that a
     * lookup must already have filled.
     */
    public class Insert extends AsyncTask<String, String, String> {
        private JSONObject jsonObj;

        @Override
        protected void onPreExecute() {
            bar.setVisibility(View.VISIBLE);
        }

        // Call after onPreExecute method
        @Override
        protected String doInBackground(String... params) {
            // Create request data
            StringBuffer reqData = new StringBuffer();

            // The ids, user and status come from the record and session. The three date parameters
            // are sent as empty values.
            reqData.append("shsrprecordid=");
            reqData.append(RId);
            reqData.append("&srtolocationid=");
            reqData.append(RTOLid);
            reqData.append("&sprecloseduserid=");
            reqData.append(userid);
            reqData.append("&spreclosedatetime=");
            reqData.append("");
            reqData.append("&shsrprecordorderstatus=");
            reqData.append(OS);
            reqData.append("&shsrprecordcloseddatetime=");
            reqData.append("");
            reqData.append("&shsrprecordembossingdatetime=");
            reqData.append("");

            String content = reqData.toString();
            Log.d(TAG, "::::Content " + content);

            String resp = WebService.Web_FetchData_POST(AppConfig.SERVER + "/OemApp/MobileAndroidApp.asmx/","EmbossingAffixationPrecolosedRecord", content);
            Log.d(TAG, "::::Response " + resp);

            return resp;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            bar.setVisibility(View.GONE);

            try {
                jsonObj = XML.toJSONObject(result);
                String jsonstr = jsonObj.getJSONObject("string").getString("content");

                // Any reply containing "1" passes this test, and a parse error is only printed.
                if(jsonstr.trim().contains("1")) {

                }

            } catch (JSONException e) {
                e.printStackTrace();

            }

        }

    }

    /**
     * Sends the preclose update for the record on screen and reports the outcome in textView11.
     */
    public class Update extends AsyncTask<String, String, String> {
        private JSONObject jsobj;

        @Override
        protected void onPreExecute() {
            bar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // Create request data
            StringBuffer reqData = new StringBuffer();

            // Values are appended as they are. A field the lookup never set would be sent as the
            // text "null".
            reqData.append("hsrprecordid=");
            reqData.append(RId);
            reqData.append("&Authno=");
            reqData.append(Autno);
            reqData.append("&rtolocationid=");
            reqData.append(RTOLid);
            reqData.append("&Flasercode=");
            reqData.append(FLC);
            reqData.append("&Rlasercode=");
            reqData.append(RLC);


            String content = reqData.toString();
            Log.d(TAG, "::::Content " + content);

            // Posts to UpdatePrecloseAffixationPrecolosedRecord on the same service as the lookup.
            String resp = WebService.Web_FetchData_POST(AppConfig.SERVER + "/OemApp/MobileAndroidApp.asmx/","UpdatePrecloseAffixationPrecolosedRecord", content);
            Log.d(TAG, "::::Response " + resp);
            return resp;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            bar.setVisibility(View.GONE);


            try {
                jsobj = XML.toJSONObject(result);

                String jsonstr = jsobj.getJSONObject("string").getString("content");
                // Success means the trimmed content equals "1" exactly. "1 " passes after
                // trimming, while "0" or "10" show the failure text.
                if(!jsonstr.trim().equals("1")) {

                    tvupdate = findViewById(R.id.textView11);
                    tvupdate.setText("Failed to Update Records");

                }else{
                    tvupdate = findViewById(R.id.textView11);
                    tvupdate.setText("Vehicle preclosed successfully");

                    // The views are cleared, but the record fields keep their values, so the
                    // dialog below can still show them.
                    btnPreclosed.setVisibility(View.GONE);
                    tvAuthNo.setText("");
                    tvRtol.setText("");
                    tvFlc.setText("");
                    tvRlc.setText("");
                    edvehicleno.setText("");


                    // The dialog can only be closed with OK, so the user has to acknowledge the
                    // preclosed record.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(preclosed.this);

                    dialog.setTitle("Preclosed Vehicle Details");
                    StringBuilder builder = new StringBuilder();
                    builder.append("Auth no : ").append(Autno).append("\n");
                    builder.append("Recordid : ").append(RId).append("\n");
                    builder.append("RegNo : ").append(RegNo).append("\n");
                    builder.append("Rtolocation : ").append(Rtol).append("\n");
                    builder.append("Flasercode : ").append(FLC).append("\n");
                    builder.append("Rlasercode : ").append(RLC);

                    dialog.setMessage(builder.toString());
                    dialog.setPositiveButton("OK", null);
                    dialog.setCancelable(false);
                    dialog.show();

                    // Replaces the lookup's listener. From now on, tapping the number field clears
                    // the upload and status texts and tells the user to go back and capture the
                    // image first.
                    edvehicleno.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tvimgupload.setText("");
                            tvupdate.setText("");
                            Toast.makeText(getApplicationContext(),"Go back and click image first",Toast.LENGTH_LONG).show();
                        }
                    });

                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Server connection error", Toast.LENGTH_SHORT).show();

            }

        }
    }

}
