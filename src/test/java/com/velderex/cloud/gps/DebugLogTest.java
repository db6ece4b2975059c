/*
 * Checks that domain 489 turns on capturing the app's log into a daily file on external storage,
 * that a service start under another domain stops it, and that resetDebug starts it again only
 * once it has stopped.
 */
package com.velderex.cloud.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class DebugLogTest extends AppTestSupport {

	@Test
	public void domain489CapturesTheLogUntilSwitchedOff() throws Exception {
		// The file name carries the current day in yyyy-MM-dd form.
		File log = new File(Environment.getExternalStorageDirectory(),
				"velderex/logs/bus/bus-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
		app.getProps().setDomainId(489);
		startCloud();
		assertEquals(0, app.initData());
		assertTrue(log.isFile());

		// The sync stored the school's domain 35, so the next service start switches the capture off.
		assertEquals(35, app.getProps().getDomainId());
		app.initService();
		assertTrue(log.delete());
		app.resetDebug();
		assertFalse(log.exists());

		// Only a stopped capture starts anew, into a new file.
		app.getProps().setDomainId(489);
		app.resetDebug();
		assertTrue(log.isFile());

		app.getProps().setDomainId(35);
		// Ends with domain 35 and a reset, leaving the capture off.
		app.resetDebug();
	}
}
