/*
 * Tests KSoap against a local HttpServer: servidor() answers every request with a SOAP envelope of
 * a given status and body, and records the SOAPAction header and the request body. recibido()
 * calls getVersion with a main-looper handler and idles the looper until that handler stores its
 * "receivedString" value. The tests cover a normal result, a short one, the parsing of object
 * strings, and a SOAP fault passed on as "Error " plus its fault string. tearDown stops the server
 * only when a test created one.
 */
package com.sylaro.servercomm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KSoapTest {

    private static final String NS = "http://tempuri.org/";
    private HttpServer server;
    private String soapAction;
    private String peticion;

    /** Serves one SOAP answer with that HTTP status and returns the KSoap client pointing at it. */
    private KSoap servidor(final int status, final String body) throws Exception {
        // Port 0 lets the system choose a free port, read back through getAddress to build the
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            soapAction = exchange.getRequestHeaders().getFirst("SOAPAction");
            peticion = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] respuesta = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                    + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(status, respuesta.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(respuesta);
            }
        });
        server.start();
        final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/servicio.asmx";
        // The client gets an empty control code, the namespace and a URL ending in /servicio.asmx;
        // the context at "/" answers that path too.
        return new KSoap() {
            public String getControlCode() { return ""; }
            public String getNamespace() { return NS; }
            public String getServerUrl() { return url; }
        };
    }

    /** Runs getVersion and waits for the text the handler gets. */
    private String recibido(KSoap kSoap) throws Exception {
        final String[] recibido = new String[1];
        // The handler runs on the main looper, so it only receives the message when the test idles
        // that looper, as the loop below does.
        kSoap.getVersion(new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                recibido[0] = msg.getData().getString("receivedString");
            }
        });
        // Up to 200 rounds of 50 ms, about ten seconds; if nothing arrived the result is null and
        // the assertions fail on it.
        for (int i = 0; i < 200 && recibido[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return recibido[0];
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    @Test
    public void resultado() throws Exception {
        String r = recibido(servidor(200, "<versionResponse xmlns=\"" + NS + "\">"
                + "<versionResult>{\"LASTVERSION\":3}</versionResult></versionResponse>"));
        assertEquals("{\"LASTVERSION\":3}", r);
        // The SOAPAction header must be the namespace followed by the method name.
        assertEquals(NS + "version", soapAction);
        // The pattern accepts any prefix on the version element and its namespace declaration, and
        // needs two elements whose text is "demo", in that order, after it.
        assertTrue(peticion, peticion.matches(
                "(?s).*<(\\w+:)?version xmlns(:\\w+)?=\"" + NS + "\">.*>demo</.*>demo</.*"));
    }

    @Test
    public void resultadoCorto() throws Exception {
        assertEquals("true", recibido(servidor(200, "<versionResponse xmlns=\"" + NS + "\">"
                + "<versionResult>true</versionResult></versionResponse>")));
    }

    @Test
    public void objetoVacio() {
        // Values come in order from the "name=value; " pairs, names dropped; an empty anyType{}
        // gives an empty list.
        assertEquals(Arrays.asList("1", "2"), KSoap.parseaSoapObjectFromString("anyType{a=1; b=2; }"));
        assertEquals(Arrays.asList(), KSoap.parseaSoapObjectFromString("anyType{}"));
    }

    @Test
    public void fallo() throws Exception {
        String r = recibido(servidor(500, "<soap:Fault><faultcode>soap:Server</faultcode>"
                + "<faultstring>Sin servicio</faultstring></soap:Fault>"));
        // A 500 reply with a fault reaches the handler as "Error " followed by the fault string.
        assertEquals("Error Sin servicio", r);
    }
}
