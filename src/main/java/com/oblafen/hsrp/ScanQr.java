/*
 * Lets a signed-in user scan a code, look up the matching record on the server and show it before
 * moving on to the image-closing screen. onCreate clears any stored vehicle details and wires the
 * two buttons. The scan button launches the scanner, and onActivityResult checks the scanned text
 * and starts ProgressTask. That task posts the record id with the session's state id, parses the
 * reply, stores every field through SessionManagement and reveals the next button. The next button
 * opens ClosedWithImage with the record id, and the other details travel through the shared
 * session store.
 */
package com.oblafen.hsrp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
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

public class ScanQr extends AppCompatActivity {

        public static final String TAG = "ScanQrActivity";

        private Button btnScanQr, btnnext, btnGo, btnLogout;
        checkInternetConnection con;
        SessionManagement session;
        /**
         * Record fields from the last successful lookup; they stay null until ProgressTask fills
         * them, and the next button tests them before leaving the screen.
         */
        private String userid, stateid, encodedImage, strQrCode, RId, RegNo, Rtol, Autno, FLC, RLC, srvrdt, RTOLid,hsrpid,HSid,OCUI,PCDT,
        OS,OCD,OELT,strvehicleno,strimgupload,imgName;

        /**
         * These views are looked up only in onPostExecute, so they are null until the first
         * successful lookup; the scan button treats non-null views as a sign that a previous
         * result is on screen.
         */
        private TextView tvRegNo, tvRtol, tvFlc, tvRlc,tvimgupload,tvupdate;
        private EditText edvehicleno;
        private ProgressBar bar;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_scan_qr);

            getSupportActionBar().setTitle("Vehicle Details");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

         // open session and connection

            con = new checkInternetConnection(getApplicationContext());
            // Only shows a toast when offline; setup continues either way.
            con.checkConnection();

            session = new SessionManagement(getApplicationContext());
            HashMap<String, String> user = session.getUserDetails();
            // The state id saved at login is sent with every lookup; if the session holds none,
            // the map returns null.
            stateid = user.get(SessionManagement.KEY_StateId);

            // Starting with an empty vehicle group means a later screen cannot pick up a record
            // from an earlier visit.
            session.clearVehicleDetails(); // clear vehicle details till next scan

// find the views

            bar = findViewById(R.id.progressBar1);

            btnnext = findViewById(R.id.button2);
            // Hidden until a lookup succeeds, so the user cannot continue without a record.
            btnnext.setVisibility(View.GONE);

// scan QR button

            btnScanQr = findViewById(R.id.button3);
            btnScanQr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                  //set visibility to reset page

                    if(tvRegNo != null && tvRtol != null && tvFlc != null && tvRlc != null && strQrCode != null) {

                        session.clearVehicleDetails();

                        btnnext.setVisibility(View.GONE);
                        tvRegNo.setText("");
                        tvRtol.setText("");
                        tvFlc.setText("");
                        tvRlc.setText("");

                        strQrCode = "";

                     // scan the Qr

                        scanNow();
                        con.checkConnection();
                    }
                    else {
                     // scan the Qr
                        scanNow();
                        con.checkConnection();
                    }
                }
            });

// press btn to go to closewithimage page

            btnnext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The toast appears only when all eight fields are null; the button is shown
                    // only after onPostExecute sets them, so this guards a tap with no record
                    // loaded.
                    if (Autno == null && RId == null && RegNo == null && RTOLid == null && OCUI == null &&PCDT == null &&
                            FLC == null && RLC == null) {
                        Toast.makeText(getApplicationContext(), "No Details Found", Toast.LENGTH_SHORT).show();
                    } else {

                        Intent i = new Intent(ScanQr.this, ClosedWithImage.class);
                        // Only the record id is passed; the target screen can read the other
                        // fields from the session written in onPostExecute.
                        i.putExtra("recordid", RId);
                        startActivity(i);

                        btnnext.setVisibility(View.GONE);
                        tvRegNo.setText("");
                        tvRtol.setText("");
                        tvFlc.setText("");
                        tvRlc.setText("");
                    }
                }
            });
        }




        /**
         * Configures the zxing integrator to accept every barcode format on camera 0 in either
         * orientation and starts the scan; the result comes back through onActivityResult.
         */
        protected void scanNow() {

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


            // parseActivityResult returns null for results that did not come from the scanner, and
            // those are handed to the superclass below.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null) {
                if (result.getContents() == null) {
                    Toast.makeText(this, "Scan Cancelled", Toast.LENGTH_LONG).show();
                } else {
                    try {
                        con.checkConnection();


                        strQrCode = result.getContents();

                        // Accepts only one or more digits, so an empty result, letters or spaces
                        // are rejected before any network call; for example 12345 passes and
                        // 12-345 does not.
                        if(!Pattern.matches("[0-9]+", strQrCode)) {

                            Toast.makeText(this, "Invalid QR Code", Toast.LENGTH_LONG).show();

                        } else {

                            // Builds a form body such as SearchRecordID=12345&stateid=7 for a
                            // state id of 7; a null state id is appended as the text null.
                            StringBuffer sBuffer = new StringBuffer();

                            sBuffer.append("SearchRecordID");
                            sBuffer.append("=");
                            sBuffer.append(strQrCode);
                            sBuffer.append("&");
                            sBuffer.append("stateid");
                            sBuffer.append("=");
                            sBuffer.append(stateid);

                            String SendDATA = sBuffer.toString();

                            Log.d(TAG, "::::Content " + SendDATA);

                            // The request runs on a background thread; the screen is updated later
                            // in onPostExecute.
                            new ProgressTask().execute(SendDATA);

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, result.getContents(), Toast.LENGTH_LONG).show();
                    }
                }
            } else {

                super.onActivityResult(requestCode, resultCode, data);
            }
        }

    /**
     * Runs the lookup: shows the progress bar on the UI thread, posts the form body off it, and
     * parses the reply back on the UI thread.
     */
    public class ProgressTask extends AsyncTask<String, String, String> {

        private JSONObject jObject;

        protected void onPreExecute() {
            bar.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(String... SendDATA) {

            // Posts to the server's GetDataForHSRPAffixation method; WebService returns the raw
            // body, or the text Invalid if the request failed.
            String response = WebService.Web_FetchData_POST(AppConfig.SERVER + "/OemApp/MobileAndroidApp.asmx/",
                    "GetDataForHSRPAffixation", SendDATA[0]);


            Log.d(TAG, "::::Response " + response);

            return response;
        }

        protected void onPostExecute(String response) {

            super.onPostExecute(response);

            bar.setVisibility(View.GONE);

            try {

                // The reply is XML whose string element carries a JSON text; a reply without that
                // element, such as Invalid, makes getJSONObject throw and ends in the Server
                // connection error toast.
                jObject = XML.toJSONObject(response);
                String sjson = jObject.getJSONObject("string").getString("content");

                // Only a JSON array counts as a hit; any other text means no record was found.
                if (sjson.trim().startsWith("[")) {

                    JSONArray jsonArray = new JSONArray(sjson);
                    // Only the first record is used; an empty array throws here and is reported as
                    // a server error, as is any key missing from the getString calls below.
                    JSONObject json_obj = jsonArray.getJSONObject(0);

                    RId = json_obj.getString("recordid");
                    RegNo = json_obj.getString("RegNo");
                    Rtol = json_obj.getString("Rtolocation");
                    Autno = json_obj.getString("Authno");
                    FLC = json_obj.getString("Flasercode");
                    RLC = json_obj.getString("Rlasercode");
                    srvrdt = json_obj.getString("serverdate");
                    RTOLid = json_obj.getString("RtolocationID");
                    hsrpid = json_obj.getString("hsrpid");
                    HSid = json_obj.getString("hsrp_stateid");
                    OCUI = json_obj.getString("ordercloseuserid");
                    PCDT = json_obj.getString("preclosedatetime");
                    OS = json_obj.getString("orderstatus");
                    OCD = json_obj.getString("orderclosedate");
                    OELT = json_obj.getString("orderembossingleadtime");

                    // Saves every field before the views change, so the next screen can read them
                    // from the session.
                    session.createVehicleDetailsSession(RId, RegNo, Rtol, Autno, FLC, RLC, srvrdt, RTOLid,hsrpid,
                            HSid,OCUI,PCDT, OS,OCD, OELT);

                    tvRegNo = findViewById(R.id.et_reg);
                    tvRegNo.setText(RegNo);

                    tvRtol = findViewById(R.id.et_rtol);
                    tvRtol.setText(Rtol);

                    tvFlc = findViewById(R.id.et_flc);
                    tvFlc.setText(FLC);

                    tvRlc = findViewById(R.id.et_rlc);
                    tvRlc.setText(RLC);

                    // Reveals the next button only after the fields and session are filled.
                    btnnext.setVisibility(View.VISIBLE);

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
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The action bar up arrow just closes this screen, returning to whatever started it.
            case android.R.id.home:
                // app icon in action bar clicked; go home
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
   }
}
