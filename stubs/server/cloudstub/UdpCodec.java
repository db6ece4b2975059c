package cloudstub;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The 64-byte little-endian UDP packets of the GPS server: decodes what the app sends (card records,
 * GPS fixes, site arrivals, answers to time/server requests) and builds the server's requests.
 */
final class UdpCodec {
	static final int SIZE = 64;

	private UdpCodec() {
	}

	/** Decodes one datagram into a JSONObject with "type" (card, gps, site, time, server, unknown). */
	static JSONObject decode(byte[] b, int len) throws JSONException {
		JSONObject p = new JSONObject();
		int h = len >= 4 && b[2] == 0 && b[3] == 0 ? ((b[0] & 0xff) << 8) | (b[1] & 0xff) : -1;
		if (h == 0x1920 && len >= 52) {
			int recordType = b[12] & 0xff;
			p.put("type", "card").put("serial", i32(b, 4)).put("idx", i32(b, 8)).put("recordType", recordType)
					.put("doorNumber", b[14] & 0xff).put("doorUse", b[15] & 0xff).put("checkTime", bcd(b, 20))
					.put("flag", b[27] & 0xff);
			int who = i32(b, 16);
			p.put("cardNo", recordType == 15 ? 0 : who).put("userId", recordType == 15 ? who : 0);
			if (recordType == 14) {
				p.put("bodyTemp", Double.parseDouble(Float.toString(Float.intBitsToFloat(i32(b, 28)))));
			} else {
				p.put("baiduX", f64(b, 28)).put("baiduY", f64(b, 36)).put("busId", i32(b, 44)).put("siteId", i32(b, 48));
			}
		} else if (h == 0x1820 && len >= 64) {
			p.put("type", "gps").put("serial", i32(b, 4)).put("recordNo", i32(b, 8)).put("gpsTime", i64(b, 12))
					.put("gpsX", f64(b, 20)).put("gpsY", f64(b, 28))
					.put("speed", Double.parseDouble(Float.toString(Float.intBitsToFloat(i32(b, 36)))))
					.put("baiduX", f64(b, 40)).put("baiduY", f64(b, 48)).put("busId", i32(b, 56)).put("direction", i32(b, 60));
		} else if (h == 0x1830 && len >= 28) {
			p.put("type", "site").put("serial", i32(b, 4)).put("gpsTime", i64(b, 8)).put("busId", i32(b, 16))
					.put("routeSiteId", i32(b, 20)).put("direction", i32(b, 24));
		} else if (h == 0x1932 && len >= 15) {
			p.put("type", "time").put("serial", i32(b, 4)).put("time", bcd(b, 8));
		} else if (h == 0x1992 && len >= 15) {
			p.put("type", "server").put("serial", i32(b, 4))
					.put("ip", (b[8] & 0xff) + "." + (b[9] & 0xff) + "." + (b[10] & 0xff) + "." + (b[11] & 0xff))
					.put("port", (b[12] & 0xff) | ((b[13] & 0xff) << 8)).put("extra", b[14] & 0xff);
		} else {
			StringBuilder hex = new StringBuilder();
			for (int i = 0; i < Math.min(len, 64); i++) hex.append(String.format("%02x", b[i] & 0xff));
			p.put("type", "unknown").put("length", len).put("hex", hex.toString());
		}
		return p;
	}

	/** A server request: header 19 XX 00 00, serial at 4, optional idx at 8, padded to 64 bytes. */
	static byte[] request(int code, int serial, Integer idx) {
		byte[] b = new byte[SIZE];
		b[0] = 0x19;
		b[1] = (byte) code;
		put32(b, 4, serial);
		if (idx != null) put32(b, 8, idx);
		return b;
	}

	static int i32(byte[] b, int o) {
		return (b[o] & 0xff) | ((b[o + 1] & 0xff) << 8) | ((b[o + 2] & 0xff) << 16) | ((b[o + 3] & 0xff) << 24);
	}

	static long i64(byte[] b, int o) {
		return (i32(b, o) & 0xffffffffL) | ((long) i32(b, o + 4) << 32);
	}

	static double f64(byte[] b, int o) {
		return Double.longBitsToDouble(i64(b, o));
	}

	static void put32(byte[] b, int o, int v) {
		for (int i = 0; i < 4; i++) b[o + i] = (byte) (v >> (8 * i));
	}

	/** Seven BCD bytes (century, year, month, day, hour, minute, second) as "yyyy-MM-dd HH:mm:ss". */
	static String bcd(byte[] b, int o) {
		int[] v = new int[7];
		for (int i = 0; i < 7; i++) v[i] = ((b[o + i] >> 4) & 0xf) * 10 + (b[o + i] & 0xf);
		return String.format(Locale.ROOT, "%02d%02d-%02d-%02d %02d:%02d:%02d", v[0], v[1], v[2], v[3], v[4], v[5], v[6]);
	}
}
