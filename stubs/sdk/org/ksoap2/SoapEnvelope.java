// Stand-in for ksoap2's SoapEnvelope: holds the outgoing body (bodyOut) and the parsed reply
// (bodyIn) of one SOAP call; only SOAP 1.1 is spoken (see transport.HttpTransportSE).
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER10 = 100;
    public static final int VER11 = 110;
    public static final int VER12 = 120;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public final int version;
    public Object bodyOut;
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
