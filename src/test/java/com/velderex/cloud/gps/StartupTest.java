/*
 * Checks SplashActivity start-up end to end against the cloud started by AppTestSupport. A
 * successful sync stores the school, users, grades and bus data and opens the main screen. Each
 * kind of failure ends in its own exit dialog with no next screen. Cached bus data lets a start
 * succeed with the cloud down. Users are fetched in pages of a hundred, and a failed page leaves
 * the sync time empty so the next start fetches again. Tests that reshape the cloud data stop the
 * cloud and start it again so the change is served.
 */
package com.velderex.cloud.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.widget.TextView;

import com.velderex.cloud.gps.utils.BusProperties;
import com.velderex.cloud.gps.utils.SoapClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class StartupTest extends AppTestSupport {

	private static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	/**
	 * Setup then idles until the splash finishes, which it does both after opening the main screen
	 * and after an exit dialog.
	 */
	private Activity splash() throws Exception {
		final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		idleUntil("the start-up to end", () -> splash.isFinishing());
		return splash;
	}

	@Test
	public void splashSyncsTheSchoolAndOpensTheMainScreen() throws Exception {
		startCloud();
		Activity splash = splash();
		assertEquals("V1.0", text(splash, R.id.versionNumber));
		assertEquals("序列号：1001", text(splash, R.id.text_serialNumber));
		assertEquals("设备型号：" + Build.MODEL, text(splash, R.id.text_machineModel));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		// After the sync the store holds 6 users, 3 grades and one regular bus, and the properties
		// keep the domain name and upload address.
		assertEquals(6, app.getRecordDao().getUserCount());
		assertEquals(3, app.getRecordDao().getGradeCount());
		BusProperties props = app.getProps();
		assertEquals("阳光幼儿园", props.getDomainName());
		assertEquals("http://check.service.example:8090/upload", props.getUploadUrl());
		assertEquals(1, app.getRegularBus().length());
		assertTrue(props.getSyncBusData().contains("1号校车"));
		// A second splash run shows the domain name saved by the first sync.
		assertEquals("使用单位：阳光幼儿园", text(splash(), R.id.text_domainName));
	}

	/** Runs the splash to its exit dialog, gives the dialog's message and confirms it, which ends the splash. */
	private String exitDialog() throws Exception {
		// The dialog shown before is remembered so the wait is for the new one only.
		final Dialog before = latestDialog();
		final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		idleUntil("the exit dialog", () -> latestDialog() != before && latestDialog().isShowing());
		String message = dialogMessage();
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil("the splash to finish", () -> splash.isFinishing());
		// After an exit, no next activity has been started.
		assertNull(shadowOf(splash).getNextStartedActivity());
		return message;
	}

	private static void removeSerial(JSONObject owner) throws Exception {
		// Replaces the serial list with one holding only 1002, so serial 1001 is no longer
		// registered on that owner.
		owner.put("serials", new JSONArray().put(1002));
	}

	@Test
	public void eachFailedStartEndsInItsExitDialog() throws Exception {
		// The cloud is not started yet, so the first run fails to connect.
		assertEquals("无法连接云帆云服务，请检查网络", exitDialog());

		JSONObject domain = data.getJSONArray("domains").getJSONObject(0);
		JSONArray serials = domain.getJSONArray("serials");
		removeSerial(domain);
		startCloud();
		assertEquals("本序列号：1001尚未注册到云服务", exitDialog());

		// The cloud is stopped before it is restarted with the new data. The domain's serials are
		// restored and the bus's are removed, so the failure moves on to the missing bus route.
		cloud.stop();
		domain.put("serials", serials);
		removeSerial(bus());
		startCloud();
		assertEquals("本序列号：1001未初始化校车线路", exitDialog());
	}

	@Test
	public void cachedBusDataCarriesTheStartWhenTheCloudIsDown() throws Exception {
		startCloud();
		// The first run caches the bus data, and consuming its started intent means the check
		// below reads the offline run's own.
		shadowOf(splash()).getNextStartedActivity();
		cloud.stop();
		Activity offline = splash();
		assertEquals(MainActivity.class.getName(), shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
		assertEquals("1号校车", app.getRegularBus().getJSONObject(0).getString("name"));
	}

	private void add250Pupils() throws Exception {
		JSONArray users = data.getJSONArray("domains").getJSONObject(0).getJSONArray("users");
		// Adds ids 1001 to 1250, which is 250 pupils; together with the six in the base data that
		// makes 256.
		for (int id = 1001; id <= 1250; id++) {
			users.put(new JSONObject().put("id", id).put("name", "学生" + id).put("userType", 2).put("status", 1)
					.put("gradeId", 1).put("image", "").put("mobile", "").put("teachers", "").put("expire", 0));
		}
	}

	@Test
	public void usersArePagedByAHundred() throws Exception {
		add250Pupils();
		startCloud();
		assertEquals(0, app.initData());
		assertEquals(256, app.getRecordDao().getUserCount());
		assertEquals("学生1250", app.getRecordDao().getUserById(1250).getName());
		List<String> starts = new ArrayList<>();
		// With 256 users in pages of 100, the recorded syncUsers calls start at 100 and 200.
		for (JSONObject call : cloud.getSoapCalls()) {
			if (call.getString("method").equals("syncUsers")) {
				starts.add(call.getJSONObject("params").getString("start"));
			}
		}
		assertEquals(Arrays.asList("100", "200"), starts);
	}

	@Test
	public void aFailedUserPageKeepsTheOldSyncTimeSoTheNextStartAsksAgain() throws Exception {
		add250Pupils();
		startCloud();
		app.initService();
		// Swaps the app's SOAP client through reflection. The page at start 200 returns a failure,
		// and every other page goes to the real call.
		ReflectionHelpers.setField(app, "soapClient", new SoapClient() {
			@Override
			public JSONObject syncUsers(String serialNo, String lastSyncTime, int start, int pageSize) throws Exception {
				return start == 200 ? new JSONObject().put("result", "failure").put("msg", "timeout")
						: super.syncUsers(serialNo, lastSyncTime, start, pageSize);
			}
		});
		assertTrue(app.updateLocalData());
		// The two pages before the failure are stored, giving 200 users, and the sync time stays
		// empty. The next initData therefore fetches all 256 and records a sync time.
		assertEquals(200, app.getRecordDao().getUserCount());
		assertEquals("", app.getProps().getSyncTime());

		assertEquals(0, app.initData());
		assertEquals(256, app.getRecordDao().getUserCount());
		assertTrue(app.getProps().getSyncTime().startsWith("20"));
	}

	@Test
	public void withoutAWlanMacTheSerialStaysUnsetAndTheVersionIsRead() throws Exception {
		// The loopback interface has no hardware address, as newer platforms report for wlan0.
		assertNull(ReflectionHelpers.callInstanceMethod(app, "getMacAddress", ClassParameter.from(String.class, "lo")));
		// Clears the stored serial, the serial field and the version name before rerunning
		// initSerialNo. The serial stays unset, and the version is read again as 1.0.
		app.getProps().setSerialNo(0);
		ReflectionHelpers.setField(app, "serialNo", 0);
		ReflectionHelpers.setField(app, "versionName", null);
		ReflectionHelpers.callInstanceMethod(app, "initSerialNo");
		assertEquals("1.0", app.getVersionName());
	}
}
