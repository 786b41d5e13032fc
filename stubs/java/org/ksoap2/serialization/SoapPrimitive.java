/* Stand-in for ksoap2's SoapPrimitive (ksoap2 is served by no registry here): the text of one element of a SOAP reply. */
package org.ksoap2.serialization;

/**
 * toString gives the element's text, as ksoap2's SoapPrimitive does.
 */
public class SoapPrimitive {

    final String namespace;
    final String name;
    final String value;

    public SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
