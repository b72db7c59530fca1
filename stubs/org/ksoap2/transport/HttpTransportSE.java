/*
 * Stand-in for ksoap2-android's org.ksoap2.transport.HttpTransportSE (not served by any registry
 * here): POSTs the envelope to the URL with the SOAPAction header and parses the answer, HTTP
 * error answers (a Fault with 500) included, into envelope.bodyIn.
 */
package org.ksoap2.transport;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class HttpTransportSE {

    /** When set, call keeps the request and the answer in requestDump and responseDump. */
    public boolean debug;
    public String requestDump;
    public String responseDump;

    private final URI url;
    private final int timeout;

    public HttpTransportSE(String url) {
        this(url, 20000);
    }

    /** timeout in milliseconds, for connecting and for reading. */
    public HttpTransportSE(String url, int timeout) {
        this.url = URI.create(url);
        this.timeout = timeout;
    }

    public String getHost() {
        return url.getHost();
    }

    /** -1 when the URL names no port. */
    public int getPort() {
        return url.getPort();
    }

    public String getPath() {
        return url.getPath();
    }

    public void call(String soapAction, SoapEnvelope envelope)
            throws IOException, XmlPullParserException {
        byte[] requestData = createRequestData(envelope);
        requestDump = debug ? new String(requestData, "UTF-8") : null;
        responseDump = null;
        ServiceConnection connection = getServiceConnection();
        // Only SOAPAction and Content-Type are sent here, whatever the envelope version. The
        // ksoap2 library also sends its User-Agent and Accept-Encoding: gzip and unzips a gzip
        // answer, which this stub does not.
        connection.setRequestProperty("SOAPAction", soapAction);
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        connection.setRequestMethod("POST");
        OutputStream os = connection.openOutputStream();
        os.write(requestData);
        os.close();
        InputStream is;
        try {
            is = connection.openInputStream();
        } catch (IOException e) {
            is = connection.getErrorStream();
            if (is == null) {
                connection.disconnect();
                throw e;
            }
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int rd; (rd = is.read(buf)) != -1; ) bos.write(buf, 0, rd);
        is.close();
        if (debug) responseDump = bos.toString("UTF-8");
        parseResponse(envelope, new ByteArrayInputStream(bos.toByteArray()));
    }

    protected ServiceConnection getServiceConnection() throws IOException {
        return new ServiceConnection(url.toURL(), timeout);
    }

    protected byte[] createRequestData(SoapEnvelope envelope) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        XmlSerializer writer = Xml.newSerializer();
        writer.setOutput(bos, "UTF-8");
        envelope.write(writer);
        writer.flush();
        return bos.toByteArray();
    }

    protected void parseResponse(SoapEnvelope envelope, InputStream is)
            throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(is, null);
        envelope.parse(parser);
    }
}
