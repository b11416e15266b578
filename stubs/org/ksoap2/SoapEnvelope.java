// Stand-in for ksoap2-android (not served by any registry): the members the SMA login calls use.
// A SOAP 1.1 envelope: the Body element's first child is the request or the reply.
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    /** The parsed body: a SoapObject, or a SoapFault when the server answered with a fault. */
    public Object bodyIn;
    /** The object written as the request body. */
    public Object bodyOut;
    public final int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
