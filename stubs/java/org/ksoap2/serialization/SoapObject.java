/* Stand-in for ksoap2's SoapObject (ksoap2 is served by no registry here): a SOAP method call and its parameters. */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * addProperty appends in call order and returns this for chaining.
 */
public class SoapObject {

    final String namespace;
    final String name;
    final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(PropertyInfo propertyInfo) {
        properties.add(propertyInfo);
        return this;
    }
}
