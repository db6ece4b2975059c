/*
 * Exercises card checks from the built-in NFC reader: a tap becomes a tag intent for MainActivity,
 * which records it, sends a card packet to the cloud, speaks a greeting and fills the pupil panel.
 * The tests cover an accepted tap with its photo downloads and file handles, and the refusals for
 * unknown, disabled or off-route cards. They also cover the driver's confirmation when a pupil
 * gets off at another site, and a slow photo that must not overwrite a later pupil's panel. Taps,
 * fixes and cloud packets come from DeviceTestSupport.
 */
package com.velderex.cloud.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.velderex.cloud.gps.obj.CardRecord;
import com.velderex.cloud.gps.utils.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 5: a pupil's card on the built-in NFC reader, into MainActivity.onNewIntent. */
public class CardCheckTest extends DeviceTestSupport {
	/**
	 * Picks the greeting for a time by comparing the zero-padded LocalTime text lexicographically
	 * against the boundaries. For example, 10:15:03 is past 08:30 but before 12:00, which gives
	 * index 1 of HELLO_MSG_CH.
	 */
	private static String greeting(LocalTime t) {
		String s = t.toString();
		int i = s.compareTo("08:30") < 0 ? 0 : s.compareTo("12:00") < 0 ? 1 : s.compareTo("17:30") < 0 ? 2 : 3;
		return Constants.HELLO_MSG_CH[i];
	}

	@Test
	public void aPupilsCardIsRecordedSentGreetedAndShown() throws Exception {
		inService(1);
		// NFC is made present as hardware and as a system feature, and is enabled, before the
		// activity starts. The assertions that follow check that starting it enabled foreground
		// dispatch to itself, with an intent aimed at MainActivity.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
		MainActivity main = main();
		assertSame(main, shadowOf(NfcAdapter.getDefaultAdapter(main)).getEnabledActivity());
		Intent dispatched = shadowOf(shadowOf(NfcAdapter.getDefaultAdapter(main)).getIntent()).getSavedIntent();
		assertEquals(MainActivity.class.getName(), dispatched.getComponent().getClassName());

		// The greeting depends on the time of the tap, so the times taken before and after bracket
		// it, and either greeting passes if the tap crosses a boundary.
		LocalTime before = LocalTime.now();
		tap(1000002);
		LocalTime after = LocalTime.now();

		CardRecord record = app.getRecordDao().getRecord(0);
		assertEquals(1000002, record.getCardNo());
		assertEquals(2, record.getUserId());
		assertEquals(16, record.getRecordType());
		JSONObject packet = cardPacket(1000002);
		assertEquals(16, packet.getInt("recordType"));
		assertEquals(record.getIdx(), packet.getInt("idx"));
		assertEquals(7, packet.getInt("busId"));
		String said = spoken().get(spoken().size() - 1);
		assertTrue(said, said.equals("李刖小朋友" + greeting(before)) || said.equals("李刖小朋友" + greeting(after)));
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_student).getVisibility());
		assertEquals("李乐(yuè)", text(main.findViewById(R.id.user_name)));
		assertEquals("小一班", text(main.findViewById(R.id.user_block)));
		assertEquals("4", text(main.findViewById(R.id.relation_count)));
		// Shutting down the image manager's executor and awaiting it waits for every queued photo
		// download; the 15 s limit fails the test if one hangs.
		ExecutorService photos = ReflectionHelpers.getField(app.getImageManager(), "service");
		photos.shutdown();
		assertTrue(photos.awaitTermination(15, TimeUnit.SECONDS)); // the pupil's and relations' photos loaded
		String images = app.getSavePath("images").getCanonicalPath();
		// Each entry of /proc/self/fd links to a file this process holds open, and none may still
		// point into the images directory after the downloads. An IOException means the descriptor
		// closed while the listing ran, so that entry is skipped.
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds) {
				try {
					assertFalse(fd + " still open", Files.readSymbolicLink(fd).toString().startsWith(images));
				} catch (IOException closedMeanwhile) {
				}
			}
		}

		// Pausing must turn foreground dispatch off for the same activity.
		controller.pause();
		assertSame(main, shadowOf(NfcAdapter.getDefaultAdapter(main)).getDisabledActivity());
	}

	@Test
	public void cardsThatMayNotRideAreRefused() throws Exception {
		inService(1);
		// Gives the third user of the first domain status -1 before the sync, which sets up the
		// disabled-user case.
		data.getJSONArray("domains").getJSONObject(0).getJSONArray("users").getJSONObject(2).put("status", -1);
		MainActivity main = main();
		int records = app.getRecordDao().getMaxIndex();
		// Each pair is a card number and the message that must be both spoken and toasted. None of
		// these taps may add a record, which the unchanged maximum index confirms.
		String[][] cases = { { "1000099", "此卡尚未登记" }, { "1000003", "用户已停用" }, { "1000005", "此卡已停用" },
				{ "1000006", "用户不是本线路学生" } };
		for (String[] c : cases) {
			tap(Integer.parseInt(c[0]));
			assertEquals(c[1], spoken().get(spoken().size() - 1));
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
		}
		assertEquals(records, app.getRecordDao().getMaxIndex());

		// Open checking lets a teacher of no route of this bus on, the record marked as off the route.
		app.getProps().setAllowCheck(true);
		// The card refused above is now accepted, and both the stored record and its packet carry
		// flag 1.
		tap(1000006);
		CardRecord record = app.getRecordDao().getRecord(0);
		assertEquals(6, record.getUserId());
		assertEquals(1, record.getFlag());
		assertEquals(1, cardPacket(1000006).getInt("flag"));
		assertEquals("陈静", text(main.findViewById(R.id.user_name)));
	}

	@Test
	public void gettingOffAtAnotherSiteAsksTheDriverFirst() throws Exception {
		inService(2);
		MainActivity main = main();
		fix(main, 116.355, 39.995); // 学院路站, the third site of the way home
		assertEquals("下车", text(main.findViewById(R.id.text_header_aboard_status)));
		int records = app.getRecordDao().getMaxIndex();

		tap(1000002); // 李乐 lives at 花园路站
		// While the confirmation is open, no record is written; the title names the pupil, and the
		// message asks for confirmation.
		AlertDialog dialog = latestDialog();
		assertEquals("确认要下车吗？", dialogMessage());
		assertEquals("李乐(yuè)计划不在本站下车", String.valueOf(shadowOf(dialog).getTitle()));
		assertEquals(records, app.getRecordDao().getMaxIndex());

		// Only the positive button writes the record, here with record type 17 and site id 102,
		// and sends the matching packet.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		CardRecord record = app.getRecordDao().getRecord(0);
		assertNotNull(record);
		assertEquals(1000002, record.getCardNo());
		assertEquals(17, record.getRecordType());
		assertEquals(102, record.getSiteId());
		assertEquals(17, cardPacket(1000002).getInt("recordType"));
		assertEquals("李刖小朋友再见", spoken().get(spoken().size() - 1));
	}

	@Test
	public void aSlowPhotoLeavesTheNextPupilsPhotoOnThePanel() throws Exception {
		inService(1);
		// Port 0 picks a free port, and the 15 s timeout makes accept() fail instead of hanging if
		// the photo request never comes.
		try (ServerSocket slow = new ServerSocket(0)) {
			slow.setSoTimeout(15000);
			// 李乐's photo comes from a host that answers only when the test lets it
			data.getJSONArray("domains").getJSONObject(0).getJSONArray("users").getJSONObject(1)
					.put("image", "http://check.service.example:" + slow.getLocalPort() + "/slow.png");
			MainActivity main = main();
			tap(1000002);
			// The request is accepted but not answered, which keeps the first pupil's photo
			// download blocked while the second card is tapped.
			Socket request = slow.accept();
			tap(1000003);
			ImageView photo = (ImageView) main.findViewById(R.id.image_user);
			// Waits for the second pupil's photo and keeps its drawable to compare with later.
			idleUntil("张小明's photo", () -> photo.getDrawable() != null);
			Drawable shown = photo.getDrawable();

			try (Socket s = request) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				// Reads the request headers up to the blank line before answering. The reply is
				// HTTP/1.0 with no length, so closing the socket at the end of the try block ends
				// the body.
				while (!in.readLine().isEmpty()) {
				}
				s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
				s.getOutputStream().write(Files.readAllBytes(Paths.get("stubs/data/files/u2_large.png")));
			}
			// Draining the pool lets the late photo download finish, and idling runs whatever it
			// posted. The panel must still hold the second pupil's name and the very same
			// drawable.
			ExecutorService pool = ReflectionHelpers.getField(app.getImageManager(), "service");
			pool.shutdown();
			assertTrue(pool.awaitTermination(15, TimeUnit.SECONDS));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("张小明", text(main.findViewById(R.id.user_name)));
			assertSame(shown, photo.getDrawable());
		}
	}
}
