/*
 * Holds the parsed data file plus the terminals' reports in memory and answers SOAP method names
 * with JSON objects whose "result" is "success" or "failure". call() picks the handler by name,
 * and addCard() feeds the UDP card records that getSyncRecords, syncDatas and cardRecords read
 * back. A serial belongs to the first domain whose "serials" array lists it, while a bus is found
 * by id across every domain. The private helpers take no lock of their own and run only inside the
 * synchronized methods. adjustSite is the only code that changes the loaded root.
 */
package cloudstub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cloud's state: the domains of the JSON data file (serials, grades, users, buses) plus what the
 * terminals reported (card records per serial, device info). Answers the SOAP methods from it. All
 * methods lock on this object.
 */
final class CloudData {
	/**
	 * adjustSite writes site coordinates into this tree in place, so later copy() and busCopy()
	 * results show them.
	 */
	private final JSONObject root;
	/** serial -> idx -> card record, as received over UDP. */
	private final Map<Integer, TreeMap<Integer, JSONObject>> records = new HashMap<>();
	/**
	 * Holds, for each serial, the name/value pairs from updateExtInfo merged over time, where a
	 * later value for a name replaces the earlier one.
	 */
	private final Map<Integer, JSONObject> extInfo = new HashMap<>();

	/**
	 * The whole file is read as UTF-8, and malformed JSON throws from here rather than later.
	 */
	CloudData(File file) throws IOException, JSONException {
		root = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	/**
	 * Missing or non-integer parameters (from num) and bad JSON in a handler become a failure
	 * reply with the message. An unknown method name is not caught and throws
	 * IllegalArgumentException to the caller.
	 */
	synchronized JSONObject call(String method, Map<String, String> p) throws JSONException {
		try {
			switch (method) {
			case "syncDatas": return syncDatas(p);
			case "syncUsers": return syncUsers(p);
			case "getRegularBus": return getRegularBus(p);
			case "getSyncRecords": return getSyncRecords(p);
			case "adjustSite": return adjustSite(p);
			case "updateExtInfo": return updateExtInfo(p);
			default: throw new IllegalArgumentException("Unknown method " + method);
			}
		} catch (NumberFormatException | JSONException e) {
			return fail("bad parameters: " + e.getMessage());
		}
	}

	/**
	 * The grades are reduced to four keys; a grade without managerId gets "", and one without
	 * status loses the key, because org.json put with null removes it. Only the first page of
	 * changed users is returned, while userCount gives the full total. For example, 250 changed
	 * users with pageSize 100 give users 0 to 99 and userCount 250, and the client then fetches
	 * from 100 onward through syncUsers.
	 */
	private JSONObject syncDatas(Map<String, String> p) throws JSONException {
		int serial = num(p, "serialNo");
		JSONObject d = domainOf(serial);
		if (d == null) return unbound(serial);
		JSONArray grades = new JSONArray();
		JSONArray gs = d.optJSONArray("grades");
		for (int i = 0; gs != null && i < gs.length(); i++) {
			JSONObject g = gs.getJSONObject(i);
			grades.put(new JSONObject().put("id", g.get("id")).put("name", g.get("name"))
					.put("managerId", g.optString("managerId")).put("status", g.opt("status")));
		}
		List<JSONObject> changed = changedUsers(d, p.get("lastSyncTime"));
		int pageSize = p.containsKey("pageSize") ? num(p, "pageSize") : 100;
		return ok().put("grades", grades).put("users", page(changed, 0, pageSize)).put("userCount", changed.size())
				.put("maxRecord", maxRecord(serial)).put("domainId", String.valueOf(d.get("id")))
				.put("domainName", d.optString("name")).put("domainType", d.optString("type"))
				.put("syncTime", now()).put("uploadURL", root.optString("uploadURL", "http://check.service.example:8090/upload"));
	}

	/**
	 * Unlike syncDatas, start and pageSize are both required here, and a missing one becomes a
	 * failure reply.
	 */
	private JSONObject syncUsers(Map<String, String> p) throws JSONException {
		int serial = num(p, "serialNo");
		JSONObject d = domainOf(serial);
		if (d == null) return unbound(serial);
		return ok().put("users", page(changedUsers(d, p.get("lastSyncTime")), num(p, "start"), num(p, "pageSize")));
	}

	/**
	 * Each bus that lists the serial is added under "bus", then "bus1", "bus2" and so on, in file
	 * order. A serial on buses 7 and 9 gets bus 7 as "bus" and bus 9 as "bus1", and a serial on no
	 * bus gets a success reply with no bus key.
	 */
	private JSONObject getRegularBus(Map<String, String> p) throws JSONException {
		int serial = num(p, "serialNo");
		JSONObject d = domainOf(serial);
		if (d == null) return unbound(serial);
		JSONObject r = ok();
		JSONArray buses = d.optJSONArray("buses");
		int n = 0;
		for (int i = 0; buses != null && i < buses.length(); i++) {
			JSONObject bus = buses.getJSONObject(i);
			if (!contains(bus.optJSONArray("serials"), serial)) continue;
			// The bus is copied through its text so that removing "serials" does not strip it from
			// the root.
			JSONObject copy = new JSONObject(bus.toString());
			copy.remove("serials");
			r.put(n == 0 ? "bus" : "bus" + n, copy);
			n++;
		}
		return r;
	}

	/**
	 * A record counts for the bus when its busId matches, or when it has busId 0 and came from a
	 * serial listed on the bus. Serials come in HashMap order, and within a serial records come in
	 * ascending idx.
	 */
	private JSONObject getSyncRecords(Map<String, String> p) throws JSONException {
		int busId = num(p, "busId");
		JSONObject bus = bus(busId);
		if (bus == null) return fail("bus " + busId + " does not exist");
		String since = p.get("lastSyncTime");
		JSONArray data = new JSONArray();
		for (Map.Entry<Integer, TreeMap<Integer, JSONObject>> e : records.entrySet()) {
			for (JSONObject r : e.getValue().values()) {
				boolean ofBus = r.optInt("busId") == busId
						|| (r.optInt("busId") == 0 && contains(bus.optJSONArray("serials"), e.getKey()));
				// checkTime and lastSyncTime are compared as strings, so only strictly later times
				// pass, and a record whose time equals the given one is left out.
				if (!ofBus || (since != null && !since.isEmpty() && r.getString("checkTime").compareTo(since) <= 0)) continue;
				JSONObject o = new JSONObject();
				for (String k : new String[] { "idx", "cardNo", "userId", "checkTime", "recordType", "busId", "siteId", "serialNo" })
					o.put(k, r.opt(k));
				data.put(o);
			}
		}
		return ok().put("data", data);
	}

	/**
	 * The site must be in this bus's "sites" list. jsonData must be an object with numeric baiduX
	 * and baiduY; an absent jsonData parses as "" and fails, which call() turns into a failure
	 * reply.
	 */
	private JSONObject adjustSite(Map<String, String> p) throws JSONException {
		int busId = num(p, "busId"), siteId = num(p, "siteId");
		JSONObject bus = bus(busId);
		if (bus == null) return fail("bus " + busId + " does not exist");
		JSONObject site = byId(bus.optJSONArray("sites"), siteId);
		if (site == null) return fail("site " + siteId + " is not a site of bus " + busId);
		JSONObject xy = new JSONObject(p.getOrDefault("jsonData", ""));
		site.put("baiduX", xy.getDouble("baiduX")).put("baiduY", xy.getDouble("baiduY"));
		return ok();
	}

	private JSONObject updateExtInfo(Map<String, String> p) throws JSONException {
		int serial = num(p, "serialNo");
		if (domainOf(serial) == null) return unbound(serial);
		// A name sent without a value puts null, which removes that name from the stored info.
		JSONArray arr = new JSONArray(p.getOrDefault("jsonData", ""));
		JSONObject info = extInfo.containsKey(serial) ? extInfo.get(serial) : new JSONObject();
		for (int i = 0; i < arr.length(); i++) info.put(arr.getJSONObject(i).getString("name"), arr.getJSONObject(i).opt("value"));
		extInfo.put(serial, info);
		return ok();
	}

	/**
	 * Keeps a decoded UDP card packet as a record of its serial, keyed by idx (heartbeats and "no record" answers, type 0,
	 * are not kept). Fills in the packet's userId from the card number.
	 */
	synchronized void addCard(JSONObject pk) throws JSONException {
		// Missing serial, idx, recordType, cardNo, userId, checkTime or door fields throw
		// JSONException to the caller, since addCard is not wrapped by call().
		int serial = pk.getInt("serial"), idx = pk.getInt("idx"), type = pk.getInt("recordType");
		if (idx <= 0 || type == 0) return;
		int cardNo = pk.getInt("cardNo"), userId = pk.getInt("userId");
		// The resolved userId is also written back into the caller's packet, not only into the
		// stored record.
		if (userId == 0 && cardNo != 0) pk.put("userId", userId = userOfCard(serial, cardNo));
		// A cardNo of 0 or below is stored as "", and a record with the same idx replaces the
		// earlier one for that serial.
		JSONObject r = new JSONObject().put("idx", idx).put("cardNo", cardNo > 0 ? String.valueOf(cardNo) : "")
				.put("userId", userId).put("checkTime", pk.getString("checkTime")).put("recordType", type)
				.put("busId", pk.optInt("busId")).put("siteId", pk.optInt("siteId")).put("serialNo", serial)
				.put("doorNumber", pk.getInt("doorNumber")).put("doorUse", pk.getInt("doorUse")).put("flag", pk.getInt("flag"));
		if (pk.has("bodyTemp")) r.put("bodyTemp", pk.getDouble("bodyTemp"));
		// When baiduX is present, baiduY must be present too, or a JSONException is thrown.
		if (pk.has("baiduX")) r.put("baiduX", pk.getDouble("baiduX")).put("baiduY", pk.getDouble("baiduY"));
		records.computeIfAbsent(serial, k -> new TreeMap<>()).put(idx, r);
	}

	synchronized boolean bound(String serial) throws JSONException {
		try {
			// Surrounding spaces are ignored, and text that is not an integer counts as unbound.
			return domainOf(Integer.parseInt(serial.trim())) != null;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	synchronized List<JSONObject> cardRecords(int serial) {
		TreeMap<Integer, JSONObject> m = records.get(serial);
		// The list is new and ordered by idx, but its elements are the stored record objects
		// themselves.
		return m == null ? Collections.emptyList() : new ArrayList<>(m.values());
	}

	synchronized JSONObject extInfo(int serial) throws JSONException {
		JSONObject o = extInfo.get(serial);
		// Returns a deep copy, so callers cannot change the stored info; the result is null for a
		// serial that never reported.
		return o == null ? null : new JSONObject(o.toString());
	}

	synchronized JSONObject busCopy(int busId) throws JSONException {
		JSONObject b = bus(busId);
		return b == null ? null : new JSONObject(b.toString());
	}

	synchronized JSONObject copy() throws JSONException {
		return new JSONObject(root.toString());
	}

	/** Looks up the route site of a site packet: its siteId and name, when the bus has it. */
	synchronized void describeSite(JSONObject pk) throws JSONException {
		JSONObject bus = bus(pk.getInt("busId"));
		JSONArray routes = bus == null ? null : bus.optJSONArray("routes");
		// Every route is searched and later matches overwrite earlier ones, so routeIndex ends as
		// the last route holding routeSiteId. An unknown bus leaves the packet unchanged.
		for (int i = 0; routes != null && i < routes.length(); i++) {
			JSONObject rs = byId(routes.optJSONArray(i), pk.getInt("routeSiteId"));
			if (rs == null) continue;
			pk.put("siteId", rs.getInt("siteId")).put("routeIndex", i);
			JSONObject site = byId(bus.optJSONArray("sites"), rs.getInt("siteId"));
			if (site != null) pk.put("siteName", site.optString("name"));
		}
	}

	// ---- helpers

	private JSONObject maxRecord(int serial) throws JSONException {
		TreeMap<Integer, JSONObject> m = records.get(serial);
		if (m == null || m.isEmpty()) return new JSONObject();
		// The TreeMap's last entry is the highest idx. With no records the value is an empty
		// object rather than null.
		JSONObject r = m.lastEntry().getValue();
		return new JSONObject().put("idx", r.getInt("idx")).put("cardNo", r.getString("cardNo")).put("checkTime", r.getString("checkTime"));
	}

	private List<JSONObject> changedUsers(JSONObject d, String since) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		JSONArray us = d.optJSONArray("users");
		for (int i = 0; us != null && i < us.length(); i++) {
			JSONObject u = us.getJSONObject(i);
			// changeTime is compared as a string, and a user without one reads as "", which is
			// never later than a non-empty lastSyncTime. With no lastSyncTime every user counts.
			if (since == null || since.isEmpty() || u.optString("changeTime").compareTo(since) > 0) list.add(new JSONObject(u.toString()));
		}
		// Sorting by id keeps page boundaries the same between calls, so consecutive syncUsers
		// pages neither repeat nor skip users.
		list.sort((a, b) -> Long.compare(a.optLong("id"), b.optLong("id")));
		return list;
	}

	private static JSONArray page(List<JSONObject> list, int start, int size) {
		JSONArray a = new JSONArray();
		// The end is start + size even when start is clamped, so start -5 with size 10 gives items
		// 0 to 4. A size of 0 or less gives an empty array.
		for (int i = Math.max(0, start); i < list.size() && i < start + size; i++) a.put(list.get(i));
		return a;
	}

	private int userOfCard(int serial, int cardNo) throws JSONException {
		JSONObject d = domainOf(serial);
		JSONArray us = d == null ? null : d.optJSONArray("users");
		for (int i = 0; us != null && i < us.length(); i++) {
			JSONArray cards = us.getJSONObject(i).optJSONArray("cards");
			for (int j = 0; cards != null && j < cards.length(); j++)
				if (String.valueOf(cardNo).equals(cards.getJSONObject(j).optString("cardNo").trim())) return us.getJSONObject(i).getInt("id");
		}
		return 0;
	}

	private JSONObject domainOf(int serial) throws JSONException {
		JSONArray ds = root.optJSONArray("domains");
		for (int i = 0; ds != null && i < ds.length(); i++)
			if (contains(ds.getJSONObject(i).optJSONArray("serials"), serial)) return ds.getJSONObject(i);
		return null;
	}

	private JSONObject bus(int busId) throws JSONException {
		JSONArray ds = root.optJSONArray("domains");
		for (int i = 0; ds != null && i < ds.length(); i++) {
			// The search is not limited to any serial's domain, and the first bus with the id in
			// file order is used.
			JSONObject b = byId(ds.getJSONObject(i).optJSONArray("buses"), busId);
			if (b != null) return b;
		}
		return null;
	}

	private static JSONObject byId(JSONArray a, int id) throws JSONException {
		for (int i = 0; a != null && i < a.length(); i++)
			if (a.getJSONObject(i).optInt("id") == id) return a.getJSONObject(i);
		return null;
	}

	private static boolean contains(JSONArray a, int v) {
		for (int i = 0; a != null && i < a.length(); i++)
			if (a.optInt(i, Integer.MIN_VALUE) == v) return true;
		return false;
	}

	private static int num(Map<String, String> p, String k) {
		String v = p.get(k);
		// Missing values throw NumberFormatException like unparsable ones, so call() reports both
		// the same way.
		if (v == null) throw new NumberFormatException("missing " + k);
		return Integer.parseInt(v.trim());
	}

	private static String now() {
		// Uses the server's default time zone with second precision.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("result", "success");
	}

	static JSONObject fail(String msg) throws JSONException {
		return new JSONObject().put("result", "failure").put("msg", msg);
	}

	private static JSONObject unbound(int serial) throws JSONException {
		return fail("serialNo " + serial + " is not bound to any domain");
	}
}
