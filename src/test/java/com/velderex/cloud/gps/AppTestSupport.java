/*
 * Base for the Robolectric tests that drive the real app. Before each test, data is loaded fresh
 * from sample.json so a test can edit it. startCloud writes data to a temporary directory and
 * starts a CloudStandIn on it, and startMain runs the start-up sync and opens MainActivity. After
 * each test the app's timer is cancelled and the cloud stopped. The static helpers poll the main
 * looper with a deadline and read what the app spoke and showed in dialogs.
 */
package com.velderex.cloud.gps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import cloudstub.CloudStandIn;

/** Runs the app as its users do, against the cloud stand-in of stubs/ on a copy of its sample data. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
	protected TestMyApplication app;
	/** The stand-in's data; a test may edit it before startCloud. */
	protected JSONObject data;
	protected CloudStandIn cloud;
	protected ActivityController<MainActivity> controller;

	@Before
	public void loadData() throws Exception {
		app = (TestMyApplication) RuntimeEnvironment.getApplication();
		// Read from disk on every test, so one test's edits never reach the next.
		data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/sample.json")), StandardCharsets.UTF_8));
	}

	@After
	public void stopCloud() {
		// The app's process ends with the test, and its 30 s record resend with it, so no later
		// test's stand-in hears from it.
		((Timer) ReflectionHelpers.getField(app, "timer")).cancel();
		if (cloud != null) {
			cloud.stop();
		}
	}

	protected CloudStandIn startCloud() throws Exception {
		Path dir = Files.createTempDirectory("cloud");
		// The large files are linked rather than copied. The absolute target matters because a
		// relative link target resolves against the temporary directory.
		Files.createSymbolicLink(dir.resolve("files"), Paths.get("stubs/data/files").toAbsolutePath());
		File file = dir.resolve("data.json").toFile();
		// Written once, here, so edits to data made after startCloud never reach this file.
		Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		cloud = new CloudStandIn(file);
		cloud.start();
		return cloud;
	}

	protected JSONObject bus() throws Exception {
		// The first bus of the first domain, which is what inService edits.
		return data.getJSONArray("domains").getJSONObject(0).getJSONArray("buses").getJSONObject(0);
	}

	/** Puts the route of this direction (1 up, 2 down) in service all day and the other out of service. */
	protected void inService(int direction) throws Exception {
		JSONArray routes = bus().getJSONArray("routes");
		for (int i = 0; i < routes.length(); i++) {
			JSONArray route = routes.getJSONArray(i);
			// Each route is a list of stops whose first departure and last arrival set its service
			// window. For direction 2, route 1 gets 00:00:00 to 23:59:59 and route 0 gets 00:00:00
			// to 00:00:00, a window of zero length.
			boolean on = i == direction - 1;
			route.getJSONObject(0).put("departureTime", "00:00:00");
			route.getJSONObject(route.length() - 1).put("arrivalTime", on ? "23:59:59" : "00:00:00");
		}
	}

	/** The start-up sync, then the main screen, as SplashActivity hands on to it. */
	protected MainActivity startMain() throws Exception {
		if (cloud == null) {
			startCloud();
		}
		// The sync must return 0 before the main screen is built.
		assertTrue(app.initData() == 0);
		// setup takes the activity through create, start and resume.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	/** Runs the main looper until the condition holds, while the app's own threads work. */
	protected static void idleUntil(String what, BooleanSupplier condition) throws Exception {
		// A 15-second deadline. The condition is checked after each idle, and the 20 ms sleep
		// gives the app's background threads time to post work.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	protected static List<String> spoken() {
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Returns an empty list when no TextToSpeech has been created yet.
		return tts == null ? new ArrayList<String>() : shadowOf(tts).getSpokenTextList();
	}

	protected static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	protected static String dialogMessage() {
		// String.valueOf turns a null message into "null" instead of throwing.
		return String.valueOf(shadowOf(latestDialog()).getMessage());
	}
}
