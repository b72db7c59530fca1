package com.sylaro.servercomm;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.sylaro.servercomm.serverobjects.ServerInterface;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Base SOAP client that sends requests asynchronously and delivers the result to a Handler.
 */
public abstract class KSoap implements ServerInterface {
    /**
     * The constant DEBUG_SOAP.
     */
    protected static boolean DEBUG_SOAP = true;
    private static String TAG = "AndroidUtils";
    final String LOGIN = "login";
    final String IS_RESPONSE_OK = "is_response_ok";
    final String ERROR_RESPONSE_CODE = "error_response_code";
    final String ERROR_RESPONSE_WHY = "error_response_why";
    final String VERSION = "version";
    final String user = "demo";
    final String pass = "demo";

    /**
     * The constant PASSWORD.
     */
    final String USERNAME = "username";
    final String PASSWORD = "password";


    /**
     * Gets control code.
     *
     * @return the control code
     */
    public abstract String getControlCode();

    /**
     * Gets namespace.
     *
     * @return the namespace
     */
    public abstract String getNamespace();

    /**
     * Gets server url.
     *
     * @return the server url
     */
    public abstract String getServerUrl();

    /**
     * Getter for property 'extraParams'.
     *
     * @return Value for property 'extraParams'.
     */
    public LinkedList<PropertyInfo> getExtraParams() {
        // No extra params by default; subclasses return a list to have it appended to every
        // request.
        return null;
    }

    /**
     * Gets version.
     *
     * @param handler the handler
     */
    public void getVersion(Handler handler) {
        // Sends the fixed credential fields, not values supplied by a caller.
        sendSoapRequest(VERSION, handler, createPropertyInfo(USERNAME, user), createPropertyInfo(PASSWORD, pass));
    }

    /**
     * Check login post.
     *
     * @param user   the user
     * @param pass   the pass
     * @param handle the handle
     */
    public void checkLogin(String user, String pass, Handler handle) {
        // The parameters shadow the fixed user and pass fields, so the caller's values are sent.
        sendSoapRequest(LOGIN, handle, Pair.create(USERNAME, user), Pair.create(PASSWORD, pass));
    }


    /**
     * Send soap request void.
     *
     * @param methodName the method name
     * @param handler    the handler
     */
    protected void sendSoapRequestVoid(String methodName, Handler handler) {
        sendSoapRequest(methodName, handler, new LinkedList<PropertyInfo>());
    }

    /**
     * Send soap request.
     *
     * @param methodName the method name
     * @param handler    the handler
     * @param params     the params
     */
    protected void sendSoapRequest(String methodName, Handler handler,
                                   PropertyInfo... params) {
        LinkedList<PropertyInfo> processedParams = new LinkedList<PropertyInfo>();
        // Parameters are sent in the order given.
        for (PropertyInfo param : params) {
            processedParams.add(param);
        }
        sendSoapRequest(methodName, handler, processedParams);
    }

    /**
     * Send soap request.
     *
     * @param methodName the method name
     * @param handler    the handler
     * @param params     pairs of values, being the first name of the property to send,
     *                   and the second string value if the params.
     */
    protected void sendSoapRequest(String methodName, Handler handler,
                                   Pair<String, String>... params) {
        LinkedList<Pair<String, String>> processedParams = new LinkedList<Pair<String, String>>();
        for (Pair<String, String> pair : params) {
            processedParams.add(pair);
        }
        sendSoapRequestPairsList(methodName, handler, processedParams);
    }


    /**
     * Send soap request pairs list.
     *
     * @param methodName the method name
     * @param handler    the handler
     * @param pairs      the pairs
     */
    protected void sendSoapRequestPairsList(String methodName, Handler
            handler, LinkedList<Pair<String, String>> pairs) {
        LinkedList<PropertyInfo> params = new LinkedList<PropertyInfo>();
        if (pairs != null && pairs.size() > 0) {
            for (ListIterator<Pair<String, String>> iter = pairs.listIterator();
                 iter.hasNext(); ) {
                Pair<String, String> param = iter.next();
                params.add(KSoap.createPropertyInfo(param.first, param.second));
            }
        }
        sendSoapRequest(methodName, handler, params);
    }

    /**
     * Send soap request.
     *
     * @param methodName the method name
     * @param handler    the handler
     * @param params     the params
     */
    protected void sendSoapRequest(String methodName, Handler handler,
                                   LinkedList<PropertyInfo> params) {
        SoapObject request;
        request = new SoapObject(getNamespace(), methodName);
        // A null or empty list produces a request element with no children.
        if (params != null && params.size() > 0) {
            for (ListIterator<PropertyInfo> iter = params.listIterator();
                 iter.hasNext(); ) request.addProperty(iter.next());
        }
        sendAsynchronousSoapRequest(request, handler);
    }

    /**
     * Sends a soap request to the methodName, embedding the given SoapObject within it.
     *
     * @param methodName the method name
     * @param handler    the handler
     * @param embeddedInSoapObject the embeddedInSoapObject
     */
    protected void sendSoapRequest(String methodName, Handler handler,
                                   SoapObject embeddedInSoapObject) {
        SoapObject request;
        request = new SoapObject(getNamespace(), methodName);
        // The given object is nested as the single child of the method element.
        request.addSoapObject(embeddedInSoapObject);
        sendAsynchronousSoapRequest(request, handler);
    }

    /**
     * Send asynchronous soap request.
     *
     * @param request the request
     * @param handler the handler
     */
    protected void sendAsynchronousSoapRequest(final SoapObject request,
                                               final Handler handler) {
        Log.d(getTAG(), "send asyn");
        // Extra params go after the method's own params on every request. A SoapObject value is
        // nested as a child object; anything else is added as a property.
        if (getExtraParams() != null && getExtraParams().size() > 0)
            for (ListIterator<PropertyInfo> iter = getExtraParams().listIterator(); iter.hasNext(); ) {
                PropertyInfo pI = iter.next();
                if (pI.getValue() instanceof SoapObject) request.addSoapObject((SoapObject) pI.getValue());
                else request.addProperty(pI);
            }
        // The network call runs on a worker thread. The handler gets one Message whose Bundle
        // holds the result under "receivedString", whether it is a success or an error text.
        new AsyncTask<String, Object, Object>() {
            @Override
            protected Object doInBackground(String... params) {
                String r = sendSoapRequest();
                handlerSoapRequest(r);
                return null;
            }

            public boolean isNumeric(String str) {
                // Matches an optional minus, digits and an optional fraction: "-1.5" matches, ".5"
                // and "1e3" do not.
                return str.matches("-?\\d+(\\.\\d+)?");
            }

            private void handlerSoapRequest(String r) {
                Bundle BundledString = new Bundle();
                // The bare "Error" left when every attempt ends in a ClassCastException is
                // replaced by a fixed message before delivery, so it never reaches the handler as is.
                if ("Error".equals(r)) r = "Error indeterminado";
                final Message msg = new Message();
                // The Bundle is attached before it is filled; it is the same object, so the string
                // put afterwards is still delivered.
                msg.setData(BundledString);
                BundledString.putString(MyHandler.MessageIds.receivedString.toString(), r);
                handler.sendMessage(msg);

            }

            private String sendSoapRequest() {
                String result = "Error";
                SoapSerializationEnvelope envelope;
                envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // These flags shape the outgoing XML: .NET-style encoding, no type attributes on
                // implicit types, and no id/root adornments.
                envelope.dotNet = true;
                envelope.implicitTypes = true;
                envelope.setAddAdornments(false);
                // Subclass mappings must be in the envelope before ht.call serializes the request
                // and parses the reply.
                addExtraMapping(envelope);
                envelope.setOutputSoapObject(request);
                // This avoids a doubled or missing slash: namespace "a/" and namespace "a" both
                // give the action "a/login".
                String SEPARATOR = getNamespace().endsWith("/") ? "" : "/";

                String SOAP_ACTION = getNamespace() + SEPARATOR + request.getName();

                // Up to three attempts; I/O and cast errors retry, other outcomes return at once
                for (int i = 0; i < 3; i++) {
                    // The URL is read again on every attempt rather than once before the loop.
                    String url = getServerUrl();
                    Log.d(getTAG(), i + " Conectando a " + url);
                    long tiempoini = System.currentTimeMillis();
                    try {
                        // Each attempt has a 10000 ms timeout, so three failed attempts can take
                        // about 30 seconds before the handler hears back.
                        HttpTransportSE ht = new HttpTransportSE(url, 10000);
                        // ksoap2 only fills requestDump and responseDump when debug is set, and
                        // the size logs and the raw-response path below read them.
                        ht.debug = true;
                        if (DEBUG_SOAP) Log.d(getTAG(), "IP: " + getLocalIpAddress());
                        if (DEBUG_SOAP) Log.d(getTAG(), "Conectando a puerto: " + ht.getPort());
                        if (DEBUG_SOAP) Log.d(getTAG(), "Conectando a host: " + ht.getHost());
                        if (DEBUG_SOAP) Log.d(getTAG(), "Conectando a path: " + ht.getPath());

                        Log.d(getTAG(), "Conectado. SOAP action: " + SOAP_ACTION);
                        if (DEBUG_SOAP)
                            Log.d(getTAG(), "pre Envelope header out: " + Arrays.toString(envelope.headerOut));
                        ht.call(SOAP_ACTION, envelope);

                        if (DEBUG_SOAP)
                            Log.d(getTAG(), "Response: " + ht.responseDump);

                        Log.d(getTAG(), "Request: " + SOAP_ACTION + " request soapsize: " + ht.requestDump.getBytes().length);
                        Log.d(getTAG(), "Response: " + SOAP_ACTION + " response soapsize: " + ht.responseDump.getBytes().length);

                        // A server fault is returned at once and is not retried.
                        if (envelope.bodyIn instanceof SoapFault) {
                            SoapFault bodyIn = (SoapFault) envelope.bodyIn;
                            Log.e(getTAG(), i + "Error de servidor: " + bodyIn.faultcode + " - " + bodyIn.faultstring);
                            return "Error " + bodyIn.getMessage();
                        }
                        // With responseAsSoap the body is cast to SoapObject; a failed cast is
                        // caught below and retried without changing result.
                        result = getResponseAsSoap() ?
                                ((SoapObject) envelope.bodyIn).getPropertyAsString(0)
                                : ht.responseDump;

                        return result;
                    } catch (IOException e) {
                        Log.e(getTAG(), i + " ioe Error " + e.getMessage());
                        // Only I/O errors record their message, so after three I/O failures the
                        // last message is returned.
                        result = "Error " + e.getMessage();
                    } catch (ClassCastException e) {
                        Log.e(getTAG(), i + " classcast Error al convertir a SoapObject: " + e.getMessage());
                    } catch (Exception e) {
                        Log.e(getTAG(), i + " Error intederminado " + e.getMessage());
                        e.printStackTrace();
                        return "Error de comunicación con el servidor " + e.getMessage();
                    } finally {
                        // The elapsed time is logged for every attempt, whether it succeeded,
                        // failed or returned early.
                        Log.i(TAG, "KSoap send and receive request " + SOAP_ACTION + " tiempo: "
                                + (System.currentTimeMillis() - tiempoini));
                    }
                }
                return result;
            }
        }.execute();
    }

    /**
     * The ipAddress calculated.
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // The first non-loopback address of the first interface that has one is
                    // returned, which may be IPv6.
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("getIP error", ex.toString());
        }
        // Returned when no such address exists or the interfaces cannot be listed.
        return "";
    }

    /**
     * Getter for property 'responseAsSoap'.
     * When true, the response is read as a SoapObject and its first property is returned as a String.
     * When false, the raw response dump is returned as a String.
     *
     * @return Value for property 'responseAsSoap'.
     */
    protected boolean getResponseAsSoap() {
        // Subclasses return false to get the raw response XML instead of the first property.
        return true;
    }

    /**
     * Parsea soap object from string array list.
     *
     * @param inputCortado the input cortado
     * @return the array list
     */
    public static ArrayList<String> parseaSoapObjectFromString(String inputCortado) {
        // The input must contain a closing brace or substring throws. The cut also drops the
        // character just before the last "}", e.g. "X{a=1; b=2; }" becomes "a=1; b=2;", and the
        // next step strips the trailing ";" to give "a=1; b=2". An empty object, "X{}", has no values.
        if (inputCortado.indexOf("{") + 1 == inputCortado.lastIndexOf("}"))
            return new ArrayList<String>();
        String enlace = inputCortado.substring(inputCortado.indexOf("{") + 1, inputCortado.lastIndexOf("}") - 1);
        if (enlace.length() == enlace.lastIndexOf(";") + 1)
            enlace = enlace.substring(0, enlace.length() - 1);
        System.out.println("Received cortado: " + enlace);
        StringTokenizer st = new StringTokenizer(enlace, ";");
        ArrayList<String> reglas = new ArrayList<String>(st.countTokens());
        while (st.hasMoreElements()) {
            String token = st.nextToken();
            token = token.substring(token.indexOf("=") + 1);
            reglas.add(token);
        }

        // The limit -1 keeps empty entries, unlike the StringTokenizer above: "a=1;;b=2" yields
        // "1", "", "2" here but only two tokens there. Only this list is returned; the tokenizer
        // list is just logged.
        ArrayList<String> reglas2 = new ArrayList<String>(Arrays.asList(enlace.split(";", -1)));
        for (int i = 0; i < reglas2.size(); i++) {
            String token = reglas2.get(i);
            // An entry with no "=" is kept whole, since indexOf gives -1 and the cut starts at 0.
            token = token.substring(token.indexOf("=") + 1);
            reglas2.set(i, token);
        }
        //TODO: Incluir esto con una mejor solución
        Log.i(getTAG(), "tamaño Tokenizer " + reglas.size() + " - " + reglas.toString());
        Log.i(getTAG(), "tamaño split " + reglas2.size() + " - " + reglas2.toString());

        return reglas2;
    }

    /**
     * Register additional mappings in the SoapSerializationEnvelope.
     * <p/>
     * Override this method when creating your own serialization object,
     * in order to embed it within another serialization object.
     *
     * @param envelope the envelope
     */
    protected void addExtraMapping(SoapSerializationEnvelope
                                           envelope) {
    }

    @SuppressWarnings("rawtypes")
    public static class MySoapVector<T> extends Vector<T>
            implements KvmSerializable {
        private static final long serialVersionUID = 8526086295944075821L;

        private String name;
        private Class<?> type;

        public MySoapVector(String name, Class<T> type, T[] p) {
            this.name = name;
            this.type = type;
            addAll(Arrays.asList(p));
        }


        @Override
        public T getProperty(int index) {
            return get(index);
        }

        @Override
        public int getPropertyCount() {
            return size();
        }

        @Override
        public void getPropertyInfo(int index, Hashtable properties,
                                    PropertyInfo info) {
            // Every element reports the same name and type, whatever the index.
            info.name = name;
            info.type = type;
        }

        @Override
        public void setProperty(int index, Object value) {
            // The index is ignored; each deserialized value is appended in arrival order.
            add((T) value);
        }

        class MarshalFloat implements Marshal {
            @Override
            public void register(SoapSerializationEnvelope cm) {
                // Maps xsd:float to Float. Reading parses the element text and writing uses
                // toString.
                cm.addMapping(cm.xsd, "float", Float.class, this);
            }

            @Override
            public Object readInstance(XmlPullParser parser, String namespace,
                                       String name, PropertyInfo expected) throws IOException,
                    XmlPullParserException {
                return Float.parseFloat(parser.nextText());
            }

            @Override
            public void writeInstance(XmlSerializer writer, Object obj)
                    throws IOException {
                writer.text(obj.toString());
            }

        }

        @Override
        public String getInnerText() {
            return null;
        }

        @Override
        public void setInnerText(String s) {
        }

    }

    /**
     * Getter for property 'TAG'.
     *
     * @return Value for property 'TAG'.
     */
    public static String getTAG() {
        return TAG;
    }

    /**
     * Setter for property 'TAG'.
     *
     * @param TAG Value to set for property 'TAG'.
     */
    public static void setTAG(String TAG) {
        // The tag is static, so changing it affects every instance's logging.
        KSoap.TAG = TAG;
    }


    /**
     * Create property info property info.
     *
     * @param name  the name
     * @param type  the type
     * @param value the value
     * @return the property info
     */
    public static PropertyInfo createPropertyInfo(String name,
                                                  Class<?> type, Object value) {
        PropertyInfo pI = new PropertyInfo();

        pI.setName(name);
        pI.setValue(value);
        pI.setType(type);
        return pI;
    }

    /**
     * Create property info property info.
     *
     * @param name      the name
     * @param type      the type
     * @param value     the value
     * @param namespace the namespace
     * @return the property info
     */
    public static PropertyInfo createPropertyInfo(String name,
                                                  Class<?> type, Object value, String namespace) {
        // The namespace is applied on top of the name, type and value set by the base overload.
        PropertyInfo pI = createPropertyInfo(name, type, value);
        pI.setNamespace(namespace);
        return pI;
    }

    /**
     * Create property info property info.
     *
     * @param name  the name
     * @param value the value
     * @return the property info
     */
    public static PropertyInfo createPropertyInfo(String name, String value) {
        return createPropertyInfo(name, PropertyInfo.STRING_CLASS, value);
    }

    /**
     * Create property info property info.
     *
     * @param name  the name
     * @param value the value
     * @return the property info
     */
    public static PropertyInfo createPropertyInfo(String name, int value) {
        return createPropertyInfo(name, PropertyInfo.INTEGER_CLASS, value);
    }

    /**
     * Create property info property info.
     *
     * @param name  the name
     * @param value the value
     * @return the property info
     */
    public static PropertyInfo createPropertyInfo(String name, double value) {
        // The pattern gives at least two and at most eight decimals and no grouping, e.g. 3.0
        // gives "3.00" and 0.123456789 gives "0.12345679". The decimal separator follows the
        // default locale.
        DecimalFormat df = new DecimalFormat("#0.00######");


        return createPropertyInfo(name, PropertyInfo.STRING_CLASS, df.format(value));
    }

    /**
     * Create property info property info.
     *
     * @param name  the name
     * @param value the value
     * @return the property info
     */
    public static PropertyInfo createPropertyInfo(String name, float value) {
        DecimalFormat df = new DecimalFormat("#0.00######");
        // A locale decimal comma is turned into a dot; the pattern has no grouping, so no other
        // comma can appear.
        return createPropertyInfo(name, PropertyInfo.STRING_CLASS, df.format(value).replace(",", "."));
    }

    /**
     * Create property info property info.
     *
     * @param name   the name
     * @param object the object
     * @return the property info
     */
    public static PropertyInfo createPropertyInfo(String name, KvmSerializable object) {
        // Passed as an object so the envelope serializes it through its KvmSerializable
        // properties.
        return createPropertyInfo(name, PropertyInfo.OBJECT_CLASS, object);
    }

    /**
     * Create property info property info.
     *
     * @param name   the name
     * @param value the value
     * @return the property info
     */
    public static PropertyInfo createPropertyInfo(String name, boolean value) {
        return createPropertyInfo(name, PropertyInfo.BOOLEAN_CLASS, value);
    }
}
