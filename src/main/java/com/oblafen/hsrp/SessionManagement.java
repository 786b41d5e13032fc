/*
 * Keeps the signed-in user and the currently scanned vehicle record in one private
 * SharedPreferences file, and sends the user to the login or dashboard screen based on the stored
 * login flag. Two key groups live side by side: the login group written by createLoginSession, and
 * the vehicle group written by createVehicleDetailsSession and removed by clearVehicleDetails
 * without touching the login. logoutUser clears both groups. Each writer commits before returning,
 * so a new SessionManagement built from another screen reads the values at once.
 */
package com.oblafen.hsrp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import java.util.HashMap;

public class SessionManagement {

    SharedPreferences pref;  // Shared Preferences
    /**
     * One editor is created in the constructor and reused by every method; each method commits its
     * own changes.
     */
    SharedPreferences.Editor editor;  // Editor for Shared preferences
    Context _context;  //// Context

    // Sharedpref file name
    private static final String PREF_NAME = "MyPref";

    /**
     * Flags read by isLoggedIn and isVehicleDetailsAvailable; a missing flag reads as false.
     */
    private static final String IS_LOGIN = "IsLoggedIn";
    private static final String IS_VEHICLE_AVAILABLE = "IsVehicleDetailsAvailable";

    public static final String KEY_USERNAME = "name";
    public static final String KEY_PASSWORD = "pass";
    public static final String KEY_UserId = "uid";
    /**
     * The state id is sent with every record lookup.
     */
    public static final String KEY_StateId = "sid";

    /**
     * Key names for the vehicle group; getVehicleDetails returns its map under these same names,
     * so callers look values up with these constants.
     */
    public static final String KEY_RecordId = "RId";
    public static final String KEY_RegNo = "RegNo";
    public static final String KEY_RtoLocation = "Rtol";
    public static final String KEY_AuthNo = "Autno";
    public static final String KEY_FLaserCode = "FLC";
    public static final String KEY_RLaserCode = "RLC";
    public static final String KEY_ServerDate = "srvrdt";
    public static final String KEY_RtoLocationID = "RTOLid";
    public static final String KEY_HsrpId = "hsrpid";
    public static final String KEY_HsrpStateId = "HSid";
    public static final String KEY_OrderCloseUserId = "OCUI";
    public static final String KEY_PrecloseDateTime = "PCDT";
    public static final String KEY_OrderStatus = "OS";
    public static final String KEY_OrderCloseDate = "OCD";
    public static final String KEY_OrderEmbossingLeadTime = "OELT";



    public SessionManagement(Context context){
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
    }


    /**
     * Marks the user as signed in and stores the name, user id and state id; the password argument
     * is never written, and any saved password is removed.
     */
    public void createLoginSession(String name, String password, String uid, String sid){
        editor.putBoolean(IS_LOGIN, true);
        editor.putString(KEY_USERNAME, name);
        editor.remove(KEY_PASSWORD); // the password is not kept on the device
        editor.putString(KEY_UserId, uid);
        editor.putString(KEY_StateId,sid);

        editor.commit();
    }


    /**
     * Stores all fifteen fields of one looked-up record and sets the availability flag; argument
     * order must match the call in ScanQr, since all are plain strings and a swap would still
     * compile.
     */
    public void createVehicleDetailsSession(String recordid, String regno, String rtoloc, String authno,
                                            String flastercode, String rlastercode, String srvrdate,
                                            String rtolocationID, String hsrpid, String hsrpstateid,
                                            String ordercloseUserid,String preclosedatetime, String orderstatus,
                                            String orderclosedate, String orderembossingLeadtime){

        editor.putBoolean(IS_VEHICLE_AVAILABLE, true);
        editor.putString(KEY_RecordId, recordid);
        editor.putString(KEY_RegNo, regno);
        editor.putString(KEY_RtoLocation, rtoloc);
        editor.putString(KEY_AuthNo, authno);
        editor.putString(KEY_FLaserCode, flastercode);
        editor.putString(KEY_RLaserCode,rlastercode);
        editor.putString(KEY_ServerDate,srvrdate);
        editor.putString(KEY_RtoLocationID,rtolocationID);
        editor.putString(KEY_HsrpId, hsrpid);
        editor.putString(KEY_HsrpStateId,hsrpstateid);
        editor.putString(KEY_OrderCloseUserId,ordercloseUserid);
        editor.putString(KEY_PrecloseDateTime,preclosedatetime);
        editor.putString(KEY_OrderStatus,orderstatus);
        editor.putString(KEY_OrderCloseDate,orderclosedate);
        editor.putString(KEY_OrderEmbossingLeadTime,orderembossingLeadtime);
        editor.commit();
    }


    /**
     * Sends the user to the login screen when the login flag is missing or false; nothing happens
     * otherwise.
     */
    public void checkLogin(){

        if(!this.isLoggedIn()){

            Intent i = new Intent(_context, main.class); // redirect to main Login Activity

            // CLEAR_TOP removes activities above an existing login screen; NEW_TASK is needed
            // because the context may not be an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Closing all the Activities

            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Add new Flag to start new Activity

            _context.startActivity(i);
        }
    }


    /**
     * Shows a toast when there is no active network or it is not connected; it returns nothing, so
     * callers cannot branch on the result.
     */
    public void checkInternetConnection(){
        ConnectivityManager conMgr = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo == null) {
            Toast.makeText(_context, "No Internet Connection", Toast.LENGTH_LONG).show();
        } else if (!netInfo.isConnected()) {
            Toast.makeText(_context, "No Internet Connection", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The reverse of checkLogin: when already signed in, opens the dashboard.
     */
    public void loggedin(){

        if(this.isLoggedIn()) {

            Intent i = new Intent(_context, dashboard.class);

            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Add new Flag to start new Activity

            _context.startActivity(i);
        }
    }


    /**
     * Missing keys come back as null values rather than absent entries; after createLoginSession
     * the password entry is null because that method removes it.
     */
    public HashMap<String, String> getUserDetails(){

        HashMap<String, String> user = new HashMap<String, String>();

        user.put(KEY_USERNAME, pref.getString(KEY_USERNAME, null));
        user.put(KEY_PASSWORD, pref.getString(KEY_PASSWORD, null));
        user.put(KEY_UserId, pref.getString(KEY_UserId, null));
        user.put(KEY_StateId, pref.getString(KEY_StateId, null));

        return user;
    }

    /**
     * Returns one entry per vehicle key, null for any not stored, so callers should check
     * isVehicleDetailsAvailable first.
     */
    public HashMap<String, String> getVehicleDetails(){
        HashMap<String, String> vehicleDetails = new HashMap<String, String>();
        vehicleDetails.put(KEY_RecordId, pref.getString(KEY_RecordId, null));
        vehicleDetails.put(KEY_RegNo, pref.getString(KEY_RegNo, null));
        vehicleDetails.put(KEY_RtoLocation, pref.getString(KEY_RtoLocation, null));
        vehicleDetails.put(KEY_AuthNo, pref.getString(KEY_AuthNo, null));
        vehicleDetails.put(KEY_FLaserCode, pref.getString(KEY_FLaserCode,null));
        vehicleDetails.put(KEY_RLaserCode, pref.getString(KEY_RLaserCode,null));
        vehicleDetails.put(KEY_ServerDate, pref.getString(KEY_ServerDate,null));
        vehicleDetails.put(KEY_RtoLocationID, pref.getString(KEY_RtoLocationID,null));
        vehicleDetails.put(KEY_HsrpId, pref.getString(KEY_HsrpId,null));
        vehicleDetails.put(KEY_HsrpStateId, pref.getString(KEY_HsrpStateId,null));
        vehicleDetails.put(KEY_OrderCloseUserId, pref.getString(KEY_OrderCloseUserId,null));
        vehicleDetails.put(KEY_PrecloseDateTime,pref.getString(KEY_PrecloseDateTime,null));
        vehicleDetails.put(KEY_OrderStatus, pref.getString(KEY_OrderStatus,null));
        vehicleDetails.put(KEY_OrderCloseDate, pref.getString(KEY_OrderCloseDate,null));
        vehicleDetails.put(KEY_OrderEmbossingLeadTime, pref.getString(KEY_OrderEmbossingLeadTime,null));

        return vehicleDetails;
    }


    /**
     * Removes only the vehicle group and its flag, leaving the login intact, so the user stays
     * signed in between scans.
     */
    public void clearVehicleDetails() {

        editor.remove(IS_VEHICLE_AVAILABLE);
        editor.remove(KEY_RecordId);
        editor.remove(KEY_RegNo);
        editor.remove(KEY_RtoLocation);
        editor.remove(KEY_AuthNo);
        editor.remove(KEY_FLaserCode);
        editor.remove(KEY_RLaserCode);
        editor.remove(KEY_ServerDate);
        editor.remove(KEY_RtoLocationID);
        editor.remove(KEY_HsrpId);
        editor.remove(KEY_HsrpStateId);
        editor.remove(KEY_OrderCloseUserId);
        editor.remove(KEY_PrecloseDateTime);
        editor.remove(KEY_OrderStatus);
        editor.remove(KEY_OrderCloseDate);
        editor.remove(KEY_OrderEmbossingLeadTime);

        editor.commit();
    }

    public void logoutUser(){

        // Wipes every key in the file, both groups, before returning to login.
        editor.clear();
        editor.commit();

        Intent i = new Intent(_context, main.class); // After Logout redirect to main Login Activity

        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Closing all the Activities

        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Add new Flag to start new Activity

        _context.startActivity(i);
    }

    public boolean isLoggedIn(){
        return pref.getBoolean(IS_LOGIN, false);
    }

    public boolean isVehicleDetailsAvailable(){
        return pref.getBoolean(IS_VEHICLE_AVAILABLE, false);
    }
}
