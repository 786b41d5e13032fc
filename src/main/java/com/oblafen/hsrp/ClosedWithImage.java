/*
 * Runs the screen where a user photographs a vehicle, uploads the photo, and then closes the
 * vehicle's record. The camera button checks the camera permission and starts a capture.
 * onActivityResult scales the returned thumbnail, encodes it as Base64 and stores it in
 * encodedImage. The upload button needs encodedImage and runs AsyncCallWS, a SOAP SaveImage call.
 * Only when that call succeeds does the hidden close button appear. The close button runs Update,
 * which posts the record, user and state ids and parses the XML reply. On success Update shows a
 * summary and clears the vehicle details kept in SessionManagement.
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

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ClosedWithImage extends AppCompatActivity {


    public  static  final  String TAG="PreclosedActivity";
    private volatile int uploadCount=0;
    ProgressBar bar;
    byte byteArray[];
    String encodedImage;
    private boolean isUploading;
    Button btnchooseimage,btnupload;
    EditText edtname;
    ImageView img;
    private TextView tvAuthNo;
    private TextView tvRtol;
    private TextView tvFlc;
    TextView txtmsg;
    private TextView tvRlc;
    private TextView tvimgupload;
    String imgName;
    /**
     * Request code passed with the capture intent; onActivityResult decides what to do from
     * resultCode alone.
     */
    private static   final  int CAMERA_PIC_REQUEST=2500;
    public static final int requestcode=1;
    /**
     * Used both for the first camera request and for the repeat request from the rationale dialog,
     * so both answers arrive in the same switch case.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    private String Autno;
    private String FLC;
    private String OS;
    private String Rtol;


    private   String  RId;
    private String RLC;
    private  String    OCD;
    private String OELT;
    private  String RTOLid;
    private String hsrpid;
    private  String    PCDT;
    private String OCUI;
    private   String HSid;
    /**
     * Set in onCreate to the exact text the SaveImage service returns on success. AsyncCallWS
     * compares the reply with it and then shows it as the status.
     */
    private  String strimgupload;
    private String strvehicleno;
    private String srvrdt;
    private   String recordid,RegNo;

    SoapObject request;
    PropertyInfo ImgName;
    PropertyInfo ImgValue;
    PropertyInfo Hsrprecordid;
    /**
     * Starts as a single space so that a SOAP call that throws still returns a non-null string. "
     * " matches neither success text, so onPostExecute takes the retry branch.
     */
    String serverreponse=" ";
    SoapSerializationEnvelope envelope;
    HttpTransportSE androidHttpTransport;
    private  volatile  int count=0;
    private EditText edvehicleno;
    private Button btnPreclosed;
    private Button btnGo;
    private Button btnLogout;
    String serverresponse;
    private String userid,stateid;
    SoapPrimitive response;
    private TextView tvupdate;
    checkInternetConnection  con;
    SessionManagement session;




    private static String NAMESPACE = "http://tempuri.org/";
    /**
     * The SOAP action header is this prefix with the method name appended, giving the prefix
     * followed by SaveImage for the upload.
     */
    private static String SOAP_ACTION="http://tempuri.org/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_closed_with_image);
        getSupportActionBar().setTitle("Vehicle Closed");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Checks connectivity once on entry; the button handlers run the check again around each
        // network task.
        con=new checkInternetConnection(getApplicationContext());
        con.checkConnection();
        session=new SessionManagement(getApplicationContext());
        // User and state ids come from the session's user details; together with recordid they
        // form the body of the closing request.
        userid=session.getUserDetails().get(SessionManagement.KEY_UserId);
        stateid=session.getUserDetails().get(SessionManagement.KEY_StateId);
        // These vehicle fields are read now because Update shows them in its summary dialog and
        // then clears them from the session.
        RegNo=session.getVehicleDetails().get(SessionManagement.KEY_RegNo);
        Rtol=session.getVehicleDetails().get(SessionManagement.KEY_RtoLocation);
        FLC=session.getVehicleDetails().get(SessionManagement.KEY_FLaserCode);
        RLC=session.getVehicleDetails().get(SessionManagement.KEY_RLaserCode);
        // The launching intent must carry extras, because getExtras() would be null otherwise and
        // this call would throw; recordid names both the uploaded image and the record to close.
        recordid=getIntent().getExtras().getString("recordid");
        strimgupload="Image uploaded successfully";
        img=findViewById(R.id.img_image);
        btnupload=findViewById(R.id.btnupload);
        btnchooseimage=findViewById(R.id.bt_camera);
        edtname=findViewById(R.id.edtname);
        edtname.setVisibility(View.GONE);
        bar=findViewById(R.id.pg_bar);
        bar.setVisibility(View.GONE);
        btnPreclosed=findViewById(R.id.button2);
        // Stays hidden until AsyncCallWS reports a successful upload, so a record can only be
        // closed after its image is on the server.
        btnPreclosed.setVisibility(View.GONE);

        btnPreclosed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // All three ids go into the POST body, so the request is sent only when none is
                // null; otherwise the user just sees a toast.
                if (recordid!=null&&userid!=null&&stateid!=null){

                    new     Update().execute();
                    con.checkConnection();
                }
                else
                {
                    Toast.makeText(getApplicationContext(),"No Details Found to Close",Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnchooseimage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the camera permission, a request is made and the capture starts later
                // from onRequestPermissionsResult once the permission is granted.
                if (ActivityCompat.checkSelfPermission(ClosedWithImage.this, Manifest.
                        permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(ClosedWithImage.this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
                } else {
                    ChooseImage();
                }
            }
        });

        btnupload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // encodedImage is null until a photo is taken, and is set back to null when a
                // capture is cancelled or after a successful upload.
                if (encodedImage==null)
                {

                    Toast.makeText(getApplicationContext(),"Click image first",Toast.LENGTH_SHORT).show();
                }
                else
                {

                    // Hides the camera button so the photo cannot be replaced during the upload;
                    // the failure branch of AsyncCallWS shows it again.
                    btnchooseimage.setVisibility(View.GONE);
                    con.checkConnection();
                    new AsyncCallWS().execute();
                }

            }
        });
    }

    /**
     * Background POST that closes the record, with the progress bar shown while it runs.
     */
    public class Update  extends   AsyncTask<String,String,String>
    {

        private JSONObject jsobj;

        @Override
        protected void onPreExecute() {
            bar.setVisibility(View.VISIBLE);
        }


        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            bar.setVisibility(View.GONE);


            try {
                // The service's reply is XML. The org.json converter stores an element's text
                // under the key content when the element also has attributes, so a reply whose
                // string element holds 1 becomes an object whose string entry has content 1.
                jsobj=XML.toJSONObject(s);
                if (jsobj.getJSONObject("string").getString("content").trim().equals("1")){
                    tvupdate=findViewById(R.id.textView11);
                    tvupdate.setText("Vehicle Closed Successfully");
                    btnPreclosed.setVisibility(View.GONE);
                    AlertDialog.Builder builder=new AlertDialog.Builder(ClosedWithImage.this);
                    builder.setTitle("Closed Vehicle Details");
                    builder.setMessage("RegNo : "+RegNo+"\nRtolocation : "+Rtol+"\nFlasercode : "+FLC+"\nRlasercode : "+RLC);
                    builder.setPositiveButton("OK",null);
                    builder.setCancelable(false);
                    builder.show();
                    // The dialog text was built before this line, so clearing the session's
                    // vehicle details does not blank the summary being shown.
                    session.clearVehicleDetails();
                }
             else {

                    tvupdate=findViewById(R.id.textView11);
                    tvupdate.setText("Failed to Update Records");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Server connection error", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Form-encoded body with values appended as they are; recordid 42, user 7 and state 3
            // give hsrprecordid=42&Userid=7&stateid=3.
            StringBuffer content=new StringBuffer();
            content.append("hsrprecordid=")
                    .append(recordid)
                    .append("&Userid=")
                    .append(userid)
                    .append("&stateid=")
                    .append(stateid);

            Log.d(TAG, "::::Content " + content);
            String response = WebService.Web_FetchData_POST(AppConfig.SERVER + "/OemApp/MobileAndroidApp.asmx/", "HSRPQuickAffixation", content.toString());
            Log.d(TAG, "::::Response " + response);
            return  response;
        }


    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Read after the user has answered. True after a denial means the user can still be asked
        // again, so a dialog repeats the request. False after a denial means the system will no
        // longer prompt, so the user is sent to the app's settings instead.
        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE: {
                // A grant starts the capture at once, so the user does not have to press the
                // camera button again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ChooseImage();
                }
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    if (showRationale) {


                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                        alertDialogBuilder.setTitle("Message");
                        alertDialogBuilder
                                .setMessage("Allow permission to take pictures.")
                                .setCancelable(false)
                                .setPositiveButton("Ok",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                                ActivityCompat.requestPermissions(ClosedWithImage.this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
                                            }
                                        });
                        alertDialogBuilder.show();

                    } else {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                        alertDialogBuilder.setTitle("Message");
                        alertDialogBuilder
                                .setMessage("Allow permission to camera from settings")
                                .setPositiveButton("go to Settings", new
                                        DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // Opens this app's details page in system settings,
                                                // where the camera permission can be switched on by
                                                // hand.
                                                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(i);
                                            }
                                        })
                                .setNegativeButton("Cancel", null);
                        alertDialogBuilder.show();
                    }
                }
                break;
            }
        }
    }


    public void ChooseImage() {

        // No output file is given, so the camera app returns only a small thumbnail bitmap in the
        // data extra, which onActivityResult reads.
        Intent i = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(i, CAMERA_PIC_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // The thumbnail is stretched to exactly 250 by 250 pixels whatever its aspect ratio;
            // true turns on filtering while scaling.
            Bitmap photob = Bitmap.createScaledBitmap((Bitmap) data.getExtras().get("data"), 250, 250, true);
            img.setImageBitmap(photob);
            if (photob != null) {

                img.setImageBitmap(photob);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect. The bytes are then
                // Base64 encoded with DEFAULT flags, which inserts a line break every 76
                // characters, and the string is sent as ImgValue.
                photob.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byteArray = stream.toByteArray();

                encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);

                }
        } else if (resultCode == RESULT_CANCELED) {
            // A cancelled capture clears the preview and encodedImage, so the upload button
            // refuses until a new photo is taken.
            img.setImageBitmap(null);
            encodedImage = null;
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       switch (item.getItemId())
        {
            // The up arrow enabled in onCreate finishes this activity and returns to the screen
            // that launched it.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sends the Base64 photo to the SaveImage SOAP method and decides from the reply whether
     * closing may go ahead.
     */
    private  class AsyncCallWS extends  AsyncTask<String,Void,String> {


        @Override
        protected String doInBackground(String... strings) {

            request = new SoapObject(NAMESPACE, "SaveImage");
            ImgName = new PropertyInfo();
            ImgName.setName("ImgName");
            // The image name is the record id, so each record maps to one image name on the
            // server.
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
            envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Serializes the request in the style that .NET asmx services expect for namespaced
            // parameters.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            androidHttpTransport = new HttpTransportSE(AppConfig.SERVER + "/OemApp/MobileAndroidApp.asmx");
            try {
                androidHttpTransport.call(SOAP_ACTION + "SaveImage", envelope);
                // On any exception, serverreponse keeps the value it already had, which is " "
                // before any reply has been received.
                response = (SoapPrimitive) envelope.getResponse();
                serverreponse = response.toString();
            } catch (Exception  e) {
                e.printStackTrace();
            }


            return serverreponse;
        }

        @Override
        protected void onPreExecute() {
            isUploading=true;
            bar.setVisibility(View.VISIBLE
            );
            // Blocks further taps during the upload so a second task cannot start with the same
            // image.
            btnupload.setClickable(false);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);


            bar.setVisibility(View.INVISIBLE);
            // Both the success text and the exact " Image Already Exist." reply, leading space
            // included, count as success, so a record whose image is already stored can still be
            // closed.
            if ((s.equals(strimgupload))|| s.equals(" Image Already Exist.")) {

                btnchooseimage.setVisibility(View.GONE);
                btnupload.setVisibility(View.GONE);
                encodedImage=null;
                tvimgupload=findViewById(R.id.textView10);
                tvimgupload.setText(strimgupload);
                // Revealing the close button is the only way the user can reach Update.
                btnPreclosed.setVisibility(View.VISIBLE);

            }else{

                // On failure the camera button comes back and the upload button accepts taps
                // again; encodedImage is kept, so the same photo can be sent again.
                Toast.makeText(getApplicationContext(),"Image not uploaded. Try again",Toast.LENGTH_SHORT).show();
                btnchooseimage.setVisibility(View.VISIBLE);
                btnupload.setClickable(true);

            }

            uploadCount++;
            isUploading=false;
        }

        /**
         * Nothing is published during the upload, so this is never reached with data.
         */
        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }
}
