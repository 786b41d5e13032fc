/*
 * Checks whether the device has a connected active network and, if not, shows a No Internet
 * Connection toast. Nothing is returned, so callers carry on either way.
 */
package com.oblafen.hsrp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class checkInternetConnection {

    Context _context;  //// Context

    public checkInternetConnection(Context context){
        this._context = context;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline here.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    public void checkConnection() {

        if(!isNetworkAvailable()) {
           Toast.makeText(_context, "No Internet Connection", Toast.LENGTH_LONG).show();
        }
    }
}
