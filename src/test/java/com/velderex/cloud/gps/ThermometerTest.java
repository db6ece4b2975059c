/*
 * Drives MainActivity's thermometer handling through Robolectric's Bluetooth shadows. start()
 * pairs a shadow device in BusProperties and opens the main screen. The LE test then pushes GATT
 * notifications through the app's own callback, and the classic tests write bytes into the RFCOMM
 * socket's input feeder. Each reading is checked in three places: the body-temperature button
 * text, the list spoken() returns, and the stored CardRecord or cloud packet. Card taps go through
 * onNewIntent with a mock NFC tag, so a reading can be tied to the card tapped last.
 */
package com.velderex.cloud.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.velderex.cloud.gps.obj.CardRecord;
import com.velderex.cloud.gps.utils.BusProperties;

import java.io.OutputStream;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Job 7: the Bluetooth thermometer on the main screen, LE (mode 1) and classic (mode 0). */
public class ThermometerTest extends AppTestSupport {
	/**
	 * The same address goes to the shadow device and to the preferences, so the app's lookup by
	 * stored address reaches the device configured here.
	 */
	private static final String ADDR = "00:11:22:33:44:55";
	/**
	 * The asserts read these frames as 36.5, 37.8 and 39.0 degrees. The frame that fails its
	 * checksum further down differs from T365 only in its last byte.
	 */
	private static final byte[] T365 = { (byte) 0xFF, 0x01, 0x6D, 0x6C };
	private static final byte[] T378 = { (byte) 0xFF, 0x01, 0x7A, 0x7B };
	private static final byte[] T390 = { (byte) 0xFF, 0x01, (byte) 0x86, (byte) 0x87 };

	/**
	 * Used as both the shadow device's name and the stored Bluetooth name; the FSRKB test changes
	 * it before start() to select the 13-byte frame format.
	 */
	private String model = "BF4030";
	private BluetoothDevice device;
	private MainActivity main;

	/**
	 * Puts a 16-bit id onto the Bluetooth base UUID; for example, 0x2902 gives
	 * 00002902-0000-1000-8000-00805f9b34fb.
	 */
	private static UUID uuid(int id) {
		return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
	}

	/** A thermometer of the model paired in the preferences, then the main screen on the up route in service. */
	private void start(int mode) throws Exception {
		// The adapter is enabled and the device named before inService and startMain, so
		// everything is in place when the main screen begins connecting.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(ADDR);
		shadowOf(device).setName(model);
		BusProperties props = app.getProps();
		props.setBluetoothMode(mode);
		props.setBluetoothName(model);
		props.setBluetoothAddress(ADDR);
		inService(1);
		main = startMain();
	}

	private String button() {
		// Runs queued main-looper work first, so the text includes whatever the Bluetooth
		// callbacks posted.
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) main.findViewById(R.id.button_body_temp)).getText().toString();
	}

	/**
	 * 0x2902 is the standard Client Characteristic Configuration descriptor, the one a client
	 * writes to turn notifications on, so each characteristic is given one.
	 */
	private static BluetoothGattCharacteristic notifying(int id) {
		BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid(id),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		ch.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
		return ch;
	}

	/** A pupil taps card 1000003 (张小明, on the up route) on the built-in reader. */
	private void tapCard() {
		// createMockTag is a hidden factory and is reached by reflection. The id 03 00 0A 00 uses
		// the layout UdpRequestsTest.tapCard builds: low part 3, then 1000003 / 100000 = 10 =
		// 0x0A, giving card 1000003.
		Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
				ClassParameter.from(byte[].class, new byte[] { 0x03, 0x00, 0x0A, 0x00 }),
				ClassParameter.from(int[].class, new int[] { 1 }),
				ClassParameter.from(Bundle[].class, new Bundle[] { new Bundle() }),
				ClassParameter.from(long.class, 0L));
		Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
		ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ClassParameter.from(Intent.class, intent));
	}

	@Test
	public void leThermometerReadingIsSpokenStoredAgainstTheCardAndSent() throws Exception {
		start(1);
		// The app has already called connectGatt during start(), so get(0) is its connection, and
		// the callback taken from it is the app's own.
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		BluetoothGattService svc = new BluetoothGattService(uuid(0xFFF0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic temp = notifying(0xFFF1);
		// 0x2A19 is the standard Battery Level characteristic, one byte of percent, which is why
		// 0x50 is expected to be spoken as 80.
		BluetoothGattCharacteristic battery = notifying(0x2A19);
		svc.addCharacteristic(temp);
		svc.addCharacteristic(battery);
		// The service is added before the connection is reported, so discovery after connecting
		// finds both characteristics.
		shadowOf(gatt).addDiscoverableService(svc);
		shadowOf(gatt).notifyConnection(ADDR);
		assertEquals("已连接", button());
		assertTrue(spoken().contains("体温计已连接"));

		BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
		callback.onCharacteristicChanged(gatt, battery, new byte[] { 0x50 });
		assertTrue(spoken().contains("体温计电量百分之80"));
		callback.onCharacteristicChanged(gatt, battery, new byte[] { 0x5A });
		assertTrue(spoken().contains("体温计电量百分之90"));

		tapCard();
		// Record 0 right after the tap is the record the tap made. After the reading, record 0
		// carries type 14 and the temperature but keeps this record's check time.
		CardRecord check = app.getRecordDao().getRecord(0);
		assertEquals(1000003, check.getCardNo());
		callback.onCharacteristicChanged(gatt, temp, T365);
		assertEquals("36.5", button());
		assertTrue(spoken().contains("张小明体温36.5度，体温正常"));
		CardRecord rec = app.getRecordDao().getRecord(0);
		assertEquals(14, rec.getRecordType());
		assertEquals(1000003, rec.getCardNo());
		assertEquals(36.5f, rec.getBodyTemp(), 0.01f);
		assertEquals(check.getCheckTime(), rec.getCheckTime());
		idleUntil("the temperature packet", () -> tempPackets().size() == 1);
		assertEquals(36.5, tempPackets().get(0).getDouble("bodyTemp"), 0.01);
		assertEquals(1000003, tempPackets().get(0).getInt("cardNo"));

		// Two readings in a row: each is spoken with its own band, and the button keeps only the
		// last.
		callback.onCharacteristicChanged(gatt, temp, T378);
		callback.onCharacteristicChanged(gatt, temp, T390);
		assertTrue(spoken().contains("张小明体温37.8度，低热"));
		assertTrue(spoken().contains("张小明体温39.0度，发烧"));
		assertEquals("39.0", button());

		// a frame failing its checksum changes nothing
		int said = spoken().size(), idx = app.getRecordDao().getRecord(0).getIdx();
		// The speech count and the newest record's idx were taken just before this frame, so any
		// phrase or record it caused would change them.
		callback.onCharacteristicChanged(gatt, temp, new byte[] { (byte) 0xFF, 0x01, 0x6D, 0x00 });
		assertEquals("39.0", button());
		assertEquals(said, spoken().size());
		assertEquals(idx, app.getRecordDao().getRecord(0).getIdx());

		// lost: shown and spoken, then connected again after the reconnect period
		shadowOf(gatt).notifyDisconnection(ADDR);
		// A disconnect is reported straight to the button text and to speech, with no reconnect
		// yet.
		assertEquals("未连接", button());
		assertTrue(spoken().contains("体温计已断开"));
		// Ten seconds of looper time pass; a second entry in getBluetoothGatts then shows the app
		// called connectGatt again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
		assertEquals(2, shadowOf(device).getBluetoothGatts().size());
	}

	/**
	 * Keeps only card packets whose recordType is 14, the type a temperature reading was stored
	 * with above. Packets with no recordType count as 0 and are dropped.
	 */
	private List<JSONObject> tempPackets() {
		List<JSONObject> list = cloud.getPackets("card");
		list.removeIf(p -> p.optInt("recordType") != 14);
		return list;
	}

	@Test
	public void classicThermometerStreamIsCutIntoFrames() throws Exception {
		start(0);
		// 00001101-0000-1000-8000-00805F9B34FB is the standard Serial Port Profile UUID.
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(
				UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		idleUntil("the thermometer to connect", () -> "已连接".equals(button()));
		assertTrue(spoken().contains("体温计已连接"));
		OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
		// two 4-byte BF4030 frames arriving as 3 + 5 bytes
		feeder.write(new byte[] { T365[0], T365[1], T365[2] });
		// T365's last byte arrives in the same write as all of T378, so the reader has to keep the
		// partial frame across reads rather than treat each read as one frame.
		feeder.write(new byte[] { T365[3], T378[0], T378[1], T378[2], T378[3] });
		feeder.flush();
		idleUntil("both readings", () -> spoken().contains("体温37.8度，低热"));
		assertTrue(spoken().contains("体温36.5度，体温正常"));
		assertEquals("37.8", button());
		// Closing the feeder ends the socket's input stream, and the button is expected to go back
		// to disconnected.
		feeder.close();
		idleUntil("the disconnection", () -> "未连接".equals(button()));
	}

	@Test
	public void classicFsrkbFramesAreThirteenBytes() throws Exception {
		// Set before start(), because start() copies the model into the device name and the
		// preferences.
		model = "FSRKB-EWQ01";
		start(0);
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(
				UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		idleUntil("the thermometer to connect", () -> "已连接".equals(button()));
		OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
		// 36.6 in bytes 5 and 6, bytes 1 to 11 checked by byte 12
		feeder.write(new byte[] { 0x55, 0, 0, 0, 0, 0x01, 0x6E, 0, 0, 0, 0, 0, 0x6F });
		feeder.flush();
		idleUntil("the reading", () -> spoken().contains("体温36.6度，体温正常"));
	}
}
