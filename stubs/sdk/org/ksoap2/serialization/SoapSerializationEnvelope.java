// Stand-in for ksoap2's SoapSerializationEnvelope: bodyOut is a SoapObject request; after a call,
// getResponse() gives the first child of the response element (a SoapPrimitive).
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;

public class SoapSerializationEnvelope extends SoapEnvelope {

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) throw (SoapFault) bodyIn;
        if (bodyIn instanceof SoapObject) {
            SoapObject response = (SoapObject) bodyIn;
            // Returns only the first of several children, where ksoap2 returns a Vector.
            return response.getPropertyCount() == 0 ? null : response.getProperty(0);
        }
        return null;
    }
}
