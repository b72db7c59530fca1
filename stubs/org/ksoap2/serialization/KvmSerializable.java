/*
 * Stand-in for ksoap2-android's org.ksoap2.serialization.KvmSerializable (not served by any
 * registry here): an object written as an element whose children are its properties.
 */
package org.ksoap2.serialization;

import java.util.Hashtable;

@SuppressWarnings("rawtypes")
public interface KvmSerializable {

    Object getProperty(int index);

    int getPropertyCount();

    /** Fills info with the name (and type) of the property at index. */
    void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);

    void setProperty(int index, Object value);

    String getInnerText();

    void setInnerText(String s);
}
