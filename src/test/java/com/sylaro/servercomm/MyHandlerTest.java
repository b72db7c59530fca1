/*
 * Calls handleMessage directly with a Message whose bundle holds "receivedString", and records as
 * text which callback the anonymous subclass gets. MyHandler takes the reply class and a key that
 * may name a nested object in the JSON; MyHandlerG takes only the class. A JSON reply leads to
 * doAction, an error code to onError, and null, empty, "Error ..." or non-JSON text to
 * onNullReply.
 */
package com.sylaro.servercomm;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Message;

import com.sylaro.servercomm.serverobjects.BasicServerReply;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Where MyHandler and MyHandlerG send each server answer: doAction, onError or onNullReply. */
@RunWith(RobolectricTestRunner.class)
public class MyHandlerTest {

    /**
     * Smallest reply types: N is the field read back after mapping the JSON, while the base
     * classes supply cod or error and errorDesc.
     */
    public static class Reply extends BasicServerReply {
        public int N;
    }

    public static class ReplyG extends BaseReply {
        public int N;
    }

    private static Message mensaje(String recibido) {
        Bundle b = new Bundle();
        b.putString("receivedString", recibido);
        Message msg = new Message();
        msg.setData(b);
        return msg;
    }

    /** The calls MyHandler makes for the answer, e.g. "doAction 3". */
    private static String myHandler(String nombre, String recibido) {
        final StringBuilder llamadas = new StringBuilder();
        new MyHandler<Reply>(Reply.class, nombre) {
            public void doAction(Reply reply) { llamadas.append("doAction " + reply.N); }
            public void onError(Reply reply) { llamadas.append("onError " + reply.cod); }
            public void onNullReply() { llamadas.append("onNullReply"); }
        }.handleMessage(mensaje(recibido));
        return llamadas.toString();
    }

    /** The calls MyHandlerG makes for the answer. */
    private static String myHandlerG(String recibido) {
        final StringBuilder llamadas = new StringBuilder();
        new MyHandlerG<ReplyG>(ReplyG.class) {
            public void doAction(ReplyG reply) { llamadas.append("doAction " + reply.N); }
            public void onError(ReplyG reply) { llamadas.append("onError " + reply.error + " " + reply.errorDesc); }
            public void onNullReply() { llamadas.append("onNullReply"); }
        }.handleMessage(mensaje(recibido));
        return llamadas.toString();
    }

    @Test
    public void respuestaJsonVaADoAction() {
        // For MyHandler a missing cod, "ok" and "OK" all count as success, and with key "R" the
        // reply is read from the nested object; for MyHandlerG a missing error or 0 is success.
        assertEquals("doAction 3", myHandler(null, "{\"N\":3}"));
        assertEquals("doAction 3", myHandler("", "{\"N\":3,\"cod\":\"ok\"}"));
        assertEquals("doAction 3", myHandler("R", "{\"R\":{\"N\":3,\"cod\":\"OK\"}}"));
        assertEquals("doAction 3", myHandlerG("{\"N\":3}"));
        assertEquals("doAction 3", myHandlerG("{\"N\":3,\"error\":0}"));
    }

    @Test
    public void codigoDeErrorVaAOnError() {
        // Any other cod, here "1000", goes to onError; MyHandlerG sends a nonzero error, -1
        // included, there, with errorDesc null when the reply lacks it.
        assertEquals("onError 1000", myHandler("", "{\"N\":3,\"cod\":\"1000\"}"));
        assertEquals("onError 5 Sin plazas", myHandlerG("{\"error\":5,\"errorDesc\":\"Sin plazas\"}"));
        assertEquals("onError -1 null", myHandlerG("{\"error\":-1}"));
    }

    @Test
    public void respuestaVaciaOErrorVaAOnNullReply() {
        for (String recibido : new String[] { null, "", "Error Sin servicio", "no es JSON" }) {
            // The input is the assertion message, so a failure names the case that broke.
            assertEquals(recibido, "onNullReply", myHandler("", recibido));
            assertEquals(recibido, "onNullReply", myHandlerG(recibido));
        }
        // With key "R" missing from the JSON, MyHandler gives onNullReply rather than mapping the
        // top-level object.
        assertEquals("onNullReply", myHandler("R", "{\"N\":3}"));
    }
}
