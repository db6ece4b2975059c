/*
 * Fires the boot-completed broadcast under a faked device model and checks which activity the app
 * starts in answer: none on HR735, and the splash screen in a new task on HR707.
 */
package com.velderex.cloud.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

public class BootTest extends AppTestSupport {

	/**
	 * The model is set before the broadcast because the answer depends on it; idling the main
	 * looper delivers the broadcast before the next started activity is read, which is null when
	 * nothing started.
	 */
	private Intent boot(String model) {
		ShadowBuild.setModel(model);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void bootStartsTheSplashOnlyOnHr707() {
		assertNull(boot("HR735"));
		Intent started = boot("HR707");
		assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
