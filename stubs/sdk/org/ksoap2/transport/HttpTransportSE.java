// Stand-in for ksoap2's HttpTransportSE: a small working SOAP 1.1 client. It POSTs the envelope's
// SoapObject as <n0:METHOD xmlns:n0="NS"><key>value</key>...</n0:METHOD> over HttpURLConnection and
// parses the reply with the JDK DOM parser into envelope.bodyIn; a Fault is thrown as SoapFault.
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

public class HttpTransportSE {
    private static final int DEFAULT_TIMEOUT_MS = 20000;

    private final String url;
    private final int timeout;

    public HttpTransportSE(String url) {
        this(url, DEFAULT_TIMEOUT_MS);
    }

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public String getUrl() {
        return url;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws Exception {
        if (!(envelope.bodyOut instanceof SoapObject)) {
            throw new IllegalArgumentException("envelope.bodyOut must be a SoapObject");
        }
        byte[] request = buildRequest((SoapObject) envelope.bodyOut).getBytes(StandardCharsets.UTF_8);

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // A null action is sent here as an empty header, where ksoap2 sends a pair of double
            // quotes.
            conn.setRequestProperty("SOAPAction", soapAction == null ? "" : soapAction);
            conn.setFixedLengthStreamingMode(request.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(request);
            } finally {
                out.close();
            }

            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            byte[] reply = in == null ? new byte[0] : readAll(in);

            Element body;
            try {
                body = parseBody(reply);
            } catch (Exception e) {
                if (status >= 400) throw new IOException("HTTP " + status + " " + conn.getResponseMessage());
                throw new IOException("Unparsable SOAP response: " + e.getMessage(), e);
            }
            Element response = firstChildElement(body);
            if (response != null && "Fault".equals(response.getLocalName())) {
                SoapFault fault = new SoapFault(childText(response, "faultcode"), childText(response, "faultstring"));
                envelope.bodyIn = fault;
                // Here the Fault is thrown out of call(), unlike ksoap2, which only stores it in
                // bodyIn and leaves getResponse() to throw it.
                throw fault;
            }
            if (status >= 400) throw new IOException("HTTP " + status + " " + conn.getResponseMessage());
            envelope.bodyIn = toSoapObject(response);
        } finally {
            conn.disconnect();
        }
    }

    private static String buildRequest(SoapObject request) {
        StringBuilder sb = new StringBuilder();
        sb.append("<soapenv:Envelope xmlns:soapenv=\"").append(SoapEnvelope.ENV).append("\"><soapenv:Body>");
        sb.append("<n0:").append(request.getName()).append(" xmlns:n0=\"")
                .append(escape(request.getNamespace())).append("\">");
        for (int i = 0; i < request.getPropertyCount(); i++) {
            String key = request.getPropertyName(i);
            Object value = request.getProperty(i);
            sb.append('<').append(key).append('>');
            if (value != null) sb.append(escape(value.toString()));
            sb.append("</").append(key).append('>');
        }
        sb.append("</n0:").append(request.getName()).append('>');
        sb.append("</soapenv:Body></soapenv:Envelope>");
        return sb.toString();
    }

    static String escape(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static Element parseBody(byte[] reply) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Exception ignored) {
            // Not every parser knows this feature.
        }
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(reply));
        Element envelope = doc.getDocumentElement();
        if (envelope == null || !"Envelope".equals(envelope.getLocalName())) {
            throw new IOException("no SOAP Envelope");
        }
        for (Node n = envelope.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "Body".equals(n.getLocalName())) return (Element) n;
        }
        throw new IOException("no SOAP Body");
    }

    private static SoapObject toSoapObject(Element response) {
        if (response == null) return null;
        SoapObject result = new SoapObject(response.getNamespaceURI(), response.getLocalName());
        for (Node n = response.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                String name = n.getLocalName();
                result.addProperty(name, new SoapPrimitive(n.getNamespaceURI(), name, n.getTextContent()));
            }
        }
        return result;
    }

    private static Element firstChildElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return (Element) n;
        }
        return null;
    }

    private static String childText(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) return n.getTextContent();
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int r; (r = in.read(chunk)) != -1; ) buf.write(chunk, 0, r);
            return buf.toByteArray();
        } finally {
            in.close();
        }
    }
}
