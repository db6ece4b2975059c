/*
 * Drives PreferenceActivity's Bluetooth options against the shadow adapter, with three named
 * devices added as LE scan results. The first test searches twice for a thermometer and once for a
 * card reader. It checks the list layout and that a non-thermometer is refused without storing an
 * address, then that the right names and addresses are stored. The second test leaves the screen
 * during a search. It checks that the scan callback is gone and that no device list appears after
 * the search period passes.
 */
package com.velderex.cloud.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.velderex.cloud.gps.utils.BusProperties;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 12: the thermometer and the card reader chosen from a Bluetooth search in the preferences. */
public class BluetoothSelectTest extends AppTestSupport {
	/**
	 * Three distinct addresses so each list entry can be told apart by its "name(address)" text.
	 */
	private static final String THERMO = "00:11:22:33:44:01", PHONE = "00:11:22:33:44:02", READER = "00:11:22:33:44:03";

	private Activity prefs;

	private void nearby(BluetoothAdapter adapter, String address, String name) {
		BluetoothDevice d = adapter.getRemoteDevice(address);
		shadowOf(d).setName(name);
		// A result with no scan record, an RSSI of -50 and a zero timestamp, added to the shadow
		// scanner for the app's scan to report.
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(d, null, -50, 0));
	}

	/** Clicks the option, checks the searching dialog, lets the search run out and returns the device list. */
	private ShadowAlertDialog search(int option) {
		prefs.findViewById(option).performClick();
		assertEquals("正在搜索蓝牙设备，请稍候...", shadowOf(latestDialog()).getTitle().toString());
		// Ten seconds on the main looper's clock must cover the search period so the posted end of
		// the search runs and shows the list.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
		ShadowAlertDialog list = shadowOf(latestDialog());
		assertEquals("请选择要使用的蓝牙设备", list.getTitle().toString());
		return list;
	}

	@Test
	public void thermometerAndCardReaderAreChosenFromTheSearch() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		nearby(adapter, THERMO, "BF4030");
		nearby(adapter, PHONE, "Phone");
		nearby(adapter, READER, "BLE_NFC_01");
		BusProperties props = app.getProps();
		// Set before the screen is built, so the screen uses these settings from the start.
		props.setBluetoothMode(1);
		props.setNFCReceiverType(1);
		prefs = Robolectric.buildActivity(PreferenceActivity.class).setup().get();

		ShadowAlertDialog list = search(R.id.body_temp_option);
		List<String> items = strings(list.getItems());
		assertEquals("不使用", items.get(0));
		// Compared as a set because the scan order is not fixed. The first entry is always the
		// "不使用" option.
		assertEquals(new HashSet<>(Arrays.asList("BF4030(" + THERMO + ")", "Phone(" + PHONE + ")",
				"BLE_NFC_01(" + READER + ")")), new HashSet<>(items.subList(1, items.size())));
		// A device the thermometer check refuses gives a "设置失败" toast and leaves the address
		// unset.
		pick(list, "Phone(");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("设置失败"));
		assertTrue(props.getBluetoothAddress() == null || props.getBluetoothAddress().isEmpty());

		// Each pick needs a new search, since the list dialog closes after a choice.
		pick(search(R.id.body_temp_option), "BF4030(");
		assertEquals("体温计已设定，请退出应用后重新打开。", ShadowToast.getTextOfLatestToast());
		assertEquals("BF4030", props.getBluetoothName());
		assertEquals(THERMO, props.getBluetoothAddress());

		pick(search(R.id.card_address_option), "BLE_NFC_01(");
		assertEquals("NFC读卡器已设定，请退出应用后重新打开。", ShadowToast.getTextOfLatestToast());
		assertEquals("BLE_NFC_01", props.getNFCReceiverName());
		assertEquals(READER, props.getNFCReceiverAddress());
	}

	@Test
	public void leavingTheScreenEndsItsSearch() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		nearby(adapter, THERMO, "BF4030");
		app.getProps().setBluetoothMode(1);
		ActivityController<PreferenceActivity> screen = Robolectric.buildActivity(PreferenceActivity.class).setup();
		screen.get().findViewById(R.id.body_temp_option).performClick();
		Dialog searching = latestDialog();
		// Exactly one scan callback is registered while the search runs.
		assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());

		screen.pause().stop().destroy();
		// Destroying the screen removes the callback before the search period ends.
		assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
		// The searching dialog is still the latest dialog, so no device list was shown after the
		// screen went away.
		assertSame(searching, latestDialog());
	}

	private static List<String> strings(CharSequence[] items) {
		List<String> s = new ArrayList<>();
		for (CharSequence item : items) {
			s.add(item.toString());
		}
		return s;
	}

	/**
	 * Matches by prefix because each item also carries the address. A missing entry fails with the
	 * full list in the message.
	 */
	private static void pick(ShadowAlertDialog list, String prefix) {
		List<String> items = strings(list.getItems());
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).startsWith(prefix)) {
				list.clickOnItem(i);
				return;
			}
		}
		throw new AssertionError(prefix + " not listed in " + items);
	}
}
