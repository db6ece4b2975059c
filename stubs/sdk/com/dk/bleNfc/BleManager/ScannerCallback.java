// Stand-in for the BLE NFC reader SDK's ScannerCallback: receives scan reports; override as needed.
package com.dk.bleNfc.BleManager;

import android.bluetooth.BluetoothDevice;

public class ScannerCallback {
    public void onReceiveScanDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
    }

    public void onScanDeviceStopped() {
    }
}
