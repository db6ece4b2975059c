package com.velderex.cloud.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.widget.TextView;

import com.velderex.cloud.gps.utils.BusProperties;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartupTest extends AppTestSupport {

	private static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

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

		assertEquals(6, app.getRecordDao().getUserCount());
		assertEquals(3, app.getRecordDao().getGradeCount());
		BusProperties props = app.getProps();
		assertEquals("阳光幼儿园", props.getDomainName());
		assertEquals("http://check.service.example:8090/upload", props.getUploadUrl());
		assertEquals(1, app.getRegularBus().length());
		assertTrue(props.getSyncBusData().contains("1号校车"));
		assertEquals("使用单位：阳光幼儿园", text(splash(), R.id.text_domainName));
	}
}
