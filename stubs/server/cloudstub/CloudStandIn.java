/*
 * Stands in for the servers of the school-bus app (com.velderex.cloud.gps), which can't be had here:
 *  - the SOAP cloud service http://check.service.example:8090/handleSoap (syncDatas, syncUsers, updateExtInfo)
 *    and /gpsSoap (getRegularBus, getSyncRecords, adjustSite),
 *  - the photo upload http://check.service.example:8090/upload and the pupil/relation images under /files/,
 *  - the upgrade host http://d.gpsvendor.example (port 80, e.g. /bus/version.xml and /bus/app.apk),
 *  - the UDP GPS server gps-server.example:61005 (card records, GPS fixes, site arrivals, and the
 *    server's time/server/record requests to the terminal).
 * Answers are computed from a JSON data file (default stubs/data/sample.json) and from what the app sent;
 * files come from the "files" folder beside the data file. Point the host names at this machine with
 * -Djdk.net.hosts.file=stubs/hosts. Run: java -cp <classes>:<android-all.jar> cloudstub.CloudStandIn [data.json]
 */
package cloudstub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CloudStandIn {
	public static final int HTTP_PORT = 8090, UPGRADE_PORT = 80, UDP_PORT = 61005;
	private static final List<String> HANDLE_SOAP = Arrays.asList("syncDatas", "syncUsers", "updateExtInfo");
	private static final List<String> GPS_SOAP = Arrays.asList("getRegularBus", "getSyncRecords", "adjustSite");

	/** One photo received on /upload: its text fields (serialNo, userId, cardNo, idx, pictureTime) and file. */
	public static final class Upload {
		public final JSONObject fields;
		public final String fileName, contentType;
		public final byte[] data;

		Upload(JSONObject fields, String fileName, String contentType, byte[] data) {
			this.fields = fields;
			this.fileName = fileName;
			this.contentType = contentType;
			this.data = data;
		}

		@Override
		public String toString() {
			return fileName + " (" + data.length + " bytes) " + fields;
		}
	}

	private final File dataFile, filesDir;
	private final CloudData data;
	private final int httpPort, upgradePort, udpPort;
	private final Object lock = new Object();
	private final List<JSONObject> packets = new ArrayList<>(), soapCalls = new ArrayList<>();
	private final List<Upload> uploads = new ArrayList<>();
	private final Map<Integer, InetSocketAddress> addresses = new HashMap<>();
	private HttpServer http, upgrade;
	private DatagramSocket udp;
	private Thread udpThread;
	private ExecutorService pool;

	public CloudStandIn(File dataFile) throws IOException, JSONException {
		this(dataFile, HTTP_PORT, UPGRADE_PORT, UDP_PORT);
	}

	/** Other ports, e.g. upgradePort 0 to skip port 80. */
	public CloudStandIn(File dataFile, int httpPort, int upgradePort, int udpPort) throws IOException, JSONException {
		this.dataFile = dataFile;
		this.filesDir = new File(dataFile.getAbsoluteFile().getParentFile(), "files");
		this.data = new CloudData(dataFile);
		this.httpPort = httpPort;
		this.upgradePort = upgradePort;
		this.udpPort = udpPort;
	}

	// ---- lifecycle

	public synchronized void start() throws IOException {
		if (udp != null) throw new IllegalStateException("already started");
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "CloudStandIn-http");
			t.setDaemon(true);
			return t;
		});
		try {
			http = httpServer(httpPort, false);
			if (upgradePort > 0) upgrade = httpServer(upgradePort, true);
			DatagramSocket s = new DatagramSocket(null);
			s.setReuseAddress(true);
			udp = s;
			s.bind(new InetSocketAddress(udpPort));
			udpThread = new Thread(() -> receiveLoop(s), "CloudStandIn-udp");
			udpThread.setDaemon(true);
			udpThread.start();
		} catch (IOException | RuntimeException e) {
			stop();
			throw e;
		}
	}

	public synchronized void stop() {
		if (http != null) http.stop(0);
		if (upgrade != null) upgrade.stop(0);
		if (udp != null) udp.close();
		if (udpThread != null) {
			try {
				udpThread.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (pool != null) pool.shutdownNow();
		http = upgrade = null;
		udp = null;
		udpThread = null;
		pool = null;
	}

	private HttpServer httpServer(int port, boolean rootFiles) throws IOException {
		HttpServer s = HttpServer.create();
		s.bind(new InetSocketAddress(port), 50);
		s.createContext("/", ex -> handle(ex, rootFiles));
		s.setExecutor(pool);
		s.start();
		return s;
	}

	// ---- what tests can look at

	/** All decoded UDP packets, oldest first; each has a "type" (card, gps, site, time, server, unknown) and "from". */
	public List<JSONObject> getPackets() {
		synchronized (lock) {
			return new ArrayList<>(packets);
		}
	}

	public List<JSONObject> getPackets(String type) {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject p : getPackets())
			if (type.equals(p.optString("type"))) list.add(p);
		return list;
	}

	/** Waits until at least count packets of the type arrived (or the timeout passed) and returns those there are. */
	public List<JSONObject> awaitPackets(String type, int count, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (lock) {
			while (getPackets(type).size() < count && System.currentTimeMillis() < end)
				lock.wait(Math.max(1, end - System.currentTimeMillis()));
		}
		return getPackets(type);
	}

	/** Card records kept for a serial, by idx: {idx, cardNo, userId, checkTime, recordType, busId, siteId, serialNo, bodyTemp?, ...}. */
	public List<JSONObject> getCardRecords(int serial) {
		return data.cardRecords(serial);
	}

	public List<Upload> getUploads() {
		synchronized (lock) {
			return new ArrayList<>(uploads);
		}
	}

	/** The SOAP calls received: {service, method, params, result}. */
	public List<JSONObject> getSoapCalls() {
		synchronized (lock) {
			return new ArrayList<>(soapCalls);
		}
	}

	/** Device info sent by updateExtInfo (name -> value), or null. */
	public JSONObject getDeviceInfo(int serial) throws JSONException {
		return data.extInfo(serial);
	}

	/** A copy of the bus as held now (adjustSite moves its sites), or null. */
	public JSONObject getBus(int busId) throws JSONException {
		return data.busCopy(busId);
	}

	/** A copy of all current data. */
	public JSONObject getData() throws JSONException {
		return data.copy();
	}

	/** The address the serial's last UDP packet came from, or null. */
	public InetSocketAddress getAddress(int serial) {
		synchronized (lock) {
			return addresses.get(serial);
		}
	}

	public File getFilesDir() {
		return filesDir;
	}

	// ---- requests to the terminal (sent from the UDP port to the last address seen for the serial)

	public boolean requestTime(int serial) {
		return request("requestTime", UdpCodec.request(0x32, serial, null), serial);
	}

	public boolean requestServer(int serial) {
		return request("requestServer", UdpCodec.request(0x92, serial, null), serial);
	}

	public boolean requestRecord(int serial, int idx) {
		return request("requestRecord idx=" + idx, UdpCodec.request(0xB0, serial, idx), serial);
	}

	private boolean request(String what, byte[] b, int serial) {
		InetSocketAddress a = getAddress(serial);
		DatagramSocket s = udp;
		if (a == null || s == null) {
			System.out.println("udp send " + what + " serial=" + serial + ": no address known");
			return false;
		}
		try {
			s.send(new DatagramPacket(b, b.length, a));
			System.out.println("udp send " + what + " serial=" + serial + " to=" + a.getAddress().getHostAddress() + ":" + a.getPort());
			return true;
		} catch (IOException e) {
			System.out.println("udp send " + what + " serial=" + serial + " failed: " + e);
			return false;
		}
	}

	// ---- UDP

	private void receiveLoop(DatagramSocket s) {
		byte[] buf = new byte[1024];
		while (!s.isClosed()) {
			DatagramPacket dp = new DatagramPacket(buf, buf.length);
			try {
				s.receive(dp);
				JSONObject p = UdpCodec.decode(Arrays.copyOf(dp.getData(), dp.getLength()), dp.getLength());
				p.put("from", dp.getAddress().getHostAddress() + ":" + dp.getPort());
				if ("card".equals(p.getString("type"))) data.addCard(p);
				if ("site".equals(p.getString("type"))) data.describeSite(p);
				synchronized (lock) {
					packets.add(p);
					if (p.has("serial")) addresses.put(p.getInt("serial"), (InetSocketAddress) dp.getSocketAddress());
					lock.notifyAll();
				}
				System.out.println(describe(p));
			} catch (IOException e) {
				if (!s.isClosed()) System.out.println("udp receive failed: " + e);
			} catch (JSONException e) {
				System.out.println("udp decode failed: " + e);
			}
		}
	}

	private static String describe(JSONObject p) {
		StringBuilder sb = new StringBuilder("udp ").append(p.optString("type"));
		String[][] keys = { { "serial", "serial" }, { "idx", "idx" }, { "recordNo", "no" }, { "cardNo", "cardNo" },
				{ "userId", "userId" }, { "recordType", "type" }, { "checkTime", "time" }, { "time", "time" },
				{ "bodyTemp", "temp" }, { "gpsX", "x" }, { "gpsY", "y" }, { "speed", "speed" }, { "busId", "bus" },
				{ "routeSiteId", "routeSite" }, { "siteId", "site" }, { "siteName", "siteName" }, { "direction", "dir" },
				{ "ip", "ip" }, { "port", "port" }, { "hex", "hex" }, { "from", "from" } };
		for (String[] k : keys)
			if (p.has(k[0])) sb.append(' ').append(k[1]).append('=').append(p.opt(k[0]));
		return sb.toString();
	}

	// ---- HTTP

	private void handle(HttpExchange ex, boolean rootFiles) {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/handleSoap") || path.equals("/gpsSoap")) soap(ex, path.substring(1));
			else if (path.equals("/upload")) upload(ex);
			else if (path.startsWith("/files/")) file(ex, path.substring("/files/".length()));
			else if (rootFiles) file(ex, path.substring(1));
			else {
				System.out.println("http " + ex.getRequestMethod() + " " + ex.getRequestURI() + " 404");
				send(ex, 404, "text/plain", "not found");
			}
		} catch (Exception e) {
			System.out.println("http " + ex.getRequestURI() + " failed: " + e);
			try {
				send(ex, 500, "text/plain", String.valueOf(e));
			} catch (IOException ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private void soap(HttpExchange ex, String service) throws IOException, JSONException {
		if (!"POST".equals(ex.getRequestMethod())) {
			send(ex, 405, "text/xml; charset=utf-8", HttpCodec.soapFault("Client", "POST a SOAP envelope"));
			return;
		}
		Map<String, String> p;
		try {
			p = HttpCodec.parseSoap(ex.getRequestBody().readAllBytes());
		} catch (Exception e) {
			System.out.println("soap " + service + " bad request: " + e);
			send(ex, 500, "text/xml; charset=utf-8", HttpCodec.soapFault("Client", "bad SOAP request: " + e.getMessage()));
			return;
		}
		String method = p.remove("#method");
		if (!(service.equals("gpsSoap") ? GPS_SOAP : HANDLE_SOAP).contains(method)) {
			System.out.println("soap " + service + " " + method + " " + p + " -> fault: unknown method");
			send(ex, 500, "text/xml; charset=utf-8", HttpCodec.soapFault("Client", "Unknown method " + method + " on " + service));
			return;
		}
		JSONObject r = data.call(method, p);
		synchronized (lock) {
			soapCalls.add(new JSONObject().put("service", service).put("method", method).put("params", new JSONObject(p)).put("result", r));
		}
		System.out.println("soap " + method + " " + p + " -> " + r.optString("result")
				+ (r.has("msg") ? ": " + r.optString("msg") : "") + (r.has("users") ? " users=" + r.optJSONArray("users").length() : "")
				+ (r.has("data") ? " records=" + r.optJSONArray("data").length() : ""));
		send(ex, 200, "text/xml; charset=utf-8", HttpCodec.soapResponse(method, r.toString()));
	}

	private void upload(HttpExchange ex) throws IOException, JSONException {
		if (!"POST".equals(ex.getRequestMethod())) {
			send(ex, 405, "application/json", CloudData.fail("POST multipart/form-data").toString());
			return;
		}
		String boundary = HttpCodec.boundary(ex.getRequestHeaders().getFirst("Content-Type"));
		byte[] body = ex.getRequestBody().readAllBytes();
		JSONObject fields = new JSONObject();
		HttpCodec.Part file = null;
		if (boundary != null) {
			for (HttpCodec.Part part : HttpCodec.parseMultipart(body, boundary)) {
				if (part.fileName == null) fields.put(String.valueOf(part.name), new String(part.data, StandardCharsets.UTF_8));
				else if (file == null || "file".equals(part.name)) file = part;
			}
		}
		JSONObject r;
		if (boundary == null) r = CloudData.fail("not multipart/form-data");
		else if (file == null) r = CloudData.fail("no file part");
		else if (!data.bound(fields.optString("serialNo"))) r = CloudData.fail("serialNo " + fields.optString("serialNo") + " is not bound to any domain");
		else {
			synchronized (lock) {
				uploads.add(new Upload(fields, file.fileName, file.contentType, file.data));
			}
			r = new JSONObject().put("result", "success");
		}
		System.out.println("http upload " + fields + (file != null ? " file=" + file.fileName + " (" + file.data.length + " bytes)" : "")
				+ " -> " + r.optString("result") + (r.has("msg") ? ": " + r.optString("msg") : ""));
		send(ex, 200, "application/json; charset=utf-8", r.toString());
	}

	private void file(HttpExchange ex, String rel) throws IOException {
		String m = ex.getRequestMethod();
		if (!"GET".equals(m) && !"HEAD".equals(m)) {
			send(ex, 405, "text/plain", "GET only");
			return;
		}
		File base = filesDir.getCanonicalFile(), f = new File(base, rel).getCanonicalFile();
		if (!f.getPath().startsWith(base.getPath() + File.separator) || !f.isFile()) {
			System.out.println("http " + m + " " + ex.getRequestURI() + " 404");
			send(ex, 404, "text/plain", "not found: " + ex.getRequestURI().getPath());
			return;
		}
		byte[] bytes = Files.readAllBytes(f.toPath());
		String n = f.getName().toLowerCase();
		String type = n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
				: n.endsWith(".xml") ? "text/xml; charset=utf-8" : n.endsWith(".apk") ? "application/vnd.android.package-archive"
				: "application/octet-stream";
		System.out.println("http " + m + " " + ex.getRequestURI() + " 200 (" + bytes.length + " bytes)");
		ex.getResponseHeaders().set("Content-Type", type);
		if ("HEAD".equals(m)) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
			ex.sendResponseHeaders(200, -1);
		} else {
			ex.sendResponseHeaders(200, bytes.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(bytes);
			}
		}
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0) try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	// ---- standalone

	/** args[0] = data file (default stubs/data/sample.json). Stdin commands: time SERIAL | server SERIAL | record SERIAL IDX. */
	public static void main(String[] args) throws Exception {
		CloudStandIn s = new CloudStandIn(new File(args.length > 0 ? args[0] : "stubs/data/sample.json"));
		s.start();
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		System.out.println("CloudStandIn running: HTTP :" + s.httpPort + " and :" + s.upgradePort + ", UDP :" + s.udpPort
				+ ", data " + s.dataFile + ", files " + s.filesDir);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] w = line.trim().split("\\s+");
			try {
				if (w[0].equals("time")) s.requestTime(Integer.parseInt(w[1]));
				else if (w[0].equals("server")) s.requestServer(Integer.parseInt(w[1]));
				else if (w[0].equals("record")) s.requestRecord(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
				else if (!w[0].isEmpty()) System.out.println("commands: time SERIAL | server SERIAL | record SERIAL IDX");
			} catch (RuntimeException e) {
				System.out.println("bad command: " + e);
			}
		}
		Thread.currentThread().join(); // stdin closed: keep serving
	}
}
