// Stand-in for the BLE NFC reader SDK's BleNfcDeviceService: a bound Service handing out the
// stand-in reader (bleNfcDevice) and scanner; no Bluetooth work of its own.
package com.dk.bleNfc;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.dk.bleNfc.BleManager.Scanner;
import com.dk.bleNfc.BleManager.ScannerCallback;
import com.dk.bleNfc.DeviceManager.BleNfcDevice;
import com.dk.bleNfc.DeviceManager.DeviceManagerCallback;

public class BleNfcDeviceService extends Service {
    public class LocalBinder extends Binder {
        public BleNfcDeviceService getService() {
            return BleNfcDeviceService.this;
        }
    }

    // Created with the service object, so they exist before onCreate runs.
    public BleNfcDevice bleNfcDevice = new BleNfcDevice();
    public Scanner scanner = new Scanner();
    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setDeviceManagerCallback(DeviceManagerCallback callback) {
        bleNfcDevice.setDeviceManagerCallback(callback);
    }

    public void setScannerCallback(ScannerCallback callback) {
        scanner.setScannerCallback(callback);
    }

    @Override
    public void onDestroy() {
        // Callbacks are dropped first so the app is not asked to search again for a dead service.
        setDeviceManagerCallback(null);
        setScannerCallback(null);
        scanner.stopScan();
        bleNfcDevice.disconnect();
        super.onDestroy();
    }
}
