/*
 * Stand-in for ksoap2's SoapSerializationEnvelope (ksoap2 is served by no registry here): writes the SoapObject
 * as a SOAP 1.1 request, its properties as child elements of the method element, and gives the reply's result.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * readResponse keeps the reply's result in bodyIn, which getResponse hands back unchanged.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    /** .NET services take the parameters in the method's namespace. */
    public boolean dotNet;

    /**
     * The version is ignored here, unlike ksoap2, whose constructor sets the envelope's SOAP
     * namespaces from it.
     */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The result element of the reply, as a SoapPrimitive. */
    public Object getResponse() {
        return bodyIn;
    }

    @Override
    public String writeRequest() {
        SoapObject request = (SoapObject) bodyOut;
        String method = dotNet ? request.name : "n0:" + request.name;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
        xml.append('<').append(method).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(request.namespace).append("\">");
        for (PropertyInfo property : request.properties) {
            String value = String.valueOf(property.value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            xml.append('<').append(property.name).append('>').append(value).append("</").append(property.name).append('>');
        }
        xml.append("</").append(method).append("></soap:Body></soap:Envelope>");
        return xml.toString();
    }

    @Override
    public void readResponse(InputStream in) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Node body = factory.newDocumentBuilder().parse(in).getElementsByTagNameNS(ENV, "Body").item(0);
            // A soap:Fault reply yields its first child's text here, instead of the SoapFault that
            // ksoap2 gives.
            Element result = firstElement(firstElement(body));
            bodyIn = new SoapPrimitive(result.getNamespaceURI(), result.getLocalName(), result.getTextContent());
        } catch (Exception e) {
            throw new IOException("Unreadable SOAP reply: " + e);
        }
    }

    private static Element firstElement(Node parent) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                return (Element) node;
            }
        }
        throw new IllegalStateException("no element in " + parent.getNodeName());
    }
}
