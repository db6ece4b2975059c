/*
 * Covers two secondary screens. The bus check screen is opened from the main screen's check button
 * with the intent it produced; it shows the bus name, and its photo button counts captures made
 * through the shadow camera. The GPS info screen must be a launcher entry; it shows the device
 * serial and reflects the location provider: without a provider it shows an empty-location
 * message, and with one it fills in the last known fix and follows later fixes.
 */
package com.velderex.cloud.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Camera.CameraInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLocationManager;

/** Jobs 14 and 15: the bus check screen and the GPS info screen. */
public class ScreensTest extends DeviceTestSupport {

	@Test
	public void theBusCheckScreenCountsItsPhotos() throws Exception {
		inService(1);
		addCamera(CameraInfo.CAMERA_FACING_BACK);
		MainActivity main = startMain();
		// The started intent is passed to CheckStudentActivity, which reads the bus name from the
		// data that intent and the app carry.
		main.findViewById(R.id.button_check).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(CheckStudentActivity.class.getName(), intent.getComponent().getClassName());

		Activity check = Robolectric.buildActivity(CheckStudentActivity.class, intent).setup().get();
		assertEquals("1号校车", text(check.findViewById(R.id.check_busName)));
		// The preview surface must exist before the photo button can capture. Idling then runs any
		// posted UI work before the label count is read.
		surfaceCreated(check);
		check.findViewById(R.id.button_photo).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("拍照(1)", text(check.findViewById(R.id.button_photo)));
	}

	@Test
	public void theGpsScreenShowsTheSerialAndTheDevicesLocation() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<String> entries = new ArrayList<String>();
		// Querying the launcher intent shows that GPSActivity is declared as a launcher entry for
		// the package.
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
			entries.add(info.activityInfo.name);
		}
		assertTrue(entries.contains(GPSActivity.class.getName()));
		Activity gps = Robolectric.buildActivity(GPSActivity.class, launcher.setClassName(app, GPSActivity.class.getName())).setup().get();
		assertEquals("序列号：1001", text(gps.findViewById(R.id.editText_SerialNo)));

		ShadowLocationManager lm = shadowOf((LocationManager) gps.getSystemService(Context.LOCATION_SERVICE));
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLongitude(116.355);
		l.setLatitude(39.995);
		l.setAltitude(52);
		l.setSpeed(8.5f);
		l.setTime(1700000000000L);
		// The last known fix is set while the provider is off, so the screen first shows the
		// empty-location message. Enabling the provider makes it display that fix.
		lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("设备位置信息为空", text(gps.findViewById(R.id.editText)));
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("经度：116.355", text(gps.findViewById(R.id.editText_Longitude)));
		assertEquals("纬度：39.995", text(gps.findViewById(R.id.editText_Latitude)));
		assertEquals("海拔：52.0", text(gps.findViewById(R.id.editText_Altitude)));
		assertEquals("速度：8.5", text(gps.findViewById(R.id.editText_Speed)));
		// The expected time is formatted with the same pattern in the default time zone, so the
		// check holds in any zone.
		assertEquals("时间：" + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(l.getTime()),
				text(gps.findViewById(R.id.editText_Time)));
		// A new fix updates the fields. Values are printed by the default double formatting, so
		// 114.40 appears as 114.4.
		fix(gps, 114.40, 30.51);
		assertEquals("经度：114.4", text(gps.findViewById(R.id.editText_Longitude)));
		assertEquals("纬度：30.51", text(gps.findViewById(R.id.editText_Latitude)));

		gps.findViewById(R.id.btn_map).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(gps).getNextStartedActivity().getComponent().getClassName());
	}
}
