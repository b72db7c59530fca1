/*
 * ksoap2 transport that posts a SOAP envelope over HTTP and parses the response into the same
 * envelope, falling back to the server's error stream when the normal response cannot be opened.
 * With debug on, both bodies are kept and logged if parsing fails.
 */
package com.sylaro.servercomm.security;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.ServiceConnection;
import org.xmlpull.v1.XmlPullParserException;

public class MyHttpTransportSE extends HttpTransportSE {

	public MyHttpTransportSE(String url) {
		super(url);

	}

	public void call(String soapAction, SoapEnvelope envelope)

	    throws IOException, XmlPullParserException {

		
		// A missing action becomes a pair of literal quote characters, an empty quoted value in
		// the SOAPAction header.
		if (soapAction == null)

		    soapAction = "\"\"";

		byte[] requestData = createRequestData(envelope);

		requestDump = debug ? new String(requestData) : null;

		responseDump = null;

		ServiceConnection connection = getServiceConnection();

		connection.setRequestProperty("User-Agent", "kSOAP/2.0");

		connection.setRequestProperty("SOAPAction", soapAction);

		connection.setRequestProperty("Content-Type", "text/xml");

		// The length is the byte count of the encoded request, not its character count.
		connection.setRequestProperty("Content-Length", "" + requestData.length);

		connection.setRequestMethod("POST");

		
		connection.connect();

		OutputStream os = connection.openOutputStream();

		os.write(requestData, 0, requestData.length);

		os.flush();

		os.close();

		InputStream is;
		

		try {

		    connection.connect();

		    is = connection.openInputStream();

		} catch (IOException e) {

		    is = connection.getErrorStream();

		    // The error stream lets a SOAP fault sent with an HTTP error status still be parsed;
		    // only when there is none does the original IOException propagate.
		    if (is == null) {

		        connection.disconnect();

		        throw (e);

		    }

		}

		if (debug) {

		    ByteArrayOutputStream bos = new ByteArrayOutputStream();

		    byte[] buf = new byte[256];

		    while (true) {

		        int rd = is.read(buf, 0, 256);

		        if (rd == -1)

		            break;

		        bos.write(buf, 0, rd);

		    }

		    bos.flush();

		    // The fully read body is wrapped in a new in-memory stream because the network stream
		    // has already been consumed by the dump.
		    buf = bos.toByteArray();

		    responseDump = new String(buf);

		    is.close();

		    is = new ByteArrayInputStream(buf);
		    
		}

		try {

		    parseResponse(envelope, is);

		} catch (XmlPullParserException e) {

		    
		    // Both dumps are null when debug is off.
		    Log.e("MyHttpTransportSE", "xml excepction Request: "+requestDump);
		    
		    Log.e("MyHttpTransportSE", "xml excepction Response: "+responseDump);
		    
		    throw e;

		}

	    }
	
	
}
