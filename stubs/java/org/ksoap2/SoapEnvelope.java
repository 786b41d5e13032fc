/*
 * Stand-in for ksoap2's SoapEnvelope (ksoap2 is served by no registry here), with just what the app calls:
 * a SOAP 1.1 envelope that writes the request sent by HttpTransportSE and reads the reply it gets back.
 */
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Abstract, with string and stream hooks; ksoap2's own SoapEnvelope is concrete and uses
 * XmlSerializer and XmlPullParser.
 */
public abstract class SoapEnvelope {

    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public Object bodyOut;
    public Object bodyIn;

    /** The whole request document. */
    public abstract String writeRequest();

    /** Reads the reply document into bodyIn. */
    public abstract void readResponse(InputStream in) throws IOException;
}
