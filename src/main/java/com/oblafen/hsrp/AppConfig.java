package com.oblafen.hsrp;

public class AppConfig {
    public static final String URL_SERVER = "http://203.0.113.10/ServiceApp/MobileAndroidApp.asmx/";
    public static final String URLImageUpload = "http://203.0.113.10/ServiceApp/MobileAndroidApp.asmx";
}
