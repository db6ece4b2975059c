package cloudstub;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** SOAP 1.1 envelopes (request parsing, response and fault writing) and multipart/form-data parsing. */
final class HttpCodec {
	static final String NS = "http://www.service.example";

	private HttpCodec() {
	}

	/** The Body's first element: its local name is the method, its child elements the parameters (text). */
	static Map<String, String> parseSoap(byte[] body) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element env = f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
		Element b = firstChild(env, "Body");
		Element m = b == null ? null : firstChild(b, null);
		if (m == null) throw new IllegalArgumentException("no SOAP Body element");
		Map<String, String> p = new LinkedHashMap<>();
		p.put("#method", local(m));
		for (Node n = m.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element) p.put(local(n), n.getTextContent());
		return p;
	}

	static String soapResponse(String method, String text) {
		return envelope("<ns:" + method + "Response xmlns:ns=\"" + NS + "\"><return>" + escape(text) + "</return></ns:"
				+ method + "Response>");
	}

	static String soapFault(String code, String msg) {
		return envelope("<soap:Fault><faultcode>soap:" + code + "</faultcode><faultstring>" + escape(msg)
				+ "</faultstring></soap:Fault>");
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Element firstChild(Element e, String localName) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (localName == null || localName.equals(local(n)))) return (Element) n;
		return null;
	}

	private static String local(Node n) {
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}

	/** One part of a multipart body. */
	static final class Part {
		final String name, fileName, contentType;
		final byte[] data;

		Part(String name, String fileName, String contentType, byte[] data) {
			this.name = name;
			this.fileName = fileName;
			this.contentType = contentType;
			this.data = data;
		}
	}

	static String boundary(String contentType) {
		Matcher m = Pattern.compile("boundary=(\"([^\"]*)\"|[^;\\s]+)", Pattern.CASE_INSENSITIVE)
				.matcher(contentType == null ? "" : contentType);
		if (!m.find()) return null;
		return m.group(2) != null ? m.group(2) : m.group(1);
	}

	/** Splits a body at the "--boundary" lines; each part's headers end at the first empty line. */
	static List<Part> parseMultipart(byte[] body, String boundary) {
		byte[] all = new byte[body.length + 2];
		all[0] = '\r';
		all[1] = '\n';
		System.arraycopy(body, 0, all, 2, body.length);
		byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		List<Part> parts = new ArrayList<>();
		int pos = indexOf(all, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < all.length && all[start] == '-' && all[start + 1] == '-') break; // closing delimiter
			int next = indexOf(all, delim, start);
			if (next < 0) break;
			int lineEnd = indexOf(all, "\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int headEnd = lineEnd < 0 ? -1 : indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), lineEnd);
			if (lineEnd >= 0 && headEnd >= 0 && headEnd < next) {
				String head = new String(all, lineEnd + 2, Math.max(0, headEnd - lineEnd - 2), StandardCharsets.UTF_8);
				byte[] data = new byte[next - headEnd - 4];
				System.arraycopy(all, headEnd + 4, data, 0, data.length);
				parts.add(new Part(header(head, "name"), header(head, "filename"), contentType(head), data));
			}
			pos = next;
		}
		return parts;
	}

	private static String header(String head, String param) {
		Matcher m = Pattern.compile("(?i)[;\\s]" + param + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static String contentType(String head) {
		Matcher m = Pattern.compile("(?im)^content-type:\\s*(.+)$").matcher(head);
		return m.find() ? m.group(1).trim() : null;
	}

	private static int indexOf(byte[] a, byte[] s, int from) {
		outer: for (int i = Math.max(0, from); i <= a.length - s.length; i++) {
			for (int j = 0; j < s.length; j++)
				if (a[i + j] != s[j]) continue outer;
			return i;
		}
		return -1;
	}
}
