package com.velderex.cloud.gps.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 经典蓝牙体温计. Connects an RFCOMM serial-port socket on its own thread and cuts what it reads
 * into frames of BodyTempParser.getDataLength(name) bytes for onDataReceived. A lost or failed
 * connection is retried every RECONNECT_PERIOD until release().
 */
public class NEBluetoothHandle extends BluetoothHandle {
	private static final String TAG = "NEBluetoothHandle";
	// 串口服务 SPP
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	// 搜索设备的时长
	private static final int DISCOVER_PERIOD = 10000;
	// 连续失败这么多次就重启一次蓝牙
	private static final int RESET_COUNT = 5;

	private volatile String address;
	private volatile BluetoothSocket mSocket;
	// 连接/读数据的线程, 同时只有一个
	private volatile Thread mThread;
	private volatile boolean reading = false;

	private final Runnable reconnectRunnable = new Runnable() {
		@Override
		public void run() {
			Log.i(TAG, "reconnect " + reconnectCount);
			connect();
		}
	};

	public NEBluetoothHandle(Context context) {
		super(context);
	}

	@Override
	public void monitor(String address) {
		Log.i(TAG, "monitor " + address);
		this.address = address;
		mHandler.removeCallbacks(reconnectRunnable);
		connect();
	}

	@Override
	public void release() {
		super.release();
		mHandler.removeCallbacks(reconnectRunnable);
		closeSocket(mSocket);
		Thread thread = mThread;
		if (thread != null && reading) {
			// close 一般会让 read 抛异常, 再中断一下以防一直阻塞
			thread.interrupt();
		}
	}

	private void connect() {
		if (!inited || address == null) {
			return;
		}
		if (mThread != null) {
			Log.i(TAG, "already connecting");
			return;
		}
		final BluetoothDevice device;
		try {
			device = mBluetoothAdapter.getRemoteDevice(address);
		} catch (IllegalArgumentException e) {
			Log.i(TAG, "invalid address " + address);
			return;
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				work(device);
			}
		}, TAG);
		mThread = thread;
		thread.start();
	}

	/**
	 * Runs on mThread: connect, read until the connection ends, then schedule the next try.
	 */
	private void work(BluetoothDevice device) {
		Log.i(TAG, "connect " + device.getAddress());
		BluetoothSocket socket = null;
		boolean opened = false;
		try {
			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			mSocket = socket;
			if (inited) {
				socket.connect();
				opened = true;
			}
		} catch (IOException e) {
			Log.i(TAG, "connect failed: " + e.getMessage());
		}

		try {
			if (opened && inited) {
				Log.i(TAG, "connected " + device.getAddress());
				reconnectCount = 0;
				onConnect();
				read(device.getName(), socket);
				Log.i(TAG, "disconnected " + device.getAddress());
			}
		} finally {
			closeSocket(socket);
			if (mSocket == socket) {
				mSocket = null;
			}
			mThread = null;
			scheduleReconnect();
			if (opened) {
				onDisconnect();
			}
		}
	}

	/**
	 * Returns when the stream ends or fails. With no known frame length each chunk read is
	 * passed on as it is.
	 */
	private void read(String name, BluetoothSocket socket) {
		int frameLength = BodyTempParser.getDataLength(name);
		byte[] buffer = new byte[1024];
		byte[] frame = new byte[frameLength > 0 ? frameLength : 0];
		int pos = 0;
		reading = true;
		try {
			InputStream in = socket.getInputStream();
			int n;
			while (inited && (n = in.read(buffer)) != -1) {
				if (frameLength <= 0) {
					if (n > 0) {
						onDataReceived(name, Arrays.copyOf(buffer, n));
					}
					continue;
				}
				// 按帧长切分, 不足一帧的留到下次
				for (int i = 0; i < n; i++) {
					frame[pos++] = buffer[i];
					if (pos == frameLength) {
						onDataReceived(name, frame.clone());
						pos = 0;
					}
				}
			}
		} catch (IOException e) {
			Log.i(TAG, "read failed: " + e.getMessage());
		} finally {
			reading = false;
		}
	}

	private void closeSocket(BluetoothSocket socket) {
		if (socket == null) {
			return;
		}
		try {
			socket.close();
		} catch (IOException e) {
			Log.i(TAG, "close failed: " + e.getMessage());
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

	@Override
	public void discoverDevice(DiscoverListener discoverListener) {
		Discovery discovery = new Discovery(discoverListener);
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		context.registerReceiver(discovery, filter);
		if (!mBluetoothAdapter.startDiscovery()) {
			// 无法搜索, 到时返回已配对的设备
			Log.i(TAG, "startDiscovery failed");
			discovery.bonded = true;
		}
		mHandler.postDelayed(discovery, DISCOVER_PERIOD);
	}

	/**
	 * Collects ACTION_FOUND devices and reports once, on ACTION_DISCOVERY_FINISHED or when the
	 * period is up, whichever comes first.
	 */
	private class Discovery extends BroadcastReceiver implements Runnable {
		private final DiscoverListener listener;
		private final Map<String, BluetoothDevice> found = new LinkedHashMap<String, BluetoothDevice>();
		private boolean bonded = false;
		private boolean finished = false;

		Discovery(DiscoverListener listener) {
			this.listener = listener;
		}

		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device != null && !found.containsKey(device.getAddress())) {
					Log.i(TAG, "found " + device.getName() + " " + device.getAddress());
					found.put(device.getAddress(), device);
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				Log.i(TAG, "discovery finished");
				finish();
			}
		}

		@Override
		public void run() {
			finish();
		}

		private void finish() {
			if (finished) {
				return;
			}
			finished = true;
			mHandler.removeCallbacks(this);
			try {
				context.unregisterReceiver(this);
			} catch (IllegalArgumentException e) {
				Log.i(TAG, "receiver not registered");
			}
			mBluetoothAdapter.cancelDiscovery();
			List<BluetoothDevice> devices = bonded ? getDevices() : new ArrayList<BluetoothDevice>(found.values());
			Log.i(TAG, "discover " + devices.size() + " devices");
			listener.onDiscover(devices);
		}
	}
}
