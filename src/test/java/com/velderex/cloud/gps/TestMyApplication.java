/*
 * Both values are written before super.onCreate, so the application's own start already finds a
 * serial and a charging-on-AC battery state; commit, unlike apply, finishes the preference write
 * before the broadcast is sent.
 */
package com.velderex.cloud.gps;

import android.content.Intent;
import android.os.BatteryManager;

/**
 * The device's part for tests and the start (not project code): the terminal serial a device keeps
 * in its "options" settings after its first start (this machine has no wlan0 to derive it from), and
 * the sticky battery broadcast a device always has.
 */
public class TestMyApplication extends MyApplication {
	public static final int SERIAL_NO = 1001;

	@Override
	public void onCreate() {
		getSharedPreferences(OPTIONS_FILE, MODE_PRIVATE).edit().putInt("serialNo", SERIAL_NO).commit();
		sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		super.onCreate();
	}
}
