/*
 * Stand-in for ksoap2-android's org.ksoap2.serialization.SoapObject (not served by any registry
 * here): an element (namespace, name) with ordered properties. In answers a property is a String
 * (an element with text only) or a nested SoapObject.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

    private final String namespace;
    private final String name;
    final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(PropertyInfo propertyInfo) {
        properties.add(propertyInfo);
        return this;
    }

    /** Adds the object as a child element named and namespaced as the object itself. */
    public SoapObject addSoapObject(SoapObject soapObject) {
        PropertyInfo info = new PropertyInfo();
        info.setName(soapObject.getName());
        info.setNamespace(soapObject.getNamespace());
        info.setValue(soapObject);
        return addProperty(info);
    }

    public String getPropertyAsString(int index) {
        return String.valueOf(properties.get(index).getValue());
    }

    /** The first property with that name, or null. */
    Object getProperty(String propertyName) {
        for (PropertyInfo info : properties) {
            if (info.name.equals(propertyName)) return info.getValue();
        }
        return null;
    }
}
