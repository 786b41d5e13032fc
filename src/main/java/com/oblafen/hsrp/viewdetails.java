/*
 * Scans a barcode or QR code, looks up the record whose numeric id it holds on a web service, and
 * shows five of the returned fields. A click on the view-details button clears any earlier result
 * and starts the scanner. onActivityResult checks the scanned text and hands a form body to
 * ProgressTask. ProgressTask posts it off the UI thread, unwraps the XML-wrapped JSON reply and
 * fills the text views. The text views and strQrCode stay null until a scan or lookup sets them,
 * which decides the button's branch.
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
import android.widget.ImageView;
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

public class viewdetails extends AppCompatActivity {

    public static final String TAG = "ViewDetailsActivity";
    private Button btnLogout, btnViewDetails, btnGo;
    private EditText edvehicleno;
    private TextView tvimgupload, tvupdate;
    /**
     * These stay null until the first lookup that returns an array, because they are found in
     * onPostExecute rather than onCreate.
     */
    private TextView tvRegNo, tvRtol, tvFlc, tvRlc, tvOS, tvRid, tvAuthNo;
    private String userid, strvehicleno, strimgupload;
    ProgressBar bar;
    /**
     * Filled from the first array element of each reply, so every later lookup overwrites the
     * previous values.
     */
    private String RId, RegNo, Rtol, Autno, FLC, RLC, OS,srvrdt,RTOLid;
    private String hsrpid,HSid,OCUI,PCDT,OCD,OELT;
    ImageView img;
    private String strQrCode;
    /**
     * Created in onCreate; checkConnection is called again on every scan click and every non-empty
     * scan result.
     */
    checkInternetConnection con;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewdetails);

        getSupportActionBar().setTitle("View Details");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        con = new checkInternetConnection(getApplicationContext());
        con.checkConnection();


        bar= findViewById(R.id.pg_bar);
        bar.setVisibility(View.GONE);



        btnViewDetails= findViewById(R.id.button3);
        btnViewDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All these are non-null only after a scan has set strQrCode and a lookup has set
                // the views. In that case the old values are blanked before rescanning, so a
                // failed new lookup never shows stale data.
                if (tvRegNo!=null&&tvRtol!=null&&tvFlc!=null&&tvRlc!=null&&tvOS!=null&&strQrCode!=null){
                    tvRegNo.setText("");
                    tvRtol.setText("");
                    tvFlc.setText("");
                    tvRlc.setText("");
                    tvOS.setText("");
                    strQrCode="";
                    scanNow();
                    con.checkConnection();
                }else{
                    scanNow();
                    con.checkConnection();
                }

            }
        });





    }

    protected void scanNow(){
        // Launches the ZXing scanner activity; its result comes back through onActivityResult.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setPrompt("Scan Code");
        integrator.setOrientationLocked(false);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        integrator.setCameraId(0);
        integrator.setBarcodeImageEnabled(true);
        integrator.initiateScan();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returns null when the result does not belong to the scanner, so those results go to the
        // superclass.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            // Null contents mean the user left the scanner without a code.
            if(scanResult.getContents()==null){
                Toast.makeText(this, "Scan Cancelled", Toast.LENGTH_LONG).show();

            }else {

                try {
                    con.checkConnection();

                    strQrCode = scanResult.getContents();
                    // Record ids are numeric only
                    if(!Pattern.matches("[0-9]+", strQrCode)){
                        Toast.makeText(this,"Invalid QR Code",Toast.LENGTH_LONG).show();
                    }else{
                        // For example, a scan of 12345 gives the body "SearchRecordid=12345". Only
                        // digits reach here, so no URL-encoding is applied.
                        String content = "SearchRecordid=" + strQrCode;
                        Log.d(TAG, "::::Content "+content);
                        new ProgressTask().execute(content);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, scanResult.getContents(), Toast.LENGTH_LONG).show();
                }
            }

        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }


    public class ProgressTask extends AsyncTask <String, String, String>

    {

        private JSONObject jObject;

        @Override
        protected void onPreExecute() {
            bar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... content) {
            // The service method name "AffixViewRecord" is passed separately and joined to this
            // base path by WebService.
            String webServiceUrl = AppConfig.SERVER + "/OemApp/MobileAndroidApp.asmx/";
            String response = WebService.Web_FetchData_POST(webServiceUrl, "AffixViewRecord", content[0]);
            Log.d(TAG, "::::Response "+response);
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            bar.setVisibility(View.GONE);
            try {
                // The service wraps its JSON payload in an XML <string> element
                jObject = XML.toJSONObject(result);
                String strcontent = jObject.getJSONObject("string").getString("content");



                // Only a JSON array counts as a found record, and only its first element is read.
                // Any other reply text shows "No Details Found".
                if(strcontent.trim().startsWith("[")) {
                    JSONArray ja = new JSONArray(strcontent);
                    JSONObject jo = ja.getJSONObject(0);
                    // getString throws on a missing key. A single absent field therefore aborts
                    // the whole update before any view changes and shows the connection-error
                    // toast.
                    RId = jo.getString("recordid");
                    RegNo = jo.getString("RegNo");
                    Rtol = jo.getString("Rtolocation");
                    Autno = jo.getString("Authno");
                    FLC = jo.getString("Flasercode");
                    RLC = jo.getString("Rlasercode");
                    srvrdt=jo.getString("serverdate");
                    RTOLid=jo.getString("RtolocationID");
                    hsrpid=jo.getString("hsrpid");
                    HSid=jo.getString("hsrp_stateid");
                    OCUI=jo.getString("ordercloseuserid");
                    PCDT=jo.getString("preclosedatetime");
                    OS=jo.getString("orderstatus");
                    OCD=jo.getString("orderclosedate");
                    OELT=jo.getString("orderembossingleadtime");

                    tvRegNo = findViewById(R.id.et_reg);
                    tvRegNo.setText(RegNo);

                    tvRtol = findViewById(R.id.et_rtol);
                    tvRtol.setText(Rtol);

                    tvFlc = findViewById(R.id.et_flc);
                    tvFlc.setText(FLC);

                    tvRlc = findViewById(R.id.et_rlc);
                    tvRlc.setText(RLC);

                    tvOS = findViewById(R.id.et_os);
                    tvOS.setText(OS);



                }else{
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
        // Only the action bar's Up arrow is handled. finish() closes this screen and returns to
        // the previous one.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        this.finish();
        return true;
    }


}
