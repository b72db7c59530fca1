/*
 * Stand-in for ksoap2-android's org.ksoap2.SoapEnvelope (not served by any registry here): only the
 * members the project calls. The SOAP 1.1 writing and reading is in SoapSerializationEnvelope.
 */
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class SoapEnvelope {

    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public int version;
    /** Only logged by KSoap; no header is written. */
    public Object[] headerOut;
    /** The answer: a SoapObject, or a SoapFault when the server answers a Fault. */
    public Object bodyIn;
    public Object bodyOut;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** Writes the whole envelope with bodyOut in its Body. */
    public abstract void write(XmlSerializer writer) throws IOException;

    /** Reads a whole envelope into bodyIn. */
    public abstract void parse(XmlPullParser parser) throws IOException, XmlPullParserException;
}
