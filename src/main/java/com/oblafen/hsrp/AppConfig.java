/*
 * Builds the web service addresses from the hsrp.server system property, or a built-in default
 * host.
 */
package com.oblafen.hsrp;

public class AppConfig {
    public static final String SERVER = System.getProperty("hsrp.server", "https://203.0.113.10");
    public static final String URL_SERVER = SERVER + "/ServiceApp/MobileAndroidApp.asmx/";
    public static final String URLImageUpload = SERVER + "/ServiceApp/MobileAndroidApp.asmx";
}
