/*
 * Checks the Bluetooth card reader that MainActivity connects to when the bus properties name a
 * reader of type 1. bondReaders fakes the phone's bonded devices and routes the bind to the reader
 * SDK's service, and startWithReader stores the reader's name and address and opens the main
 * screen. The tests then drive the service's device through connection and battery messages, cards
 * placed on the reader, and a dropped beep answer. They also cover a disconnect with low battery
 * and a reader of another model that is shown but never bound.
 */
package com.velderex.cloud.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.dk.bleNfc.BleNfcDeviceService;
import com.velderex.cloud.gps.utils.BusProperties;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 6: the Bluetooth card reader (BLENFCReceiver) as MainActivity sets it up. */
public class CardReaderTest extends AppTestSupport {
	private static final String READER = "20:91:48:A1:B2:C3";
	/** Block 0 of card 1000002 (user 2, on the up route): the card id comes first. */
	private static final byte[] CARD_2 = { 0x02, 0x00, 0x0A, 0x00, 0x11, 0x08, 0x04, 0x00 };
	private static final byte[] CARD_3 = { 0x03, 0x00, 0x0A, 0x00, 0x11, 0x08, 0x04, 0x00 };

	private BleNfcDeviceService service;

	/** The phone knows these readers (bonded), and the reader SDK's service binds. */
	private void bondReaders(String... namesAndAddresses) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		Set<BluetoothDevice> bonded = new HashSet<>();
		// Arguments come as name, address pairs, hence the step of two, so the call needs an even
		// count.
		for (int i = 0; i < namesAndAddresses.length; i += 2) {
			BluetoothDevice device = adapter.getRemoteDevice(namesAndAddresses[i + 1]);
			shadowOf(device).setName(namesAndAddresses[i]);
			bonded.add(device);
		}
		shadowOf(adapter).setBondedDevices(bonded);
		// The service is created here and registered as the answer to a bindService for its
		// intent. The app therefore binds to this instance, and the test reaches its device
		// through the field.
		service = Robolectric.setupService(BleNfcDeviceService.class);
		Intent intent = new Intent(app, BleNfcDeviceService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, BleNfcDeviceService.class), service.onBind(intent));
	}

	private MainActivity startWithReader(String name) throws Exception {
		inService(1);
		startCloud();
		BusProperties props = app.getProps();
		// Type 1 and the reader's name and address are stored before startMain, so the screen
		// finds them when it starts.
		props.setNFCReceiverType(1);
		props.setNFCReceiverName(name);
		props.setNFCReceiverAddress(READER);
		return startMain();
	}

	private static String button(MainActivity main) {
		return ((Button) main.findViewById(R.id.button_nfc_receiver)).getText().toString();
	}

	@Test
	public void readerConnectsAndItsCardsAreChecked() throws Exception {
		// Two readers are bonded, and the connected address must be READER, the one stored in the
		// properties, not the other bonded device.
		bondReaders("BLE_NFC_2", "20:91:48:00:00:01", "BLE_NFC_1", READER);
		MainActivity main = startWithReader("BLE_NFC_1");
		idleUntil("the reader's battery", () -> spoken().contains("读卡器电池电量百分之80"));
		assertTrue(spoken().contains("读卡器已连接"));
		assertEquals("已连接", button(main));
		assertEquals(READER, service.bleNfcDevice.getConnectedAddress());

		// placeCard returning true means the card was taken. The greeting, the cloud packet and
		// the newest stored record then all show card 1000002, with exactly one beep.
		assertTrue(service.bleNfcDevice.placeCard(CARD_2));
		idleUntil("the greeting", () -> spoken().stream().anyMatch(s -> s.contains("小朋友")));
		idleUntil("the record sent", () -> cloud.getPackets("card").stream().anyMatch(p -> p.optInt("cardNo") == 1000002));
		assertEquals(1000002, app.getRecordDao().getRecord(app.getRecordDao().getMaxIndex()).getCardNo());
		assertEquals(1, service.bleNfcDevice.getBeepCount());

		// A beep the reader does not answer still leaves it searching for the next card.
		service.bleNfcDevice.dropNextBeepAnswer();
		assertTrue(service.bleNfcDevice.placeCard(CARD_3));
		idleUntil("the second record sent", () -> cloud.getPackets("card").stream().anyMatch(p -> p.optInt("cardNo") == 1000003));
		idleUntil("the card search again", () -> service.bleNfcDevice.isAutoSearchCard());
	}

	@Test
	public void aDroppedReaderIsReportedAndFoundAgain() throws Exception {
		bondReaders("BLE_NFC_1", READER);
		final MainActivity main = startWithReader("BLE_NFC_1");
		idleUntil("the reader's battery", () -> spoken().contains("读卡器电池电量百分之80"));

		// The voltage is lowered before the disconnect, so the reconnection reports a low battery
		// instead of a percentage.
		service.bleNfcDevice.setDeviceBatteryVoltage(3.6);
		service.bleNfcDevice.disconnect();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(spoken().contains("读卡器已断开"));
		assertEquals("未连接", button(main));

		idleUntil("the low battery warning", () -> spoken().contains("读卡器电池电量不足，请及时充电"));
		// Two connection messages, the first connect and the reconnect, show the reader was found
		// again without the test reconnecting it.
		assertEquals(2, spoken().stream().filter("读卡器已连接"::equals).count());
		assertEquals("已连接", button(main));
	}

	@Test
	public void aReaderOfAnotherModelIsShownButNotBound() throws Exception {
		bondReaders("ACR1255U-J1", READER);
		MainActivity main = startWithReader("ACR1255U-J1");
		assertEquals(View.VISIBLE, main.findViewById(R.id.button_nfc_receiver).getVisibility());
		// An empty list of bound connections shows the app never bound the SDK service for this
		// model, while the button is still shown.
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		assertFalse(spoken().contains("读卡器已连接"));
	}
}
