/*
 * Stand-in for ksoap2-android's org.ksoap2.serialization.SoapSerializationEnvelope (not served by
 * any registry here): writes bodyOut (a SoapObject, with nested SoapObjects and KvmSerializable
 * values) as a SOAP 1.1 envelope without type attributes, and reads the answer's Body into bodyIn
 * as a SoapObject, or a SoapFault for a Fault.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {

    public String xsd = "http://www.w3.org/2001/XMLSchema";
    public String xsi = "http://www.w3.org/2001/XMLSchema-instance";
    /** Properties without a namespace of their own take their parent's namespace. */
    public boolean dotNet;
    /** Kept for the callers: type attributes are never written here. */
    public boolean implicitTypes;

    private final Map<Class<?>, Marshal> marshalsByClass = new HashMap<Class<?>, Marshal>();
    private final Map<String, Marshal> marshalsByType = new HashMap<String, Marshal>();

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /** Kept for the callers: id/root adornments are never written here. */
    public void setAddAdornments(boolean addAdornments) {
    }

    /** Values of clazz are written by marshal; elements with xsi:type namespace:name are read by it. */
    public void addMapping(String namespace, String name, Class<?> clazz, Marshal marshal) {
        marshalsByClass.put(clazz, marshal);
        marshalsByType.put(namespace + ":" + name, marshal);
    }

    @Override
    public void write(XmlSerializer writer) throws IOException {
        SoapObject request = (SoapObject) bodyOut;
        writer.setPrefix("soap", ENV);
        writer.startTag(ENV, "Envelope");
        writer.startTag(ENV, "Body");
        writeElement(writer, request.getNamespace(), request.getName(), request);
        writer.endTag(ENV, "Body");
        writer.endTag(ENV, "Envelope");
    }

    private void writeProperty(XmlSerializer writer, String parentNamespace, PropertyInfo info)
            throws IOException {
        String namespace = info.namespace != null ? info.namespace : dotNet ? parentNamespace : "";
        writeElement(writer, namespace, info.name, info.getValue());
    }

    private void writeElement(XmlSerializer writer, String namespace, String name, Object value)
            throws IOException {
        writer.startTag(namespace, name);
        Marshal marshal = value == null ? null : marshalsByClass.get(value.getClass());
        if (marshal != null) {
            marshal.writeInstance(writer, value);
        } else if (value instanceof SoapObject) {
            for (PropertyInfo info : ((SoapObject) value).properties) writeProperty(writer, namespace, info);
        } else if (value instanceof KvmSerializable) {
            KvmSerializable kvm = (KvmSerializable) value;
            for (int i = 0; i < kvm.getPropertyCount(); i++) {
                PropertyInfo info = new PropertyInfo();
                kvm.getPropertyInfo(i, null, info);
                info.setValue(kvm.getProperty(i));
                writeProperty(writer, namespace, info);
            }
        } else if (value != null) {
            writer.text(value.toString());
        }
        writer.endTag(namespace, name);
    }

    @Override
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
        parser.nextTag();
        if ("Header".equals(parser.getName())) {
            read(parser, true);
            parser.nextTag();
        }
        parser.require(XmlPullParser.START_TAG, ENV, "Body");
        parser.nextTag();
        boolean fault = ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName());
        SoapObject body = (SoapObject) read(parser, true);
        if (fault) {
            SoapFault soapFault = new SoapFault();
            soapFault.faultcode = String.valueOf(body.getProperty("faultcode"));
            soapFault.faultstring = String.valueOf(body.getProperty("faultstring"));
            bodyIn = soapFault;
        } else {
            bodyIn = body;
        }
    }

    /**
     * Reads the element the parser is on, up to its end tag: a SoapObject when it has child
     * elements (or asSoapObject), else its text; a mapped xsi:type goes to its Marshal.
     */
    private Object read(XmlPullParser parser, boolean asSoapObject)
            throws IOException, XmlPullParserException {
        String type = parser.getAttributeValue(xsi, "type");
        if (type != null) {
            int colon = type.indexOf(':');
            String namespace = parser.getNamespace(colon < 0 ? null : type.substring(0, colon));
            String name = type.substring(colon + 1);
            Marshal marshal = marshalsByType.get(namespace + ":" + name);
            if (marshal != null) return marshal.readInstance(parser, namespace, name, null);
        }
        SoapObject soapObject = new SoapObject(parser.getNamespace(), parser.getName());
        StringBuilder text = new StringBuilder();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                PropertyInfo info = new PropertyInfo();
                info.setName(parser.getName());
                info.setNamespace(parser.getNamespace());
                info.setValue(read(parser, false));
                soapObject.addProperty(info);
            } else {
                text.append(parser.getText());
            }
        }
        return asSoapObject || !soapObject.properties.isEmpty() ? soapObject : text.toString();
    }
}
