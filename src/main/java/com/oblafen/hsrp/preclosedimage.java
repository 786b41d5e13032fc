/*
 * Captures a camera photo for a vehicle record, uploads it, and then marks the vehicle closed on
 * the server. The camera result is shrunk, PNG-encoded and held as Base64 in encodedImage. The
 * upload button first runs ProgressTask, which fetches the record's details into the activity's
 * fields, and only when that succeeds does it chain AsyncCallWS to send the image over SOAP. A
 * matching success reply reveals the preclose button, whose Update task posts the record id
 * fetched earlier, so Update depends on ProgressTask having filled RId. All tasks share the
 * progress bar and these fields, and their result callbacks run on the UI thread.
 */
package com.oblafen.hsrp;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class preclosedimage extends AppCompatActivity {

    public static final String TAG = "PreclosedActivity";
    checkInternetConnection con;

    private TextView tvRtol,tvFlc,tvRlc,tvimgupload,tvupdate,tvAuthNo;
    private EditText edvehicleno;
    private Button btnGo, btnPreclosed, btnLogout;
    SessionManagement session;
    /**
     * These record fields are filled only by ProgressTask.onPostExecute from the first element of
     * the server's array, then read by the preclose button, Update and Insert; they stay null
     * until a lookup succeeds. strimgupload holds the exact reply text that AsyncCallWS treats as
     * a successful upload.
     */
    private String userid,stateid,strvehicleno,recordid,RegNo,Rtol,Autno,FLC,RLC,srvrdt,RTOLid,RId,strimgupload,hsrpid,HSid,OCUI,PCDT,OELT,OS,OCD;

    ProgressBar bar;
    public static final int requestcode = 1;

    HttpTransportSE androidHttpTransport;
    private static final int CAMERA_PIC_REQUEST = 2500;
    Button btnchooseimage,btnupload;
    ImageView img;
    EditText edtname;
    /**
     * Base64 of the last captured PNG. Null means there is no usable photo, which the upload
     * button checks before starting; it is cleared after a successful upload or a cancelled
     * capture.
     */
    String encodedImage;
    byte[] byteArray;
    SoapPrimitive response;
    SoapSerializationEnvelope envelope;
    PropertyInfo ImgName,ImgValue,Hsrprecordid;
    String imgName;
    private static String NAMESPACE = "http://tempuri.org/";
    private static String SOAP_ACTION = "http://tempuri.org/";
    SoapObject request;
    String serverresponse;
    TextView txtmsg;
    String serverreponse = " ";
    private volatile int count = 0;
    /**
     * isUploading blocks a second lookup-and-upload chain while one is in flight. It is set on
     * click and reset when AsyncCallWS finishes, or when ProgressTask ends without starting it.
     * uploadCount goes up once per finished upload attempt, whether it succeeded or not.
     */
    private volatile int uploadCount = 0;
    private boolean isUploading = false;
    /**
     * Holds the same value as requestcode; onRequestPermissionsResult matches camera requests
     * against this constant.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preclosedimage);
        getSupportActionBar().setTitle("Vehicle Closed");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The connection check runs here and is repeated around each network task.
        con = new checkInternetConnection(this.getApplicationContext());
        con.checkConnection();

        session = new SessionManagement(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        userid = user.get(SessionManagement.KEY_UserId);

        stateid = user.get(SessionManagement.KEY_StateId);

        // The extras must be present, because getExtras returns null when the launching intent
        // carries none and the getString calls would then throw.
        Bundle bundle = getIntent().getExtras();
        strvehicleno = bundle.getString("strvehicleno");
        recordid = bundle.getString("recordid");
        strimgupload = "Image uploaded successfully";

        img = findViewById(R.id.img_image);
        btnupload = findViewById(R.id.btnupload);
        btnchooseimage = findViewById(R.id.bt_camera);
        edtname = findViewById(R.id.edtname);

        edtname.setVisibility(View.GONE);
        bar = findViewById(R.id.pg_bar);
        bar.setVisibility(View.GONE);

        // Stays hidden until an image upload reports success.
        btnPreclosed=findViewById(R.id.button2);
        btnPreclosed.setVisibility(View.GONE);
        btnPreclosed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // It refuses only when every fetched field is still null, that is, when no lookup
                // has succeeded; a single non-null field is enough to start Update.
                if(Autno == null && RId == null && RegNo == null && RTOLid == null &&  OCUI == null && PCDT == null && FLC == null && RLC == null ) {

                    Toast.makeText(getApplicationContext(), "No Data Found to PreClose", Toast.LENGTH_SHORT).show();
                }
                else {
                    new Update().execute();
                    con.checkConnection();
                }
            }
        });

        btnchooseimage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without the camera permission, the request goes out here and the capture is
                // started from onRequestPermissionsResult instead.
                if (ActivityCompat.checkSelfPermission(preclosedimage.this, Manifest.permission.CAMERA) !=
                        PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(preclosedimage.this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);

                } else
                    ChooseImage();
            }
        });

        btnupload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                    // Repeat taps are ignored while a chain runs. The camera button stays hidden
                    // until the chain ends in an upload failure or a lookup error.
                    if(encodedImage == null) {
                        Toast.makeText(getApplicationContext(), "Click image first", Toast.LENGTH_SHORT).show();
                    }
                    else if (!isUploading) {
                        isUploading = true;
                        btnchooseimage.setVisibility(View.GONE);
                        con.checkConnection();
                        // Example: recordid 42 and stateid 7 give SearchRecordID=42&stateid=7; the
                        // values are not URL-encoded.
                        String content = "SearchRecordID=" + recordid + "&stateid=" + stateid;
                        Log.d(TAG, "::::Content "+content);
                        new ProgressTask().execute(content);
                    }
            }
        });


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // This is read after the user has answered. True means the permission was denied but may
        // be asked for again, so it is re-requested; false after a denial marked not to ask again,
        // so the else branch sends the user to the app settings instead.
        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ChooseImage();
                }

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    if (showRationale) {
                        Toast.makeText(this, "Allow permission to take pictures", Toast.LENGTH_LONG).show();
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
                    } else {
                        // Permission permanently denied: send the user to the app's settings page
                        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                        dialog.setTitle("Message");
                        dialog.setMessage("Allow permission to camera from settings");
                        dialog.setPositiveButton("go to Settings", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                // The package: URI opens this app's own details page.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        });
                        dialog.setNegativeButton("Cancel", null);
                        dialog.show();
                    }
                }
        }
    }

    public void ChooseImage() {

        // A capture intent with no output URI returns only a small thumbnail bitmap in the
        // result's data extra, which onActivityResult reads.
        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // requestCode is not checked, so any RESULT_OK result here is read as a camera capture
        // that carries a data extra.
        if (resultCode == RESULT_OK) {
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            // Scales to exactly 250 by 250 with filtering, ignoring the original aspect ratio,
            // which keeps the upload small.
            Bitmap dest = Bitmap.createScaledBitmap(photo, 250, 250, true);
            img.setImageBitmap(dest);

            if (dest != null) {
                img.setImageBitmap(dest);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                // PNG is lossless, so the quality argument of 100 has no effect.
                dest.compress(Bitmap.CompressFormat.PNG, 100, stream);

                byteArray = stream.toByteArray();

                // The DEFAULT flag inserts line breaks into the Base64 text.
                encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);

            }

        } else if (resultCode == RESULT_CANCELED) {
            // A cancelled capture clears both the preview and the pending image, so the upload
            // button asks for a new photo.
            img.setImageBitmap(null);
            encodedImage = null;
        }
    }

    /**
     * Sends the stored image through a SOAP SaveImage call and turns the reply text into the next
     * UI state. It is started only from ProgressTask, once the record lookup has succeeded.
     */
    private class AsyncCallWS extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Create request
            request = new SoapObject(NAMESPACE, "SaveImage");

            ImgName = new PropertyInfo();
            ImgName.setName("ImgName");
            // The record id is used both as the image name and as Hsrprecordid.
            ImgName.setValue(recordid);
            ImgName.setType(String.class);
            request.addProperty(ImgName);

            ImgValue = new PropertyInfo();
            ImgValue.setName("ImgValue");
            ImgValue.setValue(encodedImage);
            ImgValue.setType(String.class);
            request.addProperty(ImgValue);

            Hsrprecordid = new PropertyInfo();
            Hsrprecordid.setName("Hsrprecordid");
            Hsrprecordid.setValue(recordid);
            Hsrprecordid.setType(String.class);
            request.addProperty(Hsrprecordid);

            //Create envelope
            envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // dotNet makes ksoap2 serialize the request in the style a .NET SOAP service expects.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            //Create HTTP call object
            androidHttpTransport = new HttpTransportSE(AppConfig.URLImageUpload);

            try {
                androidHttpTransport.call(SOAP_ACTION + "SaveImage", envelope);
                // Any failure, including a reply that is not a primitive, ends in the catch, so
                // the returned text is never null.
                response = (SoapPrimitive) envelope.getResponse();

                serverreponse = response.toString();
            } catch (Exception e) {
                e.printStackTrace();
                // This text never equals strimgupload, so onPostExecute takes the failure branch
                // and shows it in a toast.
                serverreponse = "Error Occurred";
            }
            return serverreponse;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            bar.setVisibility(View.INVISIBLE);
            // Success needs the reply to match strimgupload exactly. Anything else is shown as a
            // toast, and the camera button returns for another try.
            if (result.equals(strimgupload))
            {
                btnupload.setVisibility(View.GONE);
                encodedImage=null;
                tvimgupload = findViewById(R.id.textView10);
                tvimgupload.setText(strimgupload);
                btnPreclosed.setVisibility(View.VISIBLE);

            }
            else
            {
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
                btnchooseimage.setVisibility(View.VISIBLE);
            }
            uploadCount++;
            // Ends the chain so the upload button works again.
            isUploading = false;
        }
        @Override
        protected void onPreExecute() {
            isUploading = true;
            bar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks the fetched record closed with a form POST and reports the outcome. It relies on RId
     * having been set by ProgressTask.
     */
    public class Update extends AsyncTask<String, String, String> {
        private JSONObject jsobj;

        protected void onPreExecute() {
            //before
            bar.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(String... params) {

            // Example: RId 42, userid 5 and stateid 7 give hsrprecordid=42&Userid=5&stateid=7.
            String content = "hsrprecordid=" + RId + "&Userid="+userid+"&stateid="+stateid;
            Log.d(TAG, "::::Content "+content);
            String response = WebService.Web_FetchData_POST(AppConfig.URL_SERVER,"HSRPQuickAffixation",content);
            Log.d(TAG, "::::Response "+response);
            return response;

        }

        protected void onPostExecute(String result) {

            //after
            super.onPostExecute(result);
            bar.setVisibility(View.GONE);

            try {
                // The reply is XML, and the parser puts the text of the outer string element under
                // content. A reply without that structure makes getJSONObject throw JSONException,
                // which is handled below.
                jsobj = XML.toJSONObject(result);
                String cont = jsobj.getJSONObject("string").getString("content");
                cont = cont.trim();
                // Only the exact trimmed text 1 counts as closed. The dialog then repeats the
                // fetched registration number, location and both laser codes.
                if (cont.equals("1")) {
                    tvupdate = findViewById(R.id.textView11);
                    tvupdate.setText("Vehicle Closed Successfully");
                    btnPreclosed.setVisibility(View.GONE);
                    AlertDialog.Builder builder = new AlertDialog.Builder(preclosedimage.this);
                    builder.setTitle("Closed Vehicle Details");
                    builder.setMessage("RegNo : " + RegNo + "\n" + "Rtolocation : " + Rtol + "\n" + "Flasercode : " + FLC + "\n" + "Rlasercode : " + RLC);
                    builder.setPositiveButton("OK", null);
                    builder.setCancelable(false);
                    builder.show();
                }
                else
                {
                    tvupdate = findViewById(R.id.textView11);
                    tvupdate.setText("Failed to Update Records");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Server connection error", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Records the preclose with a form POST whose three date fields are sent empty. On an Inserted
     * successfully reply it chains Update; any other reply is reported as an existing record.
     */
    public class Insert extends AsyncTask<String, String, String> {
        private JSONObject jsonObj;

        protected void onPreExecute() {
            //before
            bar.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(String... params) {

            String content = "shsrprecordid=" + RId + "&srtolocationid="+RTOLid+"&sprecloseduserid=" + userid + "&spreclosedatetime=" + "" + "&shsrprecordorderstatus=" + OS + "&shsrprecordcloseddatetime=" + "" + "&shsrprecordembossingdatetime=" + "";
            Log.d(TAG, "::::Content "+content);
            String response = WebService.Web_FetchData_POST(AppConfig.URL_SERVER,"EmbossingAffixationPrecolosedRecord",content);
            Log.d(TAG, "::::Response "+response);
            return response;

        }

        protected void onPostExecute(String result) {

            //after
            super.onPostExecute(result);
            bar.setVisibility(View.GONE);

            try {
                jsonObj = XML.toJSONObject(result);
                String cont = jsonObj.getJSONObject("string").getString("content");
                cont = cont.trim();
                // This is a substring check, so the reply may carry other text around the phrase.
                if (cont.contains("Inserted successfully")) {

                    new Update().execute();
                    con.checkConnection();
                } else {
                    Toast.makeText(getApplicationContext(),"RecordID Allready Exist Please Check", Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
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

    /**
     * Looks up the record's details for recordid and stateid. The content must be a JSON array
     * inside the XML reply, and only its first element is read.
     */
    public class ProgressTask extends AsyncTask<String, String, String> {
        private JSONObject jObject;

        protected void onPreExecute() {
            //before
            bar.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(String... params) {

            String jsonResponse = WebService.Web_FetchData_POST(AppConfig.URL_SERVER,"GetDataForHSRPAffixation",params[0]);
            Log.d(TAG, "::::Response "+jsonResponse);
            return jsonResponse;
        }

        protected void onPostExecute(String result) {

            //after
            super.onPostExecute(result);
            bar.setVisibility(View.GONE);

            try {
                jObject = XML.toJSONObject(result);
                String cont = jObject.getJSONObject("string").getString("content");
                // Text that does not start with [ means no record was found; the camera button is
                // not shown again in that branch.
                if (cont.trim().startsWith("[")) {
                    JSONArray json = new JSONArray(cont);
                    // getJSONObject(0) throws on an empty array and each getString throws on a
                    // missing key; both cases land in the JSONException catch.
                    JSONObject data = json.getJSONObject(0);
                    RId = data.getString("recordid");
                    RegNo = data.getString("RegNo");
                    Rtol = data.getString("Rtolocation");
                    Autno = data.getString("Authno");
                    FLC = data.getString("Flasercode");
                    RLC = data.getString("Rlasercode");
                    srvrdt = data.getString("serverdate");
                    RTOLid = data.getString("RtolocationID");
                    hsrpid = data.getString("hsrpid");
                    HSid = data.getString("hsrp_stateid");
                    OCUI = data.getString("ordercloseuserid");
                    PCDT = data.getString("preclosedatetime");
                    OS = data.getString("orderstatus");
                    OCD = data.getString("orderclosedate");
                    OELT = data.getString("orderembossingleadtime");
                    con.checkConnection();

                    // The image upload starts only after the fields are filled, so a later Update
                    // always has RId.
                    new AsyncCallWS().execute();
                }
                else {
                    Toast.makeText(getApplicationContext(), "Vehicle details not found", Toast.LENGTH_SHORT).show();
                    isUploading = false;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Server connection error", Toast.LENGTH_SHORT).show();
                btnchooseimage.setVisibility(View.VISIBLE);
                isUploading = false;
            }
        }
    }


}
