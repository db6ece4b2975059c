package com.velderex.cloud.gps.utils;

import android.bluetooth.BluetoothAdapter;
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
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 低功耗蓝牙(BLE)体温计. Connects over GATT, turns on every characteristic that notifies or
 * indicates, and hands the standard Battery Level to onBattery and everything else to
 * onDataReceived with the device name. A lost or failed connection is retried every
 * RECONNECT_PERIOD until release().
 */
public class LEBluetoothHandle extends BluetoothHandle {
	private static final String TAG = "LEBluetoothHandle";
	// 搜索设备的时长
	private static final int DISCOVER_PERIOD = 10000;
	// 连续失败这么多次就重启一次蓝牙
	private static final int RESET_COUNT = 5;
	// Client Characteristic Configuration 描述符
	private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	// 标准电量特征值 Battery Level
	private static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

	private volatile String address;
	private volatile BluetoothGatt mGatt;
	// 当前连接的回调, 旧连接的回调不再处理
	private volatile GattCallback mGattCallback;

	private final Runnable reconnectRunnable = new Runnable() {
		@Override
		public void run() {
			Log.i(TAG, "reconnect " + reconnectCount);
			connect();
		}
	};

	public LEBluetoothHandle(Context context) {
		super(context);
	}

	@Override
	public void monitor(String address) {
		Log.i(TAG, "monitor " + address);
		this.address = address;
		mHandler.removeCallbacks(reconnectRunnable);
		closeGatt();
		connect();
	}

	@Override
	public void release() {
		super.release();
		mHandler.removeCallbacks(reconnectRunnable);
		closeGatt();
	}

	private void connect() {
		if (!inited || address == null) {
			return;
		}
		BluetoothDevice device;
		try {
			device = mBluetoothAdapter.getRemoteDevice(address);
		} catch (IllegalArgumentException e) {
			Log.i(TAG, "invalid address " + address);
			return;
		}
		Log.i(TAG, "connect " + address);
		GattCallback callback = new GattCallback(device);
		mGattCallback = callback;
		BluetoothGatt gatt;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// 双模设备也走 LE
			gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
		} else {
			gatt = device.connectGatt(context, false, callback);
		}
		if (gatt == null) {
			// 蓝牙未开启等, 稍后再试
			Log.i(TAG, "connectGatt failed");
			callback.closed = true;
			mGattCallback = null;
			scheduleReconnect();
			return;
		}
		if (!callback.closed) {
			mGatt = gatt;
		}
	}

	private void closeGatt() {
		GattCallback callback = mGattCallback;
		mGattCallback = null;
		if (callback != null) {
			callback.closed = true;
		}
		BluetoothGatt gatt = mGatt;
		mGatt = null;
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
		}
	}

	private void scheduleReconnect() {
		if (!inited) {
			return;
		}
		reconnectCount++;
		if (reconnectCount % RESET_COUNT == 0) {
			// 连续失败多次, 重启蓝牙
			resetBluetooth();
		}
		mHandler.removeCallbacks(reconnectRunnable);
		mHandler.postDelayed(reconnectRunnable, RECONNECT_PERIOD);
	}

	/**
	 * One per connection attempt, so callbacks from a gatt that has been closed are ignored.
	 */
	private class GattCallback extends BluetoothGattCallback {
		private final BluetoothDevice device;
		// 一次只能有一个 GATT 操作, 描述符排队写
		private final LinkedList<BluetoothGattDescriptor> pendingDescriptors = new LinkedList<BluetoothGattDescriptor>();
		private volatile boolean closed = false;

		GattCallback(BluetoothDevice device) {
			this.device = device;
		}

		private boolean isCurrent() {
			return !closed && this == mGattCallback;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.i(TAG, "onConnectionStateChange status " + status + " newState " + newState);
			if (!isCurrent()) {
				return;
			}
			if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
				reconnectCount = 0;
				onConnect();
				if (!gatt.discoverServices()) {
					Log.i(TAG, "discoverServices failed");
				}
			} else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
				// 断开或连接失败: 关闭后重连
				closed = true;
				if (mGattCallback == this) {
					mGattCallback = null;
				}
				if (mGatt == gatt) {
					mGatt = null;
				}
				gatt.close();
				scheduleReconnect();
				onDisconnect();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.i(TAG, "onServicesDiscovered status " + status);
			if (!isCurrent() || status != BluetoothGatt.GATT_SUCCESS) {
				return;
			}
			synchronized (pendingDescriptors) {
				pendingDescriptors.clear();
				for (BluetoothGattService service : gatt.getServices()) {
					for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
						int properties = characteristic.getProperties();
						boolean notify = (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
						boolean indicate = (properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
						if (!notify && !indicate) {
							continue;
						}
						boolean enabled = gatt.setCharacteristicNotification(characteristic, true);
						Log.i(TAG, "notification " + characteristic.getUuid() + " " + enabled);
						BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD_UUID);
						if (descriptor != null) {
							descriptor.setValue(notify ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
									: BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
							pendingDescriptors.add(descriptor);
						}
					}
				}
			}
			writeNextDescriptor(gatt);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			Log.i(TAG, "onDescriptorWrite " + descriptor.getCharacteristic().getUuid() + " status " + status);
			if (isCurrent()) {
				writeNextDescriptor(gatt);
			}
		}

		private void writeNextDescriptor(BluetoothGatt gatt) {
			synchronized (pendingDescriptors) {
				BluetoothGattDescriptor descriptor;
				while ((descriptor = pendingDescriptors.poll()) != null) {
					// 写成功就等 onDescriptorWrite 再写下一个
					if (gatt.writeDescriptor(descriptor)) {
						return;
					}
					Log.i(TAG, "writeDescriptor failed " + descriptor.getCharacteristic().getUuid());
				}
			}
		}

		/**
		 * API 33 及以上: the platform calls only this one (it is not passed on to the old one).
		 */
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
				byte[] value) {
			handleValue(characteristic, value);
		}

		/**
		 * API 32 及以下: the value has been put into the characteristic.
		 */
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			handleValue(characteristic, characteristic.getValue());
		}

		private void handleValue(BluetoothGattCharacteristic characteristic, byte[] value) {
			if (!isCurrent() || value == null || value.length == 0) {
				return;
			}
			if (BATTERY_LEVEL_UUID.equals(characteristic.getUuid())) {
				try {
					onBattery(value);
				} catch (NumberFormatException e) {
					// onBattery 只认十进制样子的十六进制文本
					Log.i(TAG, "battery value not understood: " + e.getMessage());
				}
			} else {
				try {
					onDataReceived(device.getName(), value);
				} catch (ArrayIndexOutOfBoundsException e) {
					// 帧太短
					Log.i(TAG, "frame too short: " + value.length);
				}
			}
		}
	}

	@Override
	public void discoverDevice(final DiscoverListener discoverListener) {
		final Map<String, BluetoothDevice> found = new LinkedHashMap<String, BluetoothDevice>();
		final Runnable stopScan;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			stopScan = startScan(found);
		} else {
			stopScan = startLeScan(found);
		}
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				List<BluetoothDevice> devices;
				if (stopScan != null) {
					stopScan.run();
					synchronized (found) {
						devices = new ArrayList<BluetoothDevice>(found.values());
					}
				} else {
					// 无法扫描, 返回已配对的设备
					devices = getDevices();
				}
				Log.i(TAG, "discover " + devices.size() + " devices");
				discoverListener.onDiscover(devices);
			}
		}, DISCOVER_PERIOD);
	}

	/**
	 * Starts a scan and returns what stops it, or null when scanning can't start.
	 */
	private Runnable startScan(final Map<String, BluetoothDevice> found) {
		final BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
		if (scanner == null) {
			Log.i(TAG, "no le scanner");
			return null;
		}
		final ScanCallback scanCallback = new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				addDevice(found, result.getDevice());
			}

			@Override
			public void onBatchScanResults(List<ScanResult> results) {
				for (ScanResult result : results) {
					addDevice(found, result.getDevice());
				}
			}

			@Override
			public void onScanFailed(int errorCode) {
				Log.i(TAG, "scan failed " + errorCode);
			}
		};
		try {
			scanner.startScan(scanCallback);
		} catch (IllegalStateException e) {
			// 蓝牙未开启
			Log.i(TAG, "startScan failed: " + e.getMessage());
			return null;
		}
		return new Runnable() {
			@Override
			public void run() {
				try {
					scanner.stopScan(scanCallback);
				} catch (IllegalStateException e) {
					Log.i(TAG, "stopScan failed: " + e.getMessage());
				}
			}
		};
	}

	/**
	 * API 21 以下没有 BluetoothLeScanner.
	 */
	private Runnable startLeScan(final Map<String, BluetoothDevice> found) {
		final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
				addDevice(found, device);
			}
		};
		if (!mBluetoothAdapter.startLeScan(leScanCallback)) {
			Log.i(TAG, "startLeScan failed");
			return null;
		}
		return new Runnable() {
			@Override
			public void run() {
				mBluetoothAdapter.stopLeScan(leScanCallback);
			}
		};
	}

	private static void addDevice(Map<String, BluetoothDevice> found, BluetoothDevice device) {
		if (device == null) {
			return;
		}
		synchronized (found) {
			if (!found.containsKey(device.getAddress())) {
				Log.i(TAG, "found " + device.getName() + " " + device.getAddress());
				found.put(device.getAddress(), device);
			}
		}
	}
}
