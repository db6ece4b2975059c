package com.velderex.cloud.gps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import cloudstub.CloudStandIn;

/** Job 13: the header logo opens the upgrade screen, which checks version.xml and installs the apk. */
public class UpgradeTest extends AppTestSupport {
	private static final Path APK = Paths.get("stubs/data/files/bus/app.apk");

	private SplashActivity upgradeScreen(Intent intent) {
		return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
	}

	/** Waits for the download dialog, then for the installer it hands the downloaded apk to. */
	private void downloadAndInstall(SplashActivity act, AlertDialog before) throws Exception {
		// Waits for a dialog other than the one shown before the click, which is the download
		// dialog. Null works as before when no dialog was up.
		idleUntil("the download dialog", () -> latestDialog() != before);
		ProgressBar progress = latestDialog().findViewById(R.id.update_progress);
		idleUntil("the installer", () -> shadowOf(act).peekNextStartedActivity() != null);
		// Once the installer has started, the progress bar must read 100 and the download dialog
		// must be dismissed.
		assertEquals(100, progress.getProgress());
		assertFalse(latestDialog().isShowing());
		Intent install = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer is handed a file: URI, so its path can be read directly and compared with
		// the apk.
		assertEquals("file", install.getData().getScheme());
		assertArrayEquals(Files.readAllBytes(APK), Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void aNewerVersionIsDownloadedAndInstalled() throws Exception {
		MainActivity main = startMain();
		main.findViewById(R.id.text_header_logo).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
		// The default of true means a missing extra also fails; false marks entry from the logo
		// rather than a start.
		assertFalse(intent.getBooleanExtra("isSplash", true));

		SplashActivity act = upgradeScreen(intent);
		// The screen opens with a dialog already showing; keeping it lets the wait recognise the
		// next one.
		AlertDialog directions = latestDialog();
		act.findViewById(R.id.button_app_upgrade).performClick();
		idleUntil("the notice dialog", () -> latestDialog() != directions);
		AlertDialog notice = latestDialog();
		assertEquals("发现新版本 1.1，是否更新？", dialogMessage());
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		downloadAndInstall(act, notice);
	}

	@Test
	public void noNewerVersionIsToldButTheDownloadButtonStillInstalls() throws Exception {
		Path dir = Files.createTempDirectory("cloud");
		Path bus = Files.createDirectories(dir.resolve("files/bus"));
		// This version.xml lists version 1 with name 1.0, and the toast below confirms the app
		// sees nothing newer.
		Files.write(bus.resolve("version.xml"), ("<update><version>1</version><name>1.0</name>"
				+ "<url>http://d.gpsvendor.example/bus/app.apk</url></update>").getBytes(StandardCharsets.UTF_8));
		Files.copy(APK, bus.resolve("app.apk"));
		Files.write(dir.resolve("data.json"), data.toString().getBytes(StandardCharsets.UTF_8));
		cloud = new CloudStandIn(dir.resolve("data.json").toFile());
		cloud.start();

		SplashActivity act = upgradeScreen(new Intent(app, SplashActivity.class).putExtra("isSplash", false));
		act.findViewById(R.id.button_app_upgrade).performClick();
		idleUntil("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("已经是最新版本，无需更新", ShadowToast.getTextOfLatestToast());
		// On this path no dialog is shown at all, only the toast.
		assertNull(latestDialog());

		act.findViewById(R.id.button_app_download).performClick();
		downloadAndInstall(act, null);
	}
}
