/*
 * Drives site calibration end to end: the adjust-site switch is turned on, a GPS fix is simulated,
 * a marker or site-list tap asks for confirmation with the distance, and the cloud's answer
 * decides whether the site moves. Each test starts with the GPS provider enabled and the service
 * on. Fixes go through the shadow location manager, and results are read back from the cloud's bus
 * JSON, the map overlays and the toasts. The second test also covers the three refusals: switch
 * off, no fix yet, and a site the cloud no longer knows.
 */
package com.velderex.cloud.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Switch;

import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Site calibration (job 10): preferences switch, a GPS fix, a marker or site tap, the cloud's adjustSite. */
public class CalibrationTest extends AppTestSupport {
	private LocationManager lm;

	@Before
	public void gpsOn() throws Exception {
		// The manager is kept so that fix() simulates locations on the same shadow whose GPS
		// provider is enabled here.
		lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		inService(1);
	}

	/**
	 * Takes latitude first, unlike DeviceTestSupport.fix, and stamps the fix with the current wall
	 * time; idling lets the listeners see it before the next tap.
	 */
	private void fix(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		MainScreenTest.idle();
	}

	/** Flips the switch on the preferences screen that the main screen's options text opens. */
	private static void switchOnInPreferences(MainActivity main) {
		MainScreenTest.click(main.findViewById(R.id.text_options));
		Intent options = shadowOf(main).getNextStartedActivity();
		// The preferences screen is built from the very intent that the options tap started, so it
		// gets what the app passed.
		PreferenceActivity prefs = Robolectric.buildActivity(PreferenceActivity.class, options).setup().get();
		MainScreenTest.click(prefs.findViewById(R.id.switch_adjust_site));
		assertTrue(((Switch) prefs.findViewById(R.id.switch_adjust_site)).isChecked());
	}

	/**
	 * Linear search of the bus's sites by id; returns null when the cloud holds no such site.
	 */
	private static JSONObject cloudSite(JSONObject bus, int id) throws Exception {
		JSONArray sites = bus.getJSONArray("sites");
		for (int i = 0; i < sites.length(); i++) {
			if (sites.getJSONObject(i).getInt("id") == id) {
				return sites.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * Returns the first polyline overlay, or null if there is none; the test below also counts
	 * them, so a second line would not pass unnoticed.
	 */
	private static Polyline siteLine(MainActivity act) {
		for (Overlay o : MainScreenTest.map(act).getOverlays()) {
			if (o instanceof Polyline) {
				return (Polyline) o;
			}
		}
		return null;
	}

	@Test
	public void markerTapMovesTheSiteToTheBus() throws Exception {
		MainActivity act = startMain();
		switchOnInPreferences(act);
		fix(39.9815, 116.37);
		Marker marker = MainScreenTest.markers(act).get(0);
		MainScreenTest.map(act).performMarkerClick(marker);
		// The marker starts at latitude 39.98, 0.0015° short of this fix, which is the 167 m the
		// dialog must report.
		assertEquals("花园路站的预设位置距离当前位置167米，确认要校准站点位置？", dialogMessage());
		MainScreenTest.clickDialog(AlertDialog.BUTTON_POSITIVE);
		idleUntil("the calibration", () -> "校准站点成功，站点已经更新到新的位置！".equals(ShadowToast.getTextOfLatestToast()));

		// The cloud stores the fix as baiduX = longitude and baiduY = latitude. The marker and the
		// first point of the route line follow it, and the line is replaced rather than a second
		// one added.
		JSONObject site = cloudSite(cloud.getBus(7), 101);
		assertEquals(116.37, site.getDouble("baiduX"), 1e-9);
		assertEquals(39.9815, site.getDouble("baiduY"), 1e-9);
		assertEquals(39.9815, marker.getPosition().latitude, 1e-9);
		assertEquals(39.9815, siteLine(act).getPoints().get(0).latitude, 1e-9);
		assertEquals(1, MainScreenTest.map(act).getOverlays().stream().filter(o -> o instanceof Polyline).count());

		// the app's own site moved too: a site-list tap now measures from the new place
		MainScreenTest.clickSite(act, 0);
		assertEquals("花园路站的预设位置距离当前位置0米，确认要校准站点位置？", dialogMessage());
	}

	@Test
	public void calibrationNeedsTheSwitchAFixAndTheCloudsConsent() throws Exception {
		startCloud();
		// A first sync while the cloud still lists every site, so the device's data for the bus
		// includes site 101.
		assertTrue(app.initData() == 0);
		// the cloud no longer knows site 101, which the bus still holds from the sync
		cloud.stop();
		cloud = null;
		// Removing the first site from the bus before restarting the cloud makes the later
		// adjustSite call name a site that the cloud rejects.
		bus().getJSONArray("sites").remove(0);
		startCloud();
		MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
		Marker marker = MainScreenTest.markers(act).get(0);

		MainScreenTest.map(act).performMarkerClick(marker);
		MainScreenTest.clickSite(act, 0);
		// With the switch off, neither the marker tap nor the site tap may open the calibration
		// dialog; the site tap still shows the site's name with its count.
		assertNull("no calibration while the switch is off", latestDialog());
		assertEquals("花园路站(1位)", MainScreenTest.text(act, R.id.site_name));

		// The switch is on but no fix has been simulated yet, so the tap is refused with a toast
		// and no dialog is shown.
		app.setAdjustSiteFlag(true);
		MainScreenTest.map(act).performMarkerClick(marker);
		assertNull(latestDialog());
		assertEquals("GPS位置信息尚未取到，无法校准站点", ShadowToast.getTextOfLatestToast());

		fix(39.9815, 116.37);
		MainScreenTest.map(act).performMarkerClick(marker);
		MainScreenTest.clickDialog(AlertDialog.BUTTON_POSITIVE);
		idleUntil("the refusal", () -> "校准站点失败！".equals(ShadowToast.getTextOfLatestToast()));
		// The cloud's own refusal text is toasted next to the app's failure message. Neither the
		// marker nor the app's site moves, so the distance is still 167 m.
		assertTrue(ShadowToast.showedToast("site 101 is not a site of bus 7"));
		assertEquals(39.98, marker.getPosition().latitude, 1e-9);
		MainScreenTest.clickSite(act, 0);
		assertEquals("花园路站的预设位置距离当前位置167米，确认要校准站点位置？", dialogMessage());
	}
}
