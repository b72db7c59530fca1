/*
 * Stand-in for ksoap2-android's org.ksoap2.serialization.Marshal (not served by any registry here):
 * reads and writes the values of one class mapped with SoapSerializationEnvelope.addMapping.
 */
package org.ksoap2.serialization;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public interface Marshal {

    /** Called with the parser on the element's start tag; must leave it on its end tag. */
    Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo expected)
            throws IOException, XmlPullParserException;

    /** Writes the content of the element (the tags are written by the envelope). */
    void writeInstance(XmlSerializer writer, Object instance) throws IOException;

    void register(SoapSerializationEnvelope envelope);
}
