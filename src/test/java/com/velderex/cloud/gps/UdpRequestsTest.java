package com.velderex.cloud.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class UdpRequestsTest extends AppTestSupport {

	/** A pupil holds the card to the built-in NFC reader of the main screen. */
	static void tapCard(MainActivity main, int cardNo) {
		// Example for 1000002: low is 2, giving bytes 02 00; 1000002 / 100000 is 10, giving 0A.
		// The id is therefore 02 00 0A 00.
		int low = cardNo % 100000;
		byte[] id = { (byte) low, (byte) (low >> 8), (byte) (cardNo / 100000), 0 };
		Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag", ClassParameter.from(byte[].class, id),
				ClassParameter.from(int[].class, new int[0]), ClassParameter.from(Bundle[].class, new Bundle[0]),
				ClassParameter.from(long.class, 0L));
		main.onNewIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
	}

	/**
	 * Keeps card packets whose idx equals the argument, in the order getPackets returns them;
	 * getInt throws a checked JSONException when a packet has no idx.
	 */
	private List<JSONObject> cards(int idx) throws Exception {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject p : cloud.getPackets("card")) {
			if (p.getInt("idx") == idx) {
				list.add(p);
			}
		}
		return list;
	}

	private void awaitCards(int idx, int count) throws Exception {
		idleUntil(count + " card packets of idx " + idx, () -> {
			// The wait condition is a lambda that cannot throw checked exceptions, so a JSON error
			// is rethrown unchecked.
			try {
				return cards(idx).size() >= count;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void answersTheServersRequestsAndResendsTheNewestRecord() throws Exception {
		inService(1);
		MainActivity main = startMain();
		awaitCards(0, 1); // the start's first send: no record known yet
		tapCard(main, 1000002);
		awaitCards(1, 1);

		// 1001 is the serial TestMyApplication stores, so each request is addressed to this
		// device.
		assertTrue(cloud.requestTime(1001));
		JSONObject time = cloud.awaitPackets("time", 1, 5000).get(0);
		// The reply's text is parsed in the JVM's default time zone; the one-minute tolerance
		// covers the seconds-only format and the run time.
		long sent = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time.getString("time")).getTime();
		assertTrue(time.toString(), Math.abs(System.currentTimeMillis() - sent) < 60000);
		idleUntil("the device info", () -> {
			try {
				return cloud.getDeviceInfo(1001) != null;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals(Build.MODEL, cloud.getDeviceInfo(1001).getString("model"));
		assertEquals("1.0", cloud.getDeviceInfo(1001).getString("versionName"));

		assertTrue(cloud.requestServer(1001));
		JSONObject server = cloud.awaitPackets("server", 1, 5000).get(0);
		assertEquals("127.0.0.1", server.getString("ip"));
		assertEquals(61005, server.getInt("port"));

		// Asking for record 1 makes a second packet with idx 1, carrying the tapped card but
		// record type 16 instead of the tap's own type.
		assertTrue(cloud.requestRecord(1001, 1));
		awaitCards(1, 2);
		JSONObject answer = cards(1).get(1);
		assertEquals(1000002, answer.getInt("cardNo"));
		assertEquals(16, answer.getInt("recordType"));
		assertEquals(7, answer.getInt("busId"));
		// An idx that no tap made still gets an answer, with record type 0.
		assertTrue(cloud.requestRecord(1001, 99));
		awaitCards(99, 1);
		assertEquals(0, cards(99).get(0).getInt("recordType"));

		// A new start sends the newest record at once, then every 30 s.
		assertEquals(0, app.initData());
		// initData must return 0, and the newest record then goes out again, making a third packet
		// with idx 1.
		awaitCards(1, 3);
	}

	@Test
	public void closingTheLinkEndsItsThreads() throws Exception {
		// Threads alive before initService are left out, so only threads the new link starts are
		// counted.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		app.initService();
		List<Thread> link = new ArrayList<>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && (t.getName().equals("ReaderThread") || t.getName().equals("RecordSendThread")))
				link.add(t);
		assertEquals(2, link.size());

		// join is limited to 5 s and then isAlive is checked, so a thread that never ends fails
		// the test instead of hanging it.
		app.getSocketHandle().close();
		for (Thread t : link) {
			t.join(5000);
			assertFalse(t.getName(), t.isAlive());
		}
	}
}
