/*
 * Drives a Bluetooth LE thermometer through the state it shares with BluetoothHandle: inited,
 * mBluetoothAdapter, mHandler, listeners, reconnectCount and discoverEnd. monitor stores the
 * address and calls connect. On a successful connection the GATT callback discovers services,
 * queues one CCCD write for each notifying characteristic and writes them one after another, each
 * onDescriptorWrite starting the next. Incoming values pass through handleValue. Any failure or
 * disconnect closes that gatt, reports onDisconnect and hands connectRunnable to reconnect, which
 * leads back to connect. discoverDevice runs an LE scan for DISCOVER_PERIOD and then reports each
 * device address once.
 */
package com.velderex.cloud.gps.utils;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

/**
 * 低功耗蓝牙(BLE)体温计. Connects over GATT and turns on every characteristic that notifies; the
 * standard Battery Level's percent goes to the listeners' onBattery, every other value to
 * onDataReceived with the device name.
 */
public class LEBluetoothHandle extends BluetoothHandle {
	private static final String TAG = "LEBluetoothHandle";
	// Client Characteristic Configuration 描述符
	private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

	private String address;
	/**
	 * Replaced on every connect attempt. release closes it and sets it to null.
	 */
	private BluetoothGatt mGatt;
	// 一次只能有一个 GATT 操作, 描述符排队写
	private LinkedList<BluetoothGattDescriptor> pendingDescriptors = new LinkedList<BluetoothGattDescriptor>();

	/**
	 * Kept as a single instance so release can remove a pending retry with
	 * mHandler.removeCallbacks.
	 */
	private Runnable connectRunnable = new Runnable() {
		@Override
		public void run() {
			connect();
		}
	};

	public LEBluetoothHandle(Context context) {
		super(context);
	}

	@Override
	public void monitor(String address) {
		this.address = address;
		connect();
	}

	@Override
	public void release() {
		super.release();
		mHandler.removeCallbacks(connectRunnable);
		if (mGatt != null) {
			mGatt.close();
			mGatt = null;
		}
	}

	private void connect() {
		// When inited is false, nothing is attempted and no retry is scheduled.
		if (inited) {
			Log.i(TAG, "connect " + address);
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
			// autoConnect false asks for a direct connection. The result, success or failure,
			// arrives later in onConnectionStateChange.
			mGatt = device.connectGatt(context, false, gattCallback);
			if (mGatt == null) {
				reconnect(connectRunnable);
			}
		}
	}

	/**
	 * Writes at most one descriptor and removes it from the queue. The chain continues only when
	 * onDescriptorWrite calls back, and it ends once the queue is empty.
	 */
	private void writeNextDescriptor(BluetoothGatt gatt) {
		synchronized (pendingDescriptors) {
			if (!pendingDescriptors.isEmpty()) {
				gatt.writeDescriptor(pendingDescriptors.poll());
			}
		}
	}

	private void handleValue(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
		if (BATTERY_LEVEL_UUID.equals(characteristic.getUuid())) {
			// Battery Level 是一个无符号字节, 即百分比本身
			for (BluetoothListener l : listeners) {
				// Masking keeps readings above 127 positive: the byte 0x64 gives 100, and 0xC8
				// gives 200 rather than -56.
				l.onBattery(value[0] & 0xff);
			}
		} else {
			onDataReceived(gatt.getDevice().getName(), value);
		}
	}

	private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.i(TAG, "onConnectionStateChange " + status + " " + newState);
			// Resets the count that reconnect works from, then discovers services. Notifications
			// can be enabled only after discovery.
			if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
				reconnectCount = 0;
				onConnect();
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
				gatt.close();
				onDisconnect();
				reconnect(connectRunnable);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			synchronized (pendingDescriptors) {
				// Clears any queue left from an earlier discovery, so descriptors from a previous
				// connection are never written on this one.
				pendingDescriptors.clear();
				for (BluetoothGattService service : gatt.getServices()) {
					for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
						// Only characteristics with NOTIFY are enabled; indicate-only ones are
						// skipped. setCharacteristicNotification is local to the phone, so the
						// CCCD write is what tells the device to send.
						if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
							gatt.setCharacteristicNotification(characteristic, true);
							BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD_UUID);
							if (descriptor != null) {
								descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
								pendingDescriptors.add(descriptor);
							}
						}
					}
				}
			}
			// Called outside the lock, and starts the write chain.
			writeNextDescriptor(gatt);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// The status is ignored, so one failed write does not stop the remaining descriptors
			// from being written.
			writeNextDescriptor(gatt);
		}

		// API 33 起平台只调用这个
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			handleValue(gatt, characteristic, value);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Here the value is read from the characteristic object rather than passed in.
			handleValue(gatt, characteristic, characteristic.getValue());
		}
	};

	@Override
	public void discoverDevice(final DiscoverListener discoverListener) {
		// Keyed by address, so repeated scan results for one device keep a single entry, in the
		// order first seen.
		final Map<String, BluetoothDevice> found = new LinkedHashMap<String, BluetoothDevice>();
		final BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
		final ScanCallback scanCallback = new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				// discoverEnd reads this map on mHandler, so both sides lock on it.
				synchronized (found) {
					found.put(result.getDevice().getAddress(), result.getDevice());
				}
			}
		};
		// 蓝牙未开启时没有 scanner, 到时返回空列表
		if (scanner != null) {
			scanner.startScan(scanCallback);
		}
		// Stored in the shared field and cleared when it runs, so it is non-null only while a
		// search is pending.
		discoverEnd = new Runnable() {
			@Override
			public void run() {
				discoverEnd = null;
				if (scanner != null) {
					scanner.stopScan(scanCallback);
				}
				synchronized (found) {
					// The scan is always stopped, but the listener is called only while the handle
					// is still inited.
					if (inited) discoverListener.onDiscover(new ArrayList<BluetoothDevice>(found.values()));
				}
			}
		};
		mHandler.postDelayed(discoverEnd, DISCOVER_PERIOD);
	}
}
