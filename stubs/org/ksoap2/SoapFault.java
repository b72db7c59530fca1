/*
 * Stand-in for ksoap2-android's org.ksoap2.SoapFault (not served by any registry here): a SOAP 1.1
 * Fault answer, put in envelope.bodyIn. Its message is the faultstring.
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

    private static final long serialVersionUID = 1L;

    public String faultcode;
    public String faultstring;

    @Override
    public String getMessage() {
        return faultstring;
    }
}
