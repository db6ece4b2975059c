/*
 * Follows GPS fixes on the up route into the main screen. A fix near a site must send one arrival
 * packet and the GPS location to the cloud, draw the route further and change the site's icon. It
 * must also update the current and next site buttons, list the pupils boarding there and speak the
 * arrival. A fix at the school end switches the screen to getting off.
 */
package com.velderex.cloud.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Polyline;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** Job 4: the bus's GPS fixes on the up route, through GPSHandle into MainActivity. */
public class GpsTrackingTest extends DeviceTestSupport {
	private static int topIcon(View siteItem) {
		TextView name = siteItem.findViewById(R.id.site_name);
		// Index 1 of the compound drawables is the top one, and its shadow gives the resource it
		// was made from, so icons are compared by resource id.
		return shadowOf(name.getCompoundDrawables()[1]).getCreatedFromResId();
	}

	private static int polylines(BaiduMap map) {
		int n = 0;
		for (Object o : map.getOverlays()) {
			n += o instanceof Polyline ? 1 : 0;
		}
		return n;
	}

	@Test
	public void arrivalAtASiteIsReportedSpokenAndShown() throws Exception {
		inService(1);
		MainActivity main = startMain();
		BaiduMap map = ((MapView) main.findViewById(R.id.bmapView)).getMap();
		ViewGroup sites = main.findViewById(R.id.bus_site_layout);
		View college = sites.getChildAt(1);
		assertEquals("学院路站", text(college.findViewById(R.id.site_name)));
		assertEquals(R.drawable.site_middle, topIcon(college));
		// The count before the fixes, so that the check below sees exactly one new line for both
		// fixes.
		int lines = polylines(map);

		fix(main, 116.3552, 39.9953); // about 40 m from 学院路站
		fix(main, 116.3554, 39.9955); // 28 m on, within 5 s: the route is drawn on, no location sent
		assertEquals(lines + 1, polylines(map));
		// Waits for two site packets, the start with 0 and then the arrival. The later check that
		// there are still two shows that the second fix near the site reported nothing new.
		List<JSONObject> site = cloud.awaitPackets("site", 2, 5000); // the start (0), then the arrival only once
		JSONObject arrival = site.get(site.size() - 1);
		assertEquals(202, arrival.getInt("routeSiteId"));
		assertEquals(7, arrival.getInt("busId"));
		assertEquals(1, arrival.getInt("direction"));
		// The first location packet carries the first fix. Waiting 1.5 s for a second one and
		// still finding only one shows that the second fix sent none.
		JSONObject gps = cloud.awaitPackets("gps", 1, 5000).get(0);
		assertEquals(116.3552, gps.getDouble("gpsX"), 1e-9);
		assertEquals(39.9953, gps.getDouble("baiduY"), 1e-9);
		assertEquals(7, gps.getInt("busId"));
		assertEquals(1, cloud.awaitPackets("gps", 2, 1500).size());

		assertEquals(R.drawable.site_middle_1, topIcon(college));
		assertEquals("学院路站(2位)", text(main.findViewById(R.id.button_current_site)));
		// The next site's button shows its name with the distance in metres, here 1500.0M.
		assertEquals("五道口站(1500.0M)", text(main.findViewById(R.id.button_next_site)));
		ViewGroup users = main.findViewById(R.id.user_layout);
		assertEquals(2, users.getChildCount());
		assertEquals("张小明", text(users.getChildAt(0).findViewById(R.id.user_name)));
		assertEquals("Tom Smith", text(users.getChildAt(1).findViewById(R.id.user_name)));
		assertTrue(spoken().contains("学院路站到了，本站共有2位小朋友上车"));
		assertEquals(2, cloud.getPackets("site").size());
	}

	@Test
	public void theSchoolEndOfTheUpRouteSwitchesToGettingOff() throws Exception {
		inService(1);
		MainActivity main = startMain();
		fix(main, 116.3215, 40.0005); // within the school's 200 m
		// The second site packet is the school end; after it the header reads the getting-off
		// state, and the next site's button is empty.
		assertEquals(204, cloud.awaitPackets("site", 2, 5000).get(1).getInt("routeSiteId"));
		assertEquals("下车", text(main.findViewById(R.id.text_header_aboard_status)));
		assertTrue(spoken().contains("阳光幼儿园到了，本站没有小朋友下车"));
		assertEquals("", text(main.findViewById(R.id.button_next_site)));
	}
}
