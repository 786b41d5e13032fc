/*
 * Lets a user look up one vehicle plate record and then close it through the remote web service. A
 * lookup starts from a typed registration number or a numeric scanned code. ProgressTask posts the
 * search, parses the XML-wrapped JSON reply and copies the first record into the activity's
 * fields. Those fields are the state shared with the later requests, so the pre-close button
 * appears only after a lookup succeeds. Pressing it runs Update, which on a reply of 1 clears the
 * screen and shows the closed record in a dialog.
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

public class CloseVehiRegNo extends AppCompatActivity {
    private EditText edvehicleno;
    /**
     * strQrCode keeps the last scanned text; strupdate copies the status text after a successful
     * close.
     */
    private String strvehicleno, strQrCode, strupdate, strimgupload;
    private String imgName;
    private String encodedImage;
    private TextView tvRegNo, tvRtol, tvFlc, tvRlc, tvupdate, tvimgupload;
    private Button btnScanQr, btnGo, btnPreclosed, btnLogout;
    /**
     * Filled only by ProgressTask from the first record of the last successful lookup; a later
     * failed lookup leaves the previous values in place, and the close requests read RId, RTOLid
     * and OS from here.
     */
    private String RId, Autno, RegNo, Rtol, FLC, RLC, srvrdt, RTOLid, hsrpid, HSid, OCUI, PCDT, OS, OCD, OELT;
    public static final String TAG = "ScanQrActivity";
    private ProgressBar bar;
    /**
     * Read once from the stored session in onCreate and appended to later request bodies.
     */
    private String userid, stateid;
    SessionManagement session;
    checkInternetConnection con;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_close_vehi_reg_no);
        getSupportActionBar().setTitle("Vehicle Closed");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        con = new checkInternetConnection(getApplicationContext());
        con.checkConnection();
        session = new SessionManagement(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        userid = user.get(SessionManagement.KEY_UserId);
        stateid = user.get(SessionManagement.KEY_StateId);
        bar = findViewById(R.id.progressBar1);
        edvehicleno = findViewById(R.id.editText);
        // Letters typed into the number field are upper-cased as they are entered.
        edvehicleno.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        btnPreclosed = findViewById(R.id.button2);
        // Stays hidden until a lookup has filled the record fields.
        btnPreclosed.setVisibility(View.GONE);
        btnGo = findViewById(R.id.button);
        btnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fires the done action on the field as if the keyboard's done key had been
                // pressed, before the text is read.
                edvehicleno.onEditorAction(EditorInfo.IME_ACTION_DONE);
                strvehicleno = edvehicleno.getText().toString().trim();
                // Only 7 to 10 characters pass: a 10-character plate is searched, while a
                // 5-character entry only gets the toast.
                if (strvehicleno != null && strvehicleno.length() >= 7 && strvehicleno.length() <= 10) {
                    con.checkConnection();
                    // Builds a form-encoded body such as
                    // SearchVehicleRegNO=<plate>&stateid=<stateid>.
                    String content = "SearchVehicleRegNO=" + strvehicleno + "&stateid=" + stateid;
                    Log.d(TAG, "::::Content " + content);
                    new ProgressTask().execute(content);
                } else {
                    Toast.makeText(getApplicationContext(), "Invalid Vehicle Number", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnPreclosed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The record fields start as null and are set only by ProgressTask, so all of them
                // being null means no lookup has ever succeeded.
                if (Autno == null && RId == null && RegNo == null && RTOLid == null && OCUI == null &&
                        PCDT == null && FLC == null && RLC == null) {
                    Toast.makeText(getApplicationContext(), "No Data Found to PreClose", Toast.LENGTH_SHORT).show();
                } else {
                    new Update().execute();
                    con.checkConnection();
                }
            }

        });

    }

    /**
     * Starts the external scanner for any code format on camera 0. The scanned value comes back
     * through onActivityResult.
     */
    protected void scanNow() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setPrompt("Scan Code");
        integrator.setOrientationLocked(false);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        integrator.setCameraId(0);  // Use a specific camera of the device
        integrator.setBarcodeImageEnabled(true);
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult gives null for results that did not come from the scanner, and those
        // are passed on to the superclass.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            if (result.getContents() == null) {
                Toast.makeText(this, "Scan Cancelled", Toast.LENGTH_LONG).show();
            } else {
                try {
                    con.checkConnection();
                    strQrCode = result.getContents();
                    // Only all-digit codes are searched as record IDs: 12345 is sent, while 12A is
                    // rejected.
                    if (Pattern.matches("[0-9]+", strQrCode)) {
                        String content = "SearchRecordID=" + strQrCode;
                        Log.d(TAG, "::::Content " + content);
                        new ProgressTask().execute(content);

                    } else {
                        Toast.makeText(this, "Invalid QR Code", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    // On any failure here, the raw scanned text is shown instead.
                    ex.printStackTrace();
                    Toast.makeText(this, result.getContents(), Toast.LENGTH_LONG).show();
                }

            }
        } else {
            // Reached for results that are not scans, yet it still shows the server error toast.
            super.onActivityResult(requestCode, resultCode, intent);
            Toast.makeText(this, "Server connection error", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs a record search off the UI thread and fills the record fields and views with the result
     * on the UI thread.
     */
    public class ProgressTask extends AsyncTask<String, String, String> {

        private JSONObject jObject;

        @Override
        protected void onPreExecute() {
            bar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // Typed and scanned searches both go to the same service method; params[0] is the
            // already encoded form body.
            String reponseStr = WebService.Web_FetchData_POST(AppConfig.URL_SERVER,
                    "GetDataForHSRPAffixation_Vehiclergno_wise", params[0]);
            Log.d(TAG, "::::Response " + reponseStr);
            return reponseStr;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            bar.setVisibility(View.GONE);
            try {
                jObject = XML.toJSONObject(result);
                // The reply is XML, and the text of its string element is read through the content
                // key that XML.toJSONObject produces.
                String s = jObject.getJSONObject("string").getString("content");
                // Any reply that is not a JSON array counts as no match.
                if (s.trim().startsWith("[")) {
                    JSONArray jsonArray = new JSONArray(s);
                    // Only the first record is used; an empty array makes getJSONObject throw,
                    // which ends in the connection error toast.
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    // getString throws on a missing key, so a record without one of these keys
                    // leaves the fields partly overwritten.
                    RId = jsonObject.getString("recordid");
                    RegNo = jsonObject.getString("RegNo");
                    Rtol = jsonObject.getString("Rtolocation");
                    Autno = jsonObject.getString("Authno");
                    FLC = jsonObject.getString("Flasercode");
                    RLC = jsonObject.getString("Rlasercode");
                    srvrdt = jsonObject.getString("serverdate");
                    RTOLid = jsonObject.getString("RtolocationID");
                    hsrpid = jsonObject.getString("hsrpid");
                    HSid = jsonObject.getString("hsrp_stateid");
                    OCUI = jsonObject.getString("ordercloseuserid");
                    PCDT = jsonObject.getString("preclosedatetime");
                    OS = jsonObject.getString("orderstatus");
                    OCD = jsonObject.getString("orderclosedate");
                    OELT = jsonObject.getString("orderembossingleadtime");

                    tvRegNo = findViewById(R.id.et_reg);
                    tvRegNo.setText(RegNo);
                    tvRtol = findViewById(R.id.et_rtol);
                    tvRtol.setText(Rtol);
                    tvFlc = findViewById(R.id.et_flc);
                    tvFlc.setText(FLC);
                    tvRlc = findViewById(R.id.et_rlc);
                    tvRlc.setText(RLC);

                    btnPreclosed.setVisibility(View.VISIBLE);

                    // Re-registered on every successful lookup. Tapping the number field hides the
                    // button and blanks the views, but the stored record fields keep their values.
                    edvehicleno.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            btnPreclosed.setVisibility(View.GONE);
                            tvRegNo.setText("");
                            tvRtol.setText("");
                            tvFlc.setText("");
                            tvRlc.setText("");

                            // tvupdate stays null until an Update has finished at least once.
                            if (tvupdate != null) {
                                tvupdate.setText("");
                            }


                        }
                    });

                } else {
                    Toast.makeText(getApplicationContext(), "No Details Found", Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // Malformed replies and empty arrays both end up here.
                Toast.makeText(getApplicationContext(), "Server connection error", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts a pre-close entry for the current record, sending empty strings for the three
     * date-time values. On success it goes straight on to Update.
     */
    public class Insert extends AsyncTask<String, String, String> {

        private JSONObject jsonObj;

        @Override
        protected void onPreExecute() {
            bar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // Gives a body like
            // shsrprecordid=<RId>&srtolocationid=<RTOLid>&sprecloseduserid=<userid>&spreclosedatetime=&...,
            // with the empty values passed as blank parameters.
            String content = "shsrprecordid=" + RId + "&srtolocationid=" + RTOLid + "&sprecloseduserid=" + userid + "&spreclosedatetime=" + "" +
                    "&shsrprecordorderstatus=" + OS + "&shsrprecordcloseddatetime=" + "" + "&shsrprecordembossingdatetime=" + "";
            Log.d(TAG, "::::Content " + content);
            String reponseStr = WebService.Web_FetchData_POST(AppConfig.URL_SERVER, "EmbossingAffixationPrecolosedRecord", content);
            Log.d(TAG, "::::Response " + reponseStr);
            return reponseStr;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            bar.setVisibility(View.GONE);
            try {
                jsonObj = XML.toJSONObject(result);
                String s = jsonObj.getJSONObject("string").getString("content");
                // A substring match, so any reply text that contains the phrase counts as
                // inserted.
                if (s.trim().contains("Inserted successfully")) {
                    new Update().execute();
                    con.checkConnection();
                } else {
                    Toast.makeText(getApplicationContext(), "RecordID Allready Exist Please Check", Toast.LENGTH_SHORT).show();
                }


            } catch (JSONException e) {
                // A reply that cannot be parsed only logs the stack trace; the user sees no
                // message.
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the current record ID with the session user and state to close the record, then
     * reports the outcome on screen.
     */
    public class Update extends AsyncTask<String, String, String> {
        private JSONObject jsobj;

        @Override
        protected void onPreExecute() {
            bar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // Reads RId from the last lookup, so it closes whichever record was found last.
            String content = "hsrprecordid=" + RId + "&Userid=" + userid + "&stateid=" + stateid;
            Log.d(TAG, "::::Content " + content);
            String reponseStr = WebService.Web_FetchData_POST(AppConfig.URL_SERVER, "HSRPQuickAffixation", content);
            Log.d(TAG, "::::Response " + reponseStr);
            return reponseStr;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            bar.setVisibility(View.GONE);
            try {
                jsobj = XML.toJSONObject(result);
                String s = jsobj.getJSONObject("string").getString("content");

                // Only a reply that trims to exactly 1 counts as success; 0 or any other text
                // shows the failure message.
                if (s.trim().equals("1")) {
                    tvupdate = findViewById(R.id.textView11);
                    tvupdate.setText("Vehicle Closed Successfully");
                    strupdate = tvupdate.getText().toString().trim();
                    btnPreclosed.setVisibility(View.GONE);

                    // These views were assigned by ProgressTask, which always ran before the
                    // button that starts Update became visible.
                    tvRegNo.setText("");
                    tvRtol.setText("");
                    tvFlc.setText("");
                    tvRlc.setText("");
                    edvehicleno.setText("");
                    // The dialog reads the stored fields, which remain set after the views above
                    // are cleared.
                    AlertDialog.Builder builder = new AlertDialog.Builder(CloseVehiRegNo.this);
                    builder.setTitle("Closed Vehicle Details");
                    builder.setMessage("RegNo : " + RegNo + "\n" + "Rtolocation : " + Rtol +
                            "\n" + "Flasercode : " + FLC + "\n" + "Rlasercode : " + RLC);
                    builder.setPositiveButton("OK", null);
                    builder.setCancelable(false);
                    builder.show();
                } else {
                    // The failure text stays on screen until the next lookup's field tap or a
                    // later successful close replaces it.
                    tvupdate = findViewById(R.id.textView11);
                    tvupdate.setText("Failed to Update Records");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Server connection error", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
