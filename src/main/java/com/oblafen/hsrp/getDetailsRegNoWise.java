/*
 * Looks up one vehicle's affixation record on a web service, either by a typed registration number
 * plus the session's state id or by a numeric scanned code sent as a record id, and shows a few of
 * its fields. ProgressTask posts off the UI thread, unwraps the XML reply into a JSON array,
 * copies the first record into this activity's fields and the vehicle-details session, then
 * reveals the next button, which opens ClosedWithImage. Insert posts a pre-close record built from
 * those same fields and, on an "Inserted successfully" reply, starts Update, whose reply "1"
 * clears the form and shows a summary dialog. Both posting tasks read fields that only
 * ProgressTask fills, so a lookup must complete before either runs.
 */
package com.oblafen.hsrp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class getDetailsRegNoWise extends AppCompatActivity {

    public static final String TAG = "ScanQrActivity";

    private Button btnnext,btnGo,btnLogout,btnScanQr;

    private ProgressBar bar;

    private EditText edvehicleno;

    private TextView tvRegNo, tvRtol, tvFlc, tvRlc,tvimgupload,tvupdate;

    /**
     * Filled from the first record of a successful lookup and left null before one, which is what
     * the next button's null test checks; later lookups overwrite them.
     */
    private  String RId, RegNo, Rtol, Autno, FLC, RLC, srvrdt, RTOLid,hsrpid,HSid,OCUI,PCDT,OS, OCD,OELT,strimgupload;

    /**
     * userid and stateid are read from the session once in onCreate and then placed into every
     * request body.
     */
    private String strvehicleno,strQrCode,imgName,encodedImage,userid,stateid,strupdate;

    checkInternetConnection con;

    SessionManagement session;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_get_details_reg_no_wise);

        getSupportActionBar().setTitle("Vehicle Closed");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


       // One connection checker is built here and reused before each request.
       con =new checkInternetConnection(getApplicationContext());
        con.checkConnection();

        // Session class instance
        session = new SessionManagement(getApplicationContext());


        // get user data from session
        HashMap<String, String> user = session.getUserDetails();

        // get UserID
        userid = user.get(SessionManagement.KEY_UserId);

        // get StateID
        stateid= user.get(SessionManagement.KEY_StateId);


        // Clear Session on Launch
        session.clearVehicleDetails();

        bar = findViewById(R.id.progressBar1);
        edvehicleno = findViewById(R.id.editText);
        // Asks the keyboard for capital letters; it does not change text that is pasted or already
        // typed.
        edvehicleno.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        btnnext = findViewById(R.id.button2);
        // Hidden until ProgressTask finds a record, so the user cannot move on without one.
        btnnext.setVisibility(View.GONE);
        btnGo = findViewById(R.id.button);
        btnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Fires the field's Done action, as the keyboard's Done key would, before the text
                // is read.
                edvehicleno.onEditorAction(EditorInfo.IME_ACTION_DONE);
                strvehicleno = edvehicleno.getText().toString().trim();

                // Accepts a trimmed length of 7 to 10 inclusive: "AB12CD3456" (10) is sent,
                // "AB12C" (5) only shows the toast.
                if(strvehicleno != null && strvehicleno.length() >= 7 && strvehicleno.length() <= 10)
                {
                    con.checkConnection();

                    // The typed search sends both the number and the state id; the scan path below
                    // sends only a record id, and the same ProgressTask serves both.
                    String str = ("SearchVehicleRegNO="+strvehicleno+ "&stateid="+stateid);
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

                    // These are all null only if no lookup has succeeded yet; after one, they hold
                    // the last record's values even when the screen has been cleared.
                    if (Autno == null && RId == null && RegNo == null && RTOLid == null && OCUI == null && PCDT == null && FLC == null && RLC == null ) {
                        Toast.makeText(getApplicationContext(), "No Details Found", Toast.LENGTH_SHORT).show();
                    } else {
                        // Only the record id goes in the intent; the rest of the record was
                        // already written to the vehicle-details session by ProgressTask.
                        Intent i = new Intent(getDetailsRegNoWise.this, ClosedWithImage.class);
                        // sending data to new activity
                        i.putExtra("recordid", RId);
                        startActivity(i);
                        // The form is cleared after starting the next screen, so coming back shows
                        // an empty search, while the record fields keep their values.
                        btnnext.setVisibility(View.GONE);
                        edvehicleno.setText("");
                        tvRegNo.setText("");
                        tvRtol.setText("");
                        tvFlc.setText("");
                        tvRlc.setText("");
                      }

            }
        });



    }


    /**
     * Starts the ZXing scanner for every code format with camera id 0 and an unlocked orientation;
     * the scanned text comes back through onActivityResult.
     */
    protected void scanNow(){
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setPrompt("Scan Code");
        integrator.setOrientationLocked(false);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        integrator.setCameraId(0);
        integrator.setBarcodeImageEnabled(true);
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null when the request code is not the scanner's, and that
        // case is passed on to the superclass.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if(result !=null){
            if(result.getContents() ==null){
                Toast.makeText(getDetailsRegNoWise.this,"Scan Cancelled",Toast.LENGTH_LONG).show();

            } else {
                // Post Here

                try{
                    con.checkConnection();
                strQrCode = result.getContents();

                    // Only contents made entirely of digits are sent: "123456" becomes
                    // SearchRecordID=123456, while "AB12" shows "Invalid QR Code".
                    if (Pattern.matches("[0-9]+", strQrCode)) {

                        String str = ("SearchRecordID=" + strQrCode);
                        Log.d(TAG, "::::Content " + str);
                        new ProgressTask().execute(str);

                    } else {
                        Toast.makeText(getDetailsRegNoWise.this, "Invalid QR Code", Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(getDetailsRegNoWise.this,result.getContents(),Toast.LENGTH_LONG).show();
                }
            }

        } else {
            super.onActivityResult(requestCode,resultCode,data);
            Toast.makeText(getDetailsRegNoWise.this,"Server connection error",Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Runs one lookup: the progress bar shows before the request and hides when the reply arrives,
     * and on success the reply fills the fields, the session and the result views.
     */
    public class ProgressTask extends AsyncTask<String, String, String> {

        private JSONObject jObject;

        @Override
        protected void onPreExecute() {
            bar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // The same web method answers both the registration-number search and the record-id
            // search; the body passed to execute picks which one.
            String response = WebService.Web_FetchData_POST(AppConfig.SERVER + "/OemApp/MobileAndroidApp.asmx/","GetDataForHSRPAffixation_Vehiclergno_wise", params[0]);
            Log.d(TAG,"::::Response " + response);
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            bar.setVisibility(View.GONE);
            try {
                // The service wraps its JSON in an XML "string" element, and because that element
                // carries attributes, org.json puts its text under "content"; a reply of any other
                // shape throws JSONException and ends in the error toast.
                jObject = XML.toJSONObject(result);
                String content = jObject.getJSONObject("string").getString("content");
                // Only text starting with "[" counts as found; any other message is reported as no
                // details.
                if (content.trim().startsWith("[")){
                    JSONArray orders = new JSONArray(content);
                    // Only the first record is used; an empty array "[]" makes getJSONObject(0)
                    // throw, which also ends in the connection-error toast.
                    JSONObject order = orders.getJSONObject(0);

                    // getString throws when a key is missing, so a record lacking any of these
                    // names is handled like a failed reply.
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

                    // Preclose Session
                    session.createVehicleDetailsSession(RId,RegNo,Rtol,Autno,FLC,RLC,srvrdt,RTOLid,hsrpid,HSid,OCUI,PCDT,OS,OCD,OELT);



                    // The result views are bound here rather than in onCreate, so they stay null
                    // until the first successful lookup; every other click handler that clears
                    // them is only reachable after one.
                    tvRegNo = findViewById(R.id.et_reg);
                    tvRegNo.setText(RegNo);

                    tvRtol = findViewById(R.id.et_rtol);
                    tvRtol.setText(Rtol);

                    tvFlc = findViewById(R.id.et_flc);
                    tvFlc.setText(FLC);

                    tvRlc = findViewById(R.id.et_rlc);
                    tvRlc.setText(RLC);

                    btnnext.setVisibility(View.VISIBLE);
                    // Tapping the field after a result clears the stored session and the display,
                    // so a new search never shows the old record; each success installs a fresh
                    // listener in place of the last.
                    edvehicleno.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            session.clearVehicleDetails();
                            btnnext.setVisibility(View.GONE);
                            tvRegNo.setText("");
                            tvRtol.setText("");
                            tvFlc.setText("");
                            tvRlc.setText("");
                            // tvupdate is assigned only by Update, so it may still be null here.
                            if(tvupdate!=null)
                            {
                                tvupdate.setText("");
                            }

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






    /**
     * Builds the pre-close request from the looked-up record id, location id and order status plus
     * the session user, sending the three date fields empty.
     */
    public class Insert extends AsyncTask<String, String, String> {

        private JSONObject jsonObj;

        @Override
        protected void onPreExecute() {
            bar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... args) {

            String str = ("shsrprecordid=" + RId + "&srtolocationid="+RTOLid
                    + "&sprecloseduserid=" + userid + "&spreclosedatetime="+ ""+
                    "&shsrprecordorderstatus="+ OS + "&shsrprecordcloseddatetime="+ "" +
                    "&shsrprecordembossingdatetime="+ "" );
            Log.d(TAG, "::::Content " + str);
            String response = WebService.Web_FetchData_POST(AppConfig.SERVER + "/OemApp/MobileAndroidApp.asmx/","EmbossingAffixationPrecolosedRecord", str);
            Log.d(TAG,"::::Response " + response);
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            bar.setVisibility(View.GONE);
            try {
                jsonObj = XML.toJSONObject(result);

                String content = jsonObj.getJSONObject("string").getString("content");
                // Success is found by searching for the substring "Inserted successfully"; any
                // other content is reported as an existing record.
                if (content.trim().contains("Inserted successfully")) {
                    // Update starts only after the insert succeeds, chaining the two calls in
                    // order.
                    new Update().execute();
                    con.checkConnection();
                } else {

                    Toast.makeText(getApplicationContext(),"RecordID Allready Exist Please Check",Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }



    public class Update extends AsyncTask<String, String, String> {

        private JSONObject jsobj;

        @Override
        protected void onPreExecute() {
            bar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... args) {

            String str = ("hsrprecordid=" + RId + "&Userid="+userid
                    + "&stateid=" + stateid);
            Log.d(TAG, "::::Content " + str);
            String response = WebService.Web_FetchData_POST(AppConfig.SERVER + "/OemApp/MobileAndroidApp.asmx/","HSRPQuickAffixation", str);
            Log.d(TAG,"::::Response " + response);
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            bar.setVisibility(View.GONE);
            try {
                jsobj = XML.toJSONObject(result);

                String content = jsobj.getJSONObject("string").getString("content");
                // Only content that is exactly "1" after trimming counts as success.
                if (content.trim().equals("1")) {

                    tvupdate = findViewById(R.id.textView11);
                    tvupdate.setText("Vehicle Closed Successfully");
                    strupdate = tvupdate.getText().toString().trim();
                    btnnext.setVisibility(View.GONE);
                    tvRegNo.setText("");
                    tvRtol.setText("");
                    tvFlc.setText("");
                    tvRlc.setText("");
                    edvehicleno.setText("");
                    // The dialog reads the record fields, which still hold the closed vehicle's
                    // values after the views above were cleared.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getDetailsRegNoWise.this);
                    builder.setTitle("Closed Vehicle Details");

                    builder.setMessage("RegNo : " + RegNo + "\nRtolocation : " + Rtol + "\nFlasercode : " + FLC + "\nRlasercode : " + RLC);

                    // Set up the buttons
                    builder.setPositiveButton("OK", null);

                    // Not cancelable, so only the OK button dismisses it.
                    builder.setCancelable(false);

                    builder.show();

                } else {
                    tvupdate = findViewById(R.id.textView11);
                    tvupdate.setText("Failed to Update Records");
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
