/*
 * Base class for a Bluetooth thermometer link. The constructor switches the adapter on if it is
 * off and creates a Handler. Subclasses implement monitor and discoverDevice and report events
 * through onConnect, onDisconnect, onDataReceived and onBattery, which pass each event to every
 * registered listener. Raw packets are decoded by BodyTempParser according to the device name.
 * reconnect retries on the Handler only while inited is true, and release clears that flag.
 */
package com.velderex.cloud.gps.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class BluetoothHandle {
	private static final String TAG = "BluetoothHandle";
	/**
	 * Delay in milliseconds before a retry is posted by reconnect.
	 */
	protected static final int RECONNECT_PERIOD = 10000;
	protected static final int RESET_COUNT = 5;
	protected static final int DISCOVER_PERIOD = 10000;

	/**
	 * Both flags are volatile so that a change made on one thread is seen by callbacks running on
	 * other threads.
	 */
	protected volatile boolean inited = false;
	protected volatile boolean connected = false;

	protected Handler mHandler;
	protected Context context;
	protected List<BluetoothListener> listeners;
	protected int reconnectCount = 0;
	/** Ends the running discoverDevice search; release runs it at once. */
	protected Runnable discoverEnd;

	public interface DiscoverListener {
		void onDiscover(List<BluetoothDevice> devices);
	}

	public interface BluetoothListener {
		void onConnect();

		void onDisconnect();

		void onDataReceived(float temp);

		void onBattery(int power);
	}

	protected BluetoothAdapter mBluetoothAdapter;
	
	public BluetoothHandle(Context context) {
		this.context = context;
		// Handler() binds to the Looper of the thread running this constructor, so construction
		// needs a Looper thread; the retries and discoverEnd callbacks run on that thread.
		this.mHandler = new Handler();
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (!mBluetoothAdapter.isEnabled()) {
			// enable() returns before the adapter is actually on, so early calls may still find it
			// off.
			mBluetoothAdapter.enable();
		}
		this.listeners = new ArrayList<BluetoothListener>();
		this.inited = true;
	}

	protected void resetBluetooth() {
		Log.i(TAG, "disable bluetooth");
		mBluetoothAdapter.disable();
		Log.i(TAG, "enable bluetooth");
		mBluetoothAdapter.enable();
	}

	/**
	 * After a lost or failed connection: runs connect again in RECONNECT_PERIOD while inited, and
	 * resets the adapter first after every RESET_COUNT failures in a row.
	 */
	protected void reconnect(Runnable connect) {
		if (inited) {
			// The count is incremented before the test, so the 5th, 10th, 15th and later multiples
			// of five retries reset the adapter first.
			if (++reconnectCount % RESET_COUNT == 0) {
				resetBluetooth();
			}
			// Removing any earlier post keeps at most one pending retry for this Runnable.
			mHandler.removeCallbacks(connect);
			mHandler.postDelayed(connect, RECONNECT_PERIOD);
		}
	}

	protected void onConnect() {
        connected = true;
		for (BluetoothListener l : listeners) {
			l.onConnect();
		}
	}

	protected void onDisconnect() {
		// The guard means repeated disconnect reports notify listeners only once per connection.
		if (this.connected) {
			this.connected = false;
			for (BluetoothListener l : listeners) {
				l.onDisconnect();
			}
		}
	}

	protected boolean onDataReceived(String bluetoothName, byte[] data) {
		final float temp = BodyTempParser.parser(bluetoothName, data);
		// The parser returns 0 for an unknown device name or a failed checksum, so no listener
		// sees those packets and the caller gets false.
		if (temp <= 0.0f) {
			return false;
		}
		for (BluetoothListener l : listeners) {
			l.onDataReceived(temp);
		}
		return true;
	}

	protected void onBattery(byte[] data){
		int length = data.length;
		final String power = RecordUtils.convertByteToHex(data,0,length);
		// The trimmed text is parsed as a base-10 integer; text that is not decimal throws
		// NumberFormatException.
		int p = Integer.valueOf(power.trim());
		for (BluetoothListener l : listeners) {
			l.onBattery(p);
		}
	}
	
	/**
	 * Clears the flag and ends a running search without reporting it; listeners and the adapter
	 * are left as they are.
	 */
	public void release() {
		this.inited = false;
		if (discoverEnd != null) {
			// The pending post is removed before the end is run, so the search ends now and does
			// not end a second time later.
			mHandler.removeCallbacks(discoverEnd);
			discoverEnd.run();
		}
	}

	public abstract void monitor(String bluetoothName);

	public abstract void discoverDevice(DiscoverListener discoverListener);

	public List<BluetoothDevice> getDevices() {
		// Only bonded devices are returned, copied into a new list.
		Set<BluetoothDevice> devs = mBluetoothAdapter.getBondedDevices();
		return new ArrayList<BluetoothDevice>(devs);
	}

	public void addListener(BluetoothListener l) {
		listeners.add(l);
	}

	public void removeListener(BluetoothListener l) {
		listeners.remove(l);
	}
}
