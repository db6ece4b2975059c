/*
 * Drives MainActivity under Robolectric to check the main screen: route site lists and map
 * overlays, the direction and bus choice dialogs, per-site pupil lists and the pupil panel, the
 * aboard header toggle and the exit confirmation. Each test first shapes the cloud data through
 * the AppTestSupport helpers (inService, bus, data), then starts the activity and reads its views
 * back through the static helpers below. Clicks go through click, which drains the main looper, so
 * posted UI work and dialog results are applied before any assertion reads the screen.
 */
package com.velderex.cloud.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The main screen: bus and direction (job 3), pupil lists and panel (9), aboard toggle (11), exit (18). */
public class MainScreenTest extends AppTestSupport {

	/**
	 * Collects one TextView's text from each direct child of the container, in child order. A
	 * container that is not a ViewGroup gives a ClassCastException, and a child without the text
	 * view gives a NullPointerException.
	 */
	static List<String> texts(View parent, int listId, int textId) {
		ViewGroup list = (ViewGroup) parent.findViewById(listId);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
		}
		return texts;
	}

	/**
	 * Reads the rows from the decor view, so the result follows the order in which the site list
	 * is displayed.
	 */
	static List<String> sites(MainActivity act) {
		return texts(act.getWindow().getDecorView(), R.id.bus_site_layout, R.id.site_name);
	}

	static List<String> pupils(MainActivity act) {
		return texts(act.getWindow().getDecorView(), R.id.user_layout, R.id.user_name);
	}

	static String text(MainActivity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	static BaiduMap map(MainActivity act) {
		return ((MapView) act.findViewById(R.id.bmapView)).getMap();
	}

	/**
	 * Only markers that carry extra info are counted, which leaves the site markers in overlay
	 * order; markers without a bundle are skipped.
	 */
	static List<Marker> markers(MainActivity act) {
		List<Marker> markers = new ArrayList<Marker>();
		for (Overlay o : map(act).getOverlays()) {
			if (o instanceof Marker && ((Marker) o).getExtraInfo() != null) {
				markers.add((Marker) o);
			}
		}
		return markers;
	}

	/**
	 * Runs the tasks queued on the main looper, so work posted by a click or a dialog has finished
	 * before the next check.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(View view) {
		view.performClick();
		idle();
	}

	static void clickSite(MainActivity act, int index) {
		click(((ViewGroup) act.findViewById(R.id.bus_site_layout)).getChildAt(index));
	}

	/**
	 * The button argument is one of the AlertDialog BUTTON_ constants; the click goes to the most
	 * recently shown dialog.
	 */
	static void clickDialog(int button) {
		click(latestDialog().getButton(button));
	}

	/**
	 * Site order of the first and second route. DOWN is UP reversed, and both are compared with
	 * the rendered site list.
	 */
	private static final List<String> UP = Arrays.asList("花园路站", "学院路站", "五道口站", "阳光幼儿园");
	private static final List<String> DOWN = Arrays.asList("阳光幼儿园", "五道口站", "学院路站", "花园路站");

	@Test
	public void busInServiceIsListedAndDrawnOnTheMap() throws Exception {
		inService(1);
		MainActivity act = startMain();
		assertNull(latestDialog());
		assertEquals(UP, sites(act));
		// Marker site ids come back as 101 to 104 in overlay order, which shows that markers are
		// added in route order. The marker at index 1 is the second site, so its latitude is
		// checked.
		List<Integer> ids = new ArrayList<Integer>();
		for (Marker m : markers(act)) {
			ids.add(m.getExtraInfo().getInt("siteId"));
		}
		assertEquals(Arrays.asList(101, 102, 103, 104), ids);
		assertEquals(39.995, markers(act).get(1).getPosition().latitude, 1e-9);
		// The last Polyline overlay is kept. It joins all four sites, so it has four points, and
		// index 3 is the last site.
		Polyline line = null;
		for (Overlay o : map(act).getOverlays()) {
			if (o instanceof Polyline) {
				line = (Polyline) o;
			}
		}
		assertEquals(4, line.getPoints().size());
		assertEquals(116.32, line.getPoints().get(3).longitude, 1e-9);
	}

	@Test
	public void noRouteInServiceAsksForTheDirection() throws Exception {
		// With no route in service, the start-up shows the direction dialog with three buttons,
		// and the site list stays empty until one is chosen.
		inService(0);
		MainActivity act = startMain();
		AlertDialog dialog = latestDialog();
		assertEquals("选择校车路线", String.valueOf(shadowOf(dialog).getTitle()));
		assertEquals("上学", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("查看线路", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		assertEquals("放学", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		assertTrue(sites(act).isEmpty());
		// The negative button loads the second route. Its first marker is therefore site 104, and
		// the aboard header becomes visible.
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(DOWN, sites(act));
		assertEquals(4, markers(act).size());
		assertEquals(104, markers(act).get(0).getExtraInfo().getInt("siteId"));
		assertEquals(View.VISIBLE, act.findViewById(R.id.text_header_aboard_status).getVisibility());
	}

	/** 查看线路 only shows a route (after the down route's start: the down one), nothing runs; cancelling closes. */
	@Test
	public void viewingARouteRunsNothingAndCancellingCloses() throws Exception {
		inService(0);
		MainActivity act = startMain();
		// The neutral button only displays the route: the aboard header stays hidden and no marker
		// click listener is installed.
		clickDialog(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(DOWN, sites(act));
		assertEquals(View.GONE, act.findViewById(R.id.text_header_aboard_status).getVisibility());
		assertNull(map(act).getOnMarkerClickListener());
		assertFalse(act.isFinishing());

		// A fresh activity is started so that cancelling its dialog, rather than choosing a
		// button, can be shown to finish it.
		MainActivity other = startMain();
		latestDialog().cancel();
		idle();
		assertTrue(other.isFinishing());
	}

	@Test
	public void severalBusesAreChosenFromAList() throws Exception {
		inService(1);
		// The toString and parse round trip copies the first bus, so edits to the copy leave the
		// original intact. Removing index 2 and then index 1 (highest index first, so the lower
		// one keeps its place) turns four sites A B C D into A D.
		JSONObject second = new JSONObject(bus().toString()).put("id", 8).put("name", "2号校车");
		JSONArray up = second.getJSONArray("routes").getJSONArray(0);
		up.remove(2);
		up.remove(1);
		data.getJSONArray("domains").getJSONObject(0).getJSONArray("buses").put(second);
		MainActivity act = startMain();
		AlertDialog list = latestDialog();
		// With two buses a list dialog appears, titled with the count and listing bus names.
		// Picking item 1 loads the second bus's two-site route.
		assertEquals("本校车运行2条路线", String.valueOf(shadowOf(list).getTitle()));
		assertEquals(Arrays.asList("1号校车", "2号校车"), Arrays.asList(shadowOf(list).getItems()));
		assertTrue(sites(act).isEmpty());
		shadowOf(list).clickOnItem(1);
		idle();
		assertEquals(Arrays.asList("花园路站", "阳光幼儿园"), sites(act));
		assertEquals(2, markers(act).size());

		MainActivity other = startMain();
		latestDialog().cancel();
		idle();
		assertTrue(other.isFinishing());
	}

	@Test
	public void aRouteOfOneSiteIsShownWithoutALine() throws Exception {
		JSONArray up = bus().getJSONArray("routes").getJSONArray(0);
		// Removes from the end down to index 1, so only the first site remains. One site gives one
		// marker and no polyline.
		for (int i = up.length() - 1; i > 0; i--) {
			up.remove(i);
		}
		inService(0);
		MainActivity act = startMain();
		clickDialog(AlertDialog.BUTTON_POSITIVE); // 上学
		assertEquals(Arrays.asList("花园路站"), sites(act));
		assertEquals(1, markers(act).size());
		for (Overlay o : map(act).getOverlays()) {
			assertFalse(o instanceof Polyline);
		}
	}

	/**
	 * Gives the resource id a drawable was created from, or 0 when there is no drawable, so an
	 * icon and its absence can be checked in one way.
	 */
	static int drawableRes(Drawable d) {
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	@Test
	public void siteTapListsItsPupilsAndPupilTapOpensThePanel() throws Exception {
		inService(1);
		startCloud();
		// initData returns 0 on success. The record added afterwards gives the first pupil listed
		// at the second site the aboard icon.
		assertTrue(app.initData() == 0);
		app.getRecordDao().addRecord(1000003, new Date(), 3, 16, 1, 1, 0, 0, 7, 102, 0);
		MainActivity act = startMain();

		// Index 1 is the second site. The header shows the site name with its pupil count in
		// parentheses.
		clickSite(act, 1);
		assertEquals(View.VISIBLE, act.findViewById(R.id.user_list_layout).getVisibility());
		assertEquals("学院路站(2位)", text(act, R.id.site_name));
		assertEquals(Arrays.asList("张小明", "Tom Smith"), pupils(act));
		View decor = act.getWindow().getDecorView();
		assertEquals(Arrays.asList("小一班", "中一班"), texts(decor, R.id.user_layout, R.id.user_block));
		ViewGroup users = (ViewGroup) act.findViewById(R.id.user_layout);
		TextView block0 = (TextView) users.getChildAt(0).findViewById(R.id.user_block);
		TextView block1 = (TextView) users.getChildAt(1).findViewById(R.id.user_block);
		// Compound drawable index 2 is the right-hand icon. Only the pupil with a stored record
		// has one.
		assertEquals(R.drawable.aboard_up_32, drawableRes(block0.getCompoundDrawables()[2]));
		assertNull(block1.getCompoundDrawables()[2]);

		// Index 3 is the last site. Its header uses the bus name and counts all four pupils riding
		// the route.
		clickSite(act, 3);
		assertEquals("1号校车(4位)", text(act, R.id.site_name));
		assertEquals(Arrays.asList("李乐(yuè)", "张小明", "Tom Smith", "陈思思"), pupils(act));

		// Tapping a pupil row hides the list and opens the panel for that pupil.
		click(users.getChildAt(0));
		assertEquals(View.VISIBLE, act.findViewById(R.id.layout_student).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.user_list_layout).getVisibility());
		assertEquals("李乐(yuè)", text(act, R.id.user_name));
		assertEquals("小一班", text(act, R.id.user_block));
		assertEquals("4", text(act, R.id.relation_count));
		final ViewPager pager = (ViewPager) act.findViewById(R.id.viewPager);
		// Four related people are spread over two pager pages, so their images are gathered from
		// each page's relation_0 row.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(2, pager.getChildCount());
		final List<ImageView> images = new ArrayList<ImageView>();
		for (int page = 0; page < 2; page++) {
			ViewGroup row = (ViewGroup) pager.getChildAt(page).findViewById(R.id.relation_0);
			for (int i = 0; i < row.getChildCount(); i++) {
				images.add((ImageView) row.getChildAt(i).findViewById(R.id.imageview_relation));
			}
		}
		assertEquals(4, images.size());
		final ImageView photo = (ImageView) act.findViewById(R.id.image_user);
		// The photos load asynchronously, so the test idles until the pupil photo and all four
		// relation images have drawables.
		idleUntil("the photos to load", () -> photo.getDrawable() != null
				&& images.stream().allMatch(v -> v.getDrawable() != null));

		click(act.findViewById(R.id.user_name));
		// Tapping the name does not dial directly; it starts an ACTION_DIAL intent carrying the
		// pupil's number as a tel URI.
		Intent dial = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800000002", dial.getDataString());
	}

	@Test
	public void siteButtonsAfterAnArrivalListThoseSites() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is enabled before the activity starts so that the simulated fix reaches
		// it. A fix at these coordinates counts as arriving at the first site, which the
		// current-site button then shows.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		inService(1);
		MainActivity act = startMain();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.98);
		fix.setLongitude(116.37);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		idleUntil("the arrival", () -> text(act, R.id.button_current_site).equals("花园路站(1位)"));
		click(act.findViewById(R.id.image_return));

		// After the arrival, the next-site button lists the following site and the current-site
		// button goes back to the arrival site.
		click(act.findViewById(R.id.button_next_site));
		assertEquals("学院路站(2位)", text(act, R.id.site_name));
		assertEquals(Arrays.asList("张小明", "Tom Smith"), pupils(act));
		click(act.findViewById(R.id.button_current_site));
		assertEquals("花园路站(1位)", text(act, R.id.site_name));
		assertEquals(Arrays.asList("李乐(yuè)"), pupils(act));
	}

	@Test
	public void headerStatusTogglesAboardStatus() throws Exception {
		inService(1);
		MainActivity act = startMain();
		TextView header = (TextView) act.findViewById(R.id.text_header_aboard_status);
		assertEquals(View.VISIBLE, header.getVisibility());
		assertEquals("上车", text(act, R.id.text_header_aboard_status));
		assertEquals(R.drawable.aboard_up_32, drawableRes(header.getCompoundDrawables()[0]));

		// Each tap asks for confirmation with a title naming the current state. The negative
		// button keeps the state and the positive button switches it.
		click(header);
		assertEquals("目前为上车状态，确定要切换为下车状态么？", String.valueOf(shadowOf(latestDialog()).getTitle()));
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("上车", text(act, R.id.text_header_aboard_status));
		click(header);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals("下车", text(act, R.id.text_header_aboard_status));

		click(header);
		assertEquals("目前为下车状态，确定要切换为上车状态么？", String.valueOf(shadowOf(latestDialog()).getTitle()));
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals("上车", text(act, R.id.text_header_aboard_status));

		// turning the terminal keeps the screen (its onDestroy would end the app)
		Configuration turned = new Configuration(act.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The same activity object survives the change and is not destroyed, so an orientation
		// change does not recreate the screen.
		controller.configurationChange(turned);
		assertSame(act, controller.get());
		assertFalse(act.isDestroyed());
	}

	@Test
	public void exitAsksBeforeClosing() throws Exception {
		inService(1);
		MainActivity act = startMain();
		// The exit button and the exit text open the same confirmation, and the negative button
		// leaves the activity running.
		for (int id : new int[] { R.id.button_exit, R.id.text_exit }) {
			click(act.findViewById(id));
			assertEquals("确定要退出吗?", dialogMessage());
			clickDialog(AlertDialog.BUTTON_NEGATIVE);
			assertFalse(act.isFinishing());
		}
		// The previous dialog is remembered so the back key can be shown to open a new one.
		AlertDialog before = latestDialog();
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertTrue(latestDialog() != before && latestDialog().isShowing());
		assertEquals("确定要退出吗?", dialogMessage());
		assertFalse(act.isFinishing());
		// Only the positive button of the exit dialog finishes the activity.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(act.isFinishing());
	}
}
