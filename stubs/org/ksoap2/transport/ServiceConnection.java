/*
 * Stand-in for ksoap2-android's org.ksoap2.transport.ServiceConnection (not served by any registry
 * here): one HTTP request over java.net.HttpURLConnection.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ServiceConnection {

    private final HttpURLConnection connection;

    ServiceConnection(URL url, int timeout) throws IOException {
        connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setDoOutput(true);
    }

    public void setRequestProperty(String key, String value) {
        connection.setRequestProperty(key, value);
    }

    public void setRequestMethod(String method) throws IOException {
        connection.setRequestMethod(method);
    }

    public void connect() throws IOException {
        connection.connect();
    }

    public OutputStream openOutputStream() throws IOException {
        return connection.getOutputStream();
    }

    /** Throws an IOException when the server answers an HTTP error (e.g. 500). */
    public InputStream openInputStream() throws IOException {
        return connection.getInputStream();
    }

    /** The body of an HTTP error answer, or null. */
    public InputStream getErrorStream() {
        return connection.getErrorStream();
    }

    public void disconnect() {
        connection.disconnect();
    }
}
