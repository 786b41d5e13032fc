/*
 * Sends one HTTP request and returns the whole response body as a single string. GET puts the
 * value in the query and POST sends it as the body. Any failure returns the text Invalid instead
 * of throwing.
 */
package com.oblafen.hsrp;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebService {

    // Get Web Data
    public static String Web_FetchData_GET(String ServerURL, String MethodName, String RequestValue) {

        return Web_FetchData(ServerURL, MethodName,RequestValue, "GET");
    }

    // Post Web Data
    public static String Web_FetchData_POST(String ServerURL, String MethodName, String RequestValue) {

        return Web_FetchData(ServerURL, MethodName,RequestValue, "POST");
    }

    private static String Web_FetchData(String ServerURL, String MethodName,String RequestValue,String Method) {

        String str = "",result = null;
        URL new_url;
        HttpURLConnection urlConnection = null;

        try {

            // The URL is the server path followed by the method name, for example the
            // MobileAndroidApp.asmx path plus GetDataForHSRPAffixation; only GET adds a question
            // mark and the value.
            new_url = new URL(ServerURL+MethodName+(Method.equals("GET") ? "?"+RequestValue : ""));

            StringBuffer sb = new StringBuffer();

            urlConnection = (HttpURLConnection) new_url.openConnection();
            urlConnection.setRequestMethod(Method);
            // Only connecting is limited to 30 seconds; no read timeout is set.
            urlConnection.setConnectTimeout(30000);
            urlConnection.setDoOutput(!Method.equals("GET"));

            if (urlConnection.getDoOutput()) {
                OutputStreamWriter wr= new OutputStreamWriter(urlConnection.getOutputStream());
                wr.write(RequestValue);
                wr.flush();
                wr.close();
            }

            Log.d("Response Code", "::::urlConnection " +urlConnection);
            // HttpURLConnection throws from getInputStream for error status codes, so such replies
            // end in the catch and return Invalid.
            int responsecode = urlConnection.getResponseCode();
            Log.d("Response Code", ":::::Response Code " +responsecode);

            BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            Log.d("Response Code", ":::::Response Code " + responsecode);

            // readLine drops line breaks, so a multi-line body comes back joined without
            // separators.
            while ((str = in.readLine())!= null) {
                sb.append(str);
            }

            in.close();

            result = sb.toString();

        }

        catch (Exception e) {

            Log.d("Response Code", "::::Exception " +e.getMessage());

            return "Invalid";

        } finally {

            // Runs on success and failure alike, releasing the connection.
            if (urlConnection != null){
                urlConnection.disconnect();
            }
        }

        return result;
    }
}
