/*
 * Connects to one BLE NFC reader at a fixed Bluetooth address and reports card numbers it reads to
 * the inherited listener. init binds BleNfcDeviceService; once bound, the service's device and
 * scanner are taken and a search starts. A scan result from the configured address whose record
 * holds the marker becomes the connect target, and a successful connection starts a thread that
 * reports battery power and turns on automatic card search. Each card found is read on its own
 * thread and passed on as a number; a disconnect clears the target and searches again.
 */
package com.velderex.cloud.gps.utils;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.dk.bleNfc.BleManager.Scanner;
import com.dk.bleNfc.BleManager.ScannerCallback;
import com.dk.bleNfc.BleNfcDeviceService;
import com.dk.bleNfc.DeviceManager.BleNfcDevice;
import com.dk.bleNfc.DeviceManager.DeviceManagerCallback;
import com.dk.bleNfc.Exception.CardNoResponseException;
import com.dk.bleNfc.Exception.DeviceNoResponseException;
import com.dk.bleNfc.Tool.StringTool;
import com.dk.bleNfc.card.Mifare;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BLENFCReceiver extends NFCReceiver {

	private static final String TAG = "BLENFCReceiver";
	// 扇区认证密钥
	private static final byte[] DEFAULT_PASSWORD = new byte[] {
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00 };

	private String nfcAddress;

	/**
	 * Set by the scan callback and read by the search thread; writes go through mNearestBleLock.
	 */
	private BluetoothDevice mNearestBle = null;
	private Lock mNearestBleLock = new ReentrantLock();
	/**
	 * -100 is the starting floor, reset before each scan.
	 */
	private int lastRssi = -100; // 当前选中设备的信号强度

	private BleNfcDevice bleNfcDevice;
	private Scanner mScanner;
	private Activity act;

	public BLENFCReceiver(Activity act, String nfcAddress) {
		this.act = act;
		this.nfcAddress = nfcAddress;
	}

	/**
	 * Code to manage Service lifecycle. 负责绑定使用的Service
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		/**
		 * Service绑定成功时回调
		 */
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// The cast works only with the service's local binder; bleNfcDevice and mScanner stay
			// null until this runs, so scan and card calls depend on it.
			BleNfcDeviceService mBleNfcDeviceService = ((BleNfcDeviceService.LocalBinder) service).getService();
			// bleNfcDevice设备
			bleNfcDevice = mBleNfcDeviceService.bleNfcDevice;
			// 蓝牙扫描器
			mScanner = mBleNfcDeviceService.scanner;
			// bleNfcDevice的监听实例也在这里
			mBleNfcDeviceService
					.setDeviceManagerCallback(deviceManagerCallback);
			// 蓝牙 扫描的监听实例也在这里
			mBleNfcDeviceService.setScannerCallback(scannerCallback);
			searchNearestBleDevice(); // 绑定服务后搜索设备
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
		}
	};

	@Override
	public void init() {
		// BIND_AUTO_CREATE starts the service if needed; the connection callback arrives later,
		// not inside this call.
		Intent gattServiceIntent = new Intent(act, BleNfcDeviceService.class);
		act.bindService(gattServiceIntent, mServiceConnection,
				Context.BIND_AUTO_CREATE);
	}

	/**
	 * 负责扫描设备, 按 nfcAddress 和特征码 "017f5450" 过滤
	 */
	private ScannerCallback scannerCallback = new ScannerCallback() {
		/**
		 * 当搜索到设备时到回调
		 */
		@Override
		public void onReceiveScanDevice(BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			super.onReceiveScanDevice(device, rssi, scanRecord);

			// Only the configured address gets past here, so the chosen target always has that
			// address and rssi only decides replacement.
			if (!device.getAddress().equals(nfcAddress)) {
				return;
			}
			if (scanRecord == null) {
				return;
			}

			String strRecord = StringTool.byteHexToSting(scanRecord);
			if (strRecord.contains("017f5450") == false) { // 扫描记录中须包含特征码
				return;
			}

			// A later advertisement replaces the target only when stronger than lastRssi, which is
			// set only on the first hit.
			if (mNearestBle != null) { 
				if (rssi > lastRssi) {
					mNearestBleLock.lock();
					try {
						mNearestBle = device;
					} finally {
						mNearestBleLock.unlock();
					}
				}
			} else { // 首次找到设备时走这里
				mNearestBleLock.lock();
				try {
					mNearestBle = device;
				} finally {
					mNearestBleLock.unlock();
				}
				lastRssi = rssi;
			}
		}

		// 当不扫描设备时被回调
		@Override
		public void onScanDeviceStopped() {
			super.onScanDeviceStopped();
			// A scan that ends with nothing found starts another search, so searching repeats
			// until the reader appears.
			if (mNearestBle == null) {
				searchNearestBleDevice();
			}
		}
	};

	/**
	 * 负责获取设备,连接设备,读卡,
	 */
	private DeviceManagerCallback deviceManagerCallback = new DeviceManagerCallback() {
		/**
		 * 当主动连接设备时回调
		 */
		public void onReceiveConnectBtDevice(boolean blnIsConnectSuc) {
			super.onReceiveConnectBtDevice(blnIsConnectSuc);
			// A failed connection does nothing further here.
			if (mNearestBle == null) {
				Log.i(TAG, "device is null");
				return;
			}
			if (blnIsConnectSuc) { // 连接设备成功
				Log.i(TAG, "设备连接成功");
				if (listener != null) {
					listener.connected();
				}
				try {
					// Pauses the callback thread 500 ms before the worker thread starts talking to
					// the reader.
					Thread.sleep(500);
					startCardThread();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * 当设备断开连接时回调
		 */
		public void onReceiveDisConnectDevice(boolean blnIsDisConnectDevice) {
			super.onReceiveDisConnectDevice(blnIsDisConnectDevice);
			Log.i(TAG, "设备断开链接");
			if (bleNfcDevice != null) {
				// The listener hears of it only if the device reports 0 (not connected), but the
				// target is cleared and a new search started in every case.
				if (bleNfcDevice.isConnection() == 0) {
					if (listener != null) {
						listener.disconnect();
					}
				}
			}
			mNearestBle = null;
			searchNearestBleDevice();
		}

		/**
		 * 当设备连接状态发生变更时回调
		 */
		public void onReceiveConnectionStatus(boolean blnIsConnection) {
			super.onReceiveConnectionStatus(blnIsConnection);
			Log.i(TAG, "Activity设备链接状态回调");
		}

		/**
		 * 当初始化加密设备时回调
		 */
		public void onReceiveInitCiphy(boolean blnIsInitSuc) {
			super.onReceiveInitCiphy(blnIsInitSuc);
		}

		/**
		 * 当手机与设备密钥验证后
		 */
		public void onReceiveDeviceAuth(byte[] authData) {
			super.onReceiveDeviceAuth(authData);
		}

		/**
		 * 当设备搜寻到NFC卡时回调
		 */
		public void onReceiveRfnSearchCard(boolean blnIsSus, int cardType,
				byte[] bytCardSn, byte[] bytCarATS) {
			super.onReceiveRfnSearchCard(blnIsSus, cardType, bytCardSn,
					bytCarATS);

			// Reads talk to the reader and can throw DeviceNoResponseException, so each runs on
			// its own thread rather than the callback thread.
			if (blnIsSus && cardType != 0) { // 搜索到卡
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Auto search is stopped during the read and restarted afterwards.
							// Otherwise the RF field is closed after the single read.
							// It is restarted even when the reader fails to answer during the read.
							if (bleNfcDevice.isAutoSearchCard()) {
								try {
									bleNfcDevice.stoptAutoSearchCard();
									boolean readCardResult = readCard(cardType);
									openBeep(readCardResult);
								} finally {
									startAutoSearchCard();
								}
							} else {
								boolean readCardResult = readCard(cardType);
								openBeep(readCardResult);
								bleNfcDevice.closeRf();
							}
						} catch (DeviceNoResponseException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		}

		/**
		 * 当SDK收到APDU数据包后的回调
		 */
		public void onReceiveRfmSentApduCmd(byte[] bytApduRtnData) {
			super.onReceiveRfmSentApduCmd(bytApduRtnData);
		}

		/**
		 * 设备关闭寻卡时回调
		 */
		public void onReceiveRfmClose(boolean blnIsCloseSuc) {
			super.onReceiveRfmClose(blnIsCloseSuc);
		}

		/**
		 * 当接收到按键按下的回调
		 */
		public void onReceiveButtonEnter(byte keyValue) {
			if (keyValue == 1) { // 收到短按回调
				Log.i(TAG, "Activity接收到按键短按回调");
			} else if (keyValue == 2) {
				Log.i(TAG, "Activity接收到按键长按回调");
			}
		}
	};

	/**
	 * 主动断开连接
	 */
	@Override
	public void disconnect() {
		// Only unbinds the service bound in init; calling it before init makes Android throw
		// IllegalArgumentException.
		act.unbindService(mServiceConnection);
	}

	/**
	 * 启动寻卡线程
	 */
	private void startCardThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Voltage is turned into a power value by the inherited convertPower; a reader
					// timeout ends the thread before auto search starts.
					double voltage = bleNfcDevice.getDeviceBatteryVoltage();
					if (listener != null) {
						listener.power(convertPower(voltage));
					}
					// 优化连接参数
					bleNfcDevice.androidFastParams(true);
					startAutoSearchCard(); // 启动自动寻卡
				} catch (DeviceNoResponseException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 读卡成功时蜂鸣提示
	 */
	private void openBeep(boolean isReadWriteCardSuc)
			throws DeviceNoResponseException {
		if (isReadWriteCardSuc) {
			bleNfcDevice.openBeep(50, 50, 1); // 蜂鸣提示
		}
	}

	/**
	 * 自动扫描
	 */
	private boolean startAutoSearchCard() throws DeviceNoResponseException {
		// Tries up to 11 times: falseCnt is compared before it is incremented, so failures at
		// counts 0 to 9 retry and the eleventh, at count 10, stops.
		int falseCnt = 0;
		boolean isSuc = false;
		while (true) {
			isSuc = bleNfcDevice.startAutoSearchCard((byte) 0x14, (byte) 0x2);
			if (isSuc) {
				break;
			} else {
				if (falseCnt++ >= 10) {
					break;
				}
			}
		}
		if (!isSuc) {
			Log.i(TAG, "不支持自动寻卡！");
		}

		return isSuc;
	}

	/**
	 * 提示寻找到卡 读取卡
	 */
	private boolean readCard(int cardType) {
		boolean result = false;

		// Only type 0x04 is read, as a Mifare card; other types are logged and return false.
		switch (cardType) {
		case 0x04:
			Mifare mifare;
			boolean anth;
			byte[] data;
			int cardNo;
			mifare = (Mifare) bleNfcDevice.getCard();
			if (mifare != null) {
				try {
					// Authentication must succeed before mifare.read(0); those bytes become the
					// card number through the inherited convertCardNo.
					anth = mifare
							.authenticate((byte) 0x0, (byte) 10,
									DEFAULT_PASSWORD);

					if (anth) {
						Log.i(TAG, "验证密码成功");
						data = mifare.read((byte) 0x0);
						cardNo = convertCardNo(data);
						if (listener != null) {
							listener.received(cardNo);
						}
						// true only when authentication and read both finished; a card timeout is
						// printed and leaves false, so no beep sounds.
						result = true;
					} else {
						Log.i(TAG, "验证密码失败");
					}
				} catch (CardNoResponseException e) {
					e.printStackTrace();
				}
			}

			break;
		default:
			Log.i(TAG, "not support card " + cardType);
			break;
		}

		return result;
	}

	/**
	 * 搜索并连接信号最强的设备
	 */
	private void searchNearestBleDevice() {
		Log.i(TAG, "正在搜索设备...");
		// Does nothing while a scan is running or the device is connected.
		if (!mScanner.isScanning()) {
			if (bleNfcDevice.isConnection() == 0) { // 0: 未连接
				new Thread(new Runnable() {
					@Override
					public void run() {
						synchronized (this) {
							mScanner.startScan(0);
							mNearestBleLock.lock();
							try {
								mNearestBle = null;
							} finally {
								mNearestBleLock.unlock();
							}
							lastRssi = -100;

							int searchCnt = 0;

							// Polls every millisecond for a target, giving up after 10000 polls
							// (at least about 10 seconds), or sooner if scanning stops or a
							// connection appears.
							while (mNearestBle == null && searchCnt < 10000) {
								if (mScanner.isScanning() == false
										|| bleNfcDevice.isConnection() != 0) {
									break;
								}
								searchCnt++;
								try {
									Thread.sleep(1);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}

							if (mScanner.isScanning()
									&& bleNfcDevice.isConnection() == 0) {
								try {
									// Once a target exists, scanning goes on 500 ms more so a
									// stronger advertisement can still replace it before the scan
									// stops.
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								mScanner.stopScan();
								mNearestBleLock.lock();
								try {
									if (mNearestBle != null) {
										mScanner.stopScan();
										Log.i(TAG, "正在连接设备...");
										// Holding the lock keeps the scan callback from swapping
										// the target between the null check and the connect
										// request.
										bleNfcDevice.requestConnectBleDevice(mNearestBle.getAddress());
									} else {
										Log.i(TAG, "未找到设备！");
									}
								} finally {
									mNearestBleLock.unlock();
								}
							} else {
								mScanner.stopScan();
							}
						}
					}
				}).start();
			}
		}
	}
}
