/*
 * Gives the card, camera and screen tests the device side of the app. It provides a started main
 * screen whose controller delivers new intents, card taps as NFC tag intents, and waiting for a
 * card's packet at the cloud. It also provides evenly spaced GPS fixes, a registered camera and
 * the creation of the preview surface. tap needs main() to have run first, because it delivers
 * through the controller kept there.
 */
package com.velderex.cloud.gps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The device's part for the card, camera and screen tests: card taps, the camera, the preview surface. */
public abstract class DeviceTestSupport extends AppTestSupport {
	/** startMain, keeping the controller that delivers the tag intents. */
	protected MainActivity main() throws Exception {
		startCloud();
		// The sync must return 0 before the activity is built, and the controller is kept for
		// tap().
		assertEquals(0, app.initData());
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	/** A card held to the built-in reader: the tag intent of its id (the bytes RecordUtils.convertCardNo reads). */
	protected void tap(int cardNo) {
		// The id holds the low five decimal digits as a little-endian pair of bytes, followed by
		// the part above them; for example, 1000002 gives low 2 and the bytes 2, 0, 10, 0.
		int low = cardNo % 100000;
		byte[] id = { (byte) low, (byte) (low >> 8), (byte) (cardNo / 100000), 0 };
		// A tag with no technologies, built through Tag's hidden factory by reflection, is enough
		// to carry the card id.
		Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
				ClassParameter.from(byte[].class, id), ClassParameter.from(int[].class, new int[0]),
				ClassParameter.from(Bundle[].class, new Bundle[0]), ClassParameter.from(long.class, 0L));
		controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected JSONObject cardPacket(int cardNo) throws Exception {
		// A one-element array lets the lambda hand back what it finds. The last packet with this
		// card number wins, and the wait fails if none arrives.
		JSONObject[] found = new JSONObject[1];
		idleUntil("the card packet of " + cardNo, () -> {
			for (JSONObject p : cloud.getPackets("card"))
				if (p.optInt("cardNo") == cardNo) found[0] = p;
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * Shared clock of the fixes, advanced 15000 ms per call, so fixes within one test stay in
	 * order and evenly spaced.
	 */
	private long gpsTime = 1700000000000L;

	/** A GPS fix of the screen's location listeners, 15 s after the last (the app asks for 10 s apart). */
	protected void fix(Activity act, double lng, double lat) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLongitude(lng);
		l.setLatitude(lat);
		l.setTime(gpsTime += 15000);
		// Elapsed realtime is the same instant in nanoseconds; the first call gives 1700000015000
		// ms, or 1700000015000000000 ns.
		l.setElapsedRealtimeNanos(gpsTime * 1000000);
		shadowOf((LocationManager) act.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void addCamera(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = 90; // the sensor lies turned, as in most phones
		// Always registered as camera id 0, with the given facing.
		ShadowCamera.addCameraInfo(0, info);
	}

	/** The device creates the preview surface of the screen. */
	protected static void surfaceCreated(Activity act) {
		FakeSurfaceHolder holder = shadowOf((SurfaceView) act.findViewById(R.id.camera_surfaceview)).getFakeSurfaceHolder();
		// Calls every callback registered on the surface holder, as the system would once the
		// surface exists; the screen must have added its callbacks first.
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
			cb.surfaceCreated(holder);
		}
	}

	protected static String text(View v) {
		return ((TextView) v).getText().toString();
	}
}
