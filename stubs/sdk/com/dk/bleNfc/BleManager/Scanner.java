// Stand-in for the BLE NFC reader SDK's Scanner: no radio scan. While scanning, a background
// thread reports every 100 ms the phone's bonded Bluetooth devices named "BLE_NFC..." with a fake
// advertisement carrying the reader marker 01 7f 54 50; after stopScan() or the timeout it calls
// onScanDeviceStopped() once.
package com.dk.bleNfc.BleManager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Scanner {
    public static final long DEFAULT_SCAN_TIMEOUT_MS = 10000;
    public static final String READER_NAME_PREFIX = "BLE_NFC";
    public static final int REPORTED_RSSI = -50;
    private static final long REPORT_INTERVAL_MS = 100;
    // Flags AD (02 01 06) + manufacturer-specific AD (07 ff 01 7f 54 50 00 00).
    private static final byte[] SCAN_RECORD = {
            0x02, 0x01, 0x06, 0x07, (byte) 0xff, 0x01, 0x7f, 0x54, 0x50, 0x00, 0x00 };

    private volatile ScannerCallback callback;
    private volatile CountDownLatch current; // non-null while scanning; counted down by stopScan

    public void setScannerCallback(ScannerCallback callback) {
        this.callback = callback;
    }

    public synchronized void startScan(long timeoutMs) {
        if (current != null) return;
        final CountDownLatch stop = new CountDownLatch(1);
        final long deadline = System.currentTimeMillis() + (timeoutMs > 0 ? timeoutMs : DEFAULT_SCAN_TIMEOUT_MS);
        current = stop;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                scanLoop(stop, deadline);
            }
        }, "BleNfcScanner");
        t.setDaemon(true);
        t.start();
    }

    public synchronized void stopScan() {
        if (current != null) {
            current.countDown();
            current = null;
        }
    }

    public boolean isScanning() {
        return current != null;
    }

    private void scanLoop(CountDownLatch stop, long deadline) {
        try {
            long left;
            // The first report comes one interval after startScan, as a real advertisement would.
            while ((left = deadline - System.currentTimeMillis()) > 0
                    && !stop.await(Math.min(left, REPORT_INTERVAL_MS), TimeUnit.MILLISECONDS)) {
                if (System.currentTimeMillis() < deadline) reportBondedReaders();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            if (current == stop) current = null;
        }
        ScannerCallback cb = callback;
        if (cb != null) cb.onScanDeviceStopped();
    }

    private void reportBondedReaders() {
        ScannerCallback cb = callback;
        if (cb == null) return;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return;
        List<BluetoothDevice> devices;
        try {
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            if (bonded == null) return;
            devices = new ArrayList<>(bonded);
        } catch (SecurityException e) {
            return;
        }
        for (BluetoothDevice device : devices) {
            String name;
            try {
                name = device.getName();
            } catch (SecurityException e) {
                continue;
            }
            if (name != null && name.startsWith(READER_NAME_PREFIX) && isScanning()) {
                cb.onReceiveScanDevice(device, REPORTED_RSSI, SCAN_RECORD.clone());
            }
        }
    }
}
