/*
 * Drives a classic Bluetooth thermometer over the SPP serial service. Each monitor call starts a
 * new thread that runs connect. connect blocks while it connects and reads, then closes the
 * socket, reports onDisconnect and hands connectRunnable to reconnect; that runnable calls monitor
 * again, so every retry gets a fresh thread. release removes a pending retry and closes the
 * socket, which makes a blocked read throw. discoverDevice collects ACTION_FOUND broadcasts during
 * DISCOVER_PERIOD and then reports the devices.
 */
package com.velderex.cloud.gps.utils;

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
import java.util.Map;
import java.util.UUID;

/**
 * 经典蓝牙体温计. Connects an RFCOMM serial-port socket on its own thread and cuts what it reads
 * into frames of BodyTempParser.getDataLength(name) bytes for onDataReceived.
 */
public class NEBluetoothHandle extends BluetoothHandle {
	private static final String TAG = "NEBluetoothHandle";
	// 串口服务 SPP
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private String address;
	private BluetoothSocket mSocket;

	/**
	 * Going through monitor keeps the blocking connect off mHandler's thread.
	 */
	private Runnable connectRunnable = new Runnable() {
		@Override
		public void run() {
			monitor(address);
		}
	};

	public NEBluetoothHandle(Context context) {
		super(context);
	}

	@Override
	public void monitor(String address) {
		this.address = address;
		new Thread(new Runnable() {
			@Override
			public void run() {
				connect();
			}
		}, TAG).start();
	}

	@Override
	public void release() {
		super.release();
		mHandler.removeCallbacks(connectRunnable);
		closeSocket();
	}

	/**
	 * Runs on its own thread: connects, reads until the connection ends, then tries again later.
	 */
	private void connect() {
		if (!inited) {
			return;
		}
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		String name = device.getName();
		// A result of 0 switches the read loop to passing each read through unchanged.
		int length = BodyTempParser.getDataLength(name);
		try {
			mSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			mSocket.connect();
			reconnectCount = 0;
			onConnect();
			InputStream in = mSocket.getInputStream();
			byte[] buffer = new byte[1024];
			// frame is reused for every frame, so each frame is handed on as a clone; otherwise
			// the next bytes would overwrite data already delivered.
			byte[] frame = new byte[length];
			int pos = 0;
			int n;
			// inited is checked only between reads, so a read blocked at release ends when
			// closeSocket makes it throw.
			while (inited && (n = in.read(buffer)) != -1) {
				if (length == 0) {
					// 未知型号, 原样交给解析
					onDataReceived(name, Arrays.copyOf(buffer, n));
					continue;
				}
				// 按帧长切分, 不足一帧的留到下次
				for (int i = 0; i < n; i++) {
					frame[pos++] = buffer[i];
					if (pos == length) {
						onDataReceived(name, frame.clone());
						pos = 0;
					}
				}
			}
		} catch (IOException e) {
			// A failed connect and a closed or broken stream both arrive here and take the same
			// retry path below.
			Log.i(TAG, "connection ended: " + e.getMessage());
		}
		closeSocket();
		onDisconnect();
		reconnect(connectRunnable);
	}

	private void closeSocket() {
		try {
			if (mSocket != null) {
				mSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void discoverDevice(final DiscoverListener discoverListener) {
		final Map<String, BluetoothDevice> found = new LinkedHashMap<String, BluetoothDevice>();
		final BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Keyed by address, so a device found more than once keeps a single entry.
				found.put(device.getAddress(), device);
			}
		};
		context.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		mBluetoothAdapter.startDiscovery();
		discoverEnd = new Runnable() {
			@Override
			public void run() {
				discoverEnd = null;
				// The receiver is registered once for each search and unregistered here once,
				// before the result is reported.
				context.unregisterReceiver(receiver);
				mBluetoothAdapter.cancelDiscovery();
				if (inited) discoverListener.onDiscover(new ArrayList<BluetoothDevice>(found.values()));
			}
		};
		mHandler.postDelayed(discoverEnd, DISCOVER_PERIOD);
	}
}
