/*
 * Scans a QR code, treats a digits-only result as a record id, and posts it with the session's
 * state id to fetch one record whose registration, location and laser codes are then shown on
 * screen. The lookup fills shared string fields, so a later close request always refers to the
 * record last loaded. Pressing the close button posts the record id, user id and state id. A reply
 * of "1" clears the form and shows a summary dialog. Each server call runs in an AsyncTask whose
 * XML reply is converted to JSON and read from string.content.
 */
package com.oblafen.hsrp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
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

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class preclosedWithoutImage extends AppCompatActivity {
    private Button btnScanQr,btnPreclosed,btnGo,btnLogout;
    /**
     * These strings stay null until the first successful lookup. Update does not reset them, so
     * they keep the last record's values after a close.
     */
    private String strQrCode,Autno,RegNo,Rtol,RId,RTOLid,OCUI,PCDT,OS,OCD,OELT,FLC,RLC,hsrpid,HSid,strvehicleno,srvrdt,strimgupload,strupdate;
    /**
     * The four record views stay null until ProgressTask looks them up with findViewById. tvupdate
     * is looked up only when Update finishes.
     */
    private TextView tvRegNo, tvRtol, tvFlc, tvRlc, tvimgupload,tvupdate;
    SessionManagement session;
    private String userid, stateid,imgName,encodedImage;
    private ProgressBar bar;
    private EditText edvehicleno;
    public static final String TAG = "ScanQrActivity";
    checkInternetConnection con;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preclosed_without_image);
        getSupportActionBar().setTitle("Vehicle Closed");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // checkConnection is called again after each scan and after each task is started.
        con=new checkInternetConnection(getApplicationContext());
        con.checkConnection();

        session = new SessionManagement(getApplicationContext());
        // userid and stateid are read once from the stored session and sent with the requests
        // below.
        userid = session.getUserDetails().get(SessionManagement.KEY_UserId);
        stateid = session.getUserDetails().get(SessionManagement.KEY_StateId);

        bar = findViewById(R.id.progressBar1);
        btnPreclosed=findViewById(R.id.button2);
        // The button is hidden until a lookup succeeds, so a close cannot be requested before a
        // record is shown.
        btnPreclosed.setVisibility(View.GONE);

        btnScanQr = findViewById(R.id.button3);
        btnScanQr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The views and strQrCode are non-null only after a lookup has shown a record, so
                // this branch clears the previous result and any success message before scanning
                // again. The first scan goes straight to the scanner.
                if((tvRegNo != null && tvRtol != null && tvFlc != null && tvRlc != null && strQrCode != null)){
                    if (strupdate != null) {
                        tvupdate.setText("");
                        strupdate = "";
                    }
                    btnPreclosed.setVisibility(View.GONE);
                    tvRegNo.setText("");
                    tvRtol.setText("");
                    tvFlc.setText("");
                    tvRlc.setText("");
                    strQrCode = "";
                    scanNow();
                    con.checkConnection();
                }else{
                    scanNow();
                    con.checkConnection();
                }
            }
        });

        btnPreclosed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast appears only when every listed field is null, meaning no lookup has
                // succeeded yet. Once any record has been loaded, Update runs with the current
                // RId.
                if(Autno == null && RId == null && RegNo == null && RTOLid == null && OCUI == null && PCDT == null && FLC == null && RLC == null){
                    Toast.makeText(getApplicationContext(), "No Data Found to PreClose", Toast.LENGTH_SHORT).show();
                }else{
                    new Update().execute();
                    con.checkConnection();
                }
            }
        });
    }

    /**
     * Starts the IntentIntegrator scanner for all code types on camera id 0. The scanned text
     * comes back through onActivityResult.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // parseActivityResult returns null when the request code is not the scanner's, so that
        // case falls through to the superclass.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode,resultCode, data);
        if(result != null)
        {
            if(result.getContents() == null)
            {
                Toast.makeText(this, "Scan Cancelled", Toast.LENGTH_LONG).show();
            }
            else
            {
                try
                {
                    con.checkConnection();
                    strQrCode = result.getContents();
                    // Only all-digit content is sent. For example, "10234" builds
                    // "SearchRecordID=10234&stateid=" followed by the session state id, while
                    // "AB12" is rejected.
                    if(!Pattern.matches("[0-9]+",strQrCode))
                    {
                        Toast.makeText(this,"Invalid QR Code",Toast.LENGTH_LONG).show();
                    }else{
                        final String strDetails= "SearchRecordID="+strQrCode+"&"+"stateid="+stateid;
                        Log.d(TAG, "::::Content "+strDetails);
                        new ProgressTask().execute(strDetails);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // On an unexpected exception the raw scanned text is shown instead of a
                    // message.
                    Toast.makeText(this, result.getContents(), Toast.LENGTH_LONG).show();
                }
            }
        }
        else
        {
            super.onActivityResult(requestCode,resultCode,data);
            Toast.makeText(this, "Server connection error", Toast.LENGTH_LONG).show();
        }
    }

    //Navigate to the previous page when the up button is pressed
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts a preclose record carrying empty date fields and the loaded order status. A reply
     * containing "Inserted successfully" chains into Update. Any other reply is reported as an
     * already-existing record.
     */
    public class Insert extends AsyncTask<String, String, String>{
        private JSONObject jsonObj;
        @Override
        protected void onPreExecute() {
            bar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            final String strDetails= "shsrprecordid="+RId+"&"+"srtolocationid="+RTOLid+"&"+"sprecloseduserid="+userid
                    +"&"+"spreclosedatetime="+""+"&"+"shsrprecordorderstatus="+OS
                    +"&"+"shsrprecordcloseddatetime="+""+"&"+"shsrprecordembossingdatetime="+"";
            Log.d(TAG, "::::Content "+strDetails);
            String resp = WebService.Web_FetchData_POST(AppConfig.SERVER + "/PlateApp/MobileAndroidApp.asmx/","EmbossingAffixationPrecolosedRecord", strDetails);
            Log.d(TAG, "::::Response "+resp);
            return resp;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            bar.setVisibility(View.GONE);
            try {
                // org.json puts an element's text under "content" only when the element also has
                // attributes, such as a namespace. Otherwise getJSONObject throws JSONException,
                // which is only logged here.
                jsonObj = XML.toJSONObject(result);
                JSONObject obj=jsonObj.getJSONObject("string");
                String rst=obj.getString("content");
                if(rst.trim().contains("Inserted successfully")){
                    new Update().execute();
                    con.checkConnection();
                }else{
                    Toast.makeText(getApplicationContext(), "RecordID Allready Exist Please Check", Toast.LENGTH_SHORT).show();
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public class Update extends AsyncTask<String, String, String>{
        private JSONObject jsobj;
        @Override
        protected void onPreExecute() {
            bar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... arg0) {
            // The body is built from the last lookup's fields. Java string concatenation writes a
            // null RId as the text "null".
            final String strDetails= "hsrprecordid="+RId+"&"+"Userid="+userid+"&"+"stateid="+stateid;
            Log.d(TAG, "::::Content "+strDetails);
            String resp = WebService.Web_FetchData_POST(AppConfig.SERVER + "/PlateApp/MobileAndroidApp.asmx/","HSRPQuickAffixation", strDetails);
            Log.d(TAG, "::::Response "+resp);
            return resp;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            bar.setVisibility(View.GONE);
            try {
                jsobj = XML.toJSONObject(result);
                JSONObject obj=jsobj.getJSONObject("string");
                String rst=obj.getString("content");
                // Only the exact trimmed reply "1" counts as success. Any other content shows the
                // failure text.
                if(rst.trim().equals("1")){
                    tvupdate = findViewById(R.id.textView11);
                    tvupdate.setText("Vehicle Closed Successfully");
                    // strupdate records the message so the next scan press knows to clear it.
                    strupdate = tvupdate.getText().toString().trim();

                    btnPreclosed.setVisibility(View.GONE);
                    tvRegNo.setText("");
                    tvRtol.setText("");
                    tvFlc.setText("");
                    tvRlc.setText("");

                    // The dialog reads RegNo, Rtol, FLC and RLC, which still hold the closed
                    // record's values because only the views were cleared.
                    AlertDialog.Builder builder = new AlertDialog.Builder(preclosedWithoutImage.this);
                    builder.setTitle("Closed Vehicle Details");
                    builder.setMessage("RegNo : "+RegNo+"\n"+
                            "Rtolocation : "+Rtol+"\n"+
                            "Flasercode : "+FLC+"\n"+
                            "Rlasercode : "+RLC);
                    builder.setPositiveButton("OK", null);
                    // The dialog cannot be cancelled, so only OK dismisses it.
                    builder.setCancelable(false);
                    builder.show();
                }else{
                    tvupdate = findViewById(R.id.textView11);
                    tvupdate.setText("Failed to Update Records");
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Server connection error", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public class ProgressTask extends AsyncTask<String, String, String> {
        private JSONObject jObject;
        @Override
        protected void onPreExecute() {
            bar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // params[0] is the query string built in onActivityResult.
            String resp = WebService.Web_FetchData_POST(AppConfig.SERVER + "/PlateApp/MobileAndroidApp.asmx/","GetDataForHSRPAffixation", params[0]);
            Log.d(TAG, "::::Response "+resp);
            return resp;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            bar.setVisibility(View.GONE);
            try {
                jObject = XML.toJSONObject(result);
                JSONObject obj=jObject.getJSONObject("string");
                String rst=obj.getString("content");
                // A reply starting with "[" is treated as a JSON array of records, and only its
                // first element is read. Any other reply counts as no data. getString throws when
                // a key is missing, so a partial record shows the server error toast after earlier
                // fields have already been overwritten.
                if(rst.trim().startsWith("[")){
                    JSONArray jsonarray = new JSONArray(rst);
                    JSONObject jsonobject = jsonarray.getJSONObject(0);
                    RId = jsonobject.getString("recordid");
                    RegNo = jsonobject.getString("RegNo");
                    Rtol = jsonobject.getString("Rtolocation");
                    Autno = jsonobject.getString("Authno");
                    FLC = jsonobject.getString("Flasercode");
                    RLC = jsonobject.getString("Rlasercode");
                    srvrdt = jsonobject.getString("serverdate");
                    RTOLid = jsonobject.getString("RtolocationID");
                    hsrpid = jsonobject.getString("hsrpid");
                    HSid = jsonobject.getString("hsrp_stateid");
                    OCUI = jsonobject.getString("ordercloseuserid");
                    PCDT = jsonobject.getString("preclosedatetime");
                    OS = jsonobject.getString("orderstatus");
                    OCD = jsonobject.getString("orderclosedate");
                    OELT = jsonobject.getString("orderembossingleadtime");
                    // The views are looked up here rather than in onCreate. That is why the scan
                    // button's null checks tell whether a record has been shown.
                    tvRegNo = findViewById(R.id.et_reg);
                    tvRegNo.setText(RegNo);
                    tvRtol = findViewById(R.id.et_rtol);
                    tvRtol.setText(Rtol);
                    tvFlc = findViewById(R.id.et_flc);
                    tvFlc.setText(FLC);
                    tvRlc = findViewById(R.id.et_rlc);
                    tvRlc.setText(RLC);
                    // The close button appears only after every field and view has been set from
                    // the reply.
                    btnPreclosed.setVisibility(View.VISIBLE);
                }else{
                    Toast.makeText(getApplicationContext(), "No Details Found", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Server connection error", Toast.LENGTH_SHORT).show();
            }
        }

    }

}
