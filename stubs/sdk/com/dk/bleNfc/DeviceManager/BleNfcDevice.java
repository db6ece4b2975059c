// Stand-in for the BLE NFC reader SDK's BleNfcDevice: no Bluetooth link. Connecting always succeeds
// (reported on a background thread); a test stands for a person's tap with placeCard(block0), and
// can set the battery voltage, force a disconnect and drop the answer to a beep. Device commands
// throw DeviceNoResponseException while not connected.
package com.dk.bleNfc.DeviceManager;

import com.dk.bleNfc.Exception.DeviceNoResponseException;
import com.dk.bleNfc.card.Mifare;

public class BleNfcDevice {
    public static final int CARD_TYPE_MIFARE = 0x04;

    private volatile DeviceManagerCallback callback;
    private volatile boolean connected;
    private volatile String address;
    private volatile boolean autoSearch;
    private volatile double batteryVoltage = 4.1;
    private volatile Mifare card;
    private volatile int beepCount;
    private volatile boolean beepUnanswered;

    public void setDeviceManagerCallback(DeviceManagerCallback callback) {
        this.callback = callback;
    }

    public int isConnection() {
        return connected ? 1 : 0;
    }

    public void requestConnectBleDevice(final String address) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BleNfcDevice.this.address = address;
                connected = address != null;
                DeviceManagerCallback cb = callback;
                if (cb != null) cb.onReceiveConnectBtDevice(connected);
            }
        }, "BleNfcConnect").start();
    }

    public double getDeviceBatteryVoltage() throws DeviceNoResponseException {
        requireConnected();
        return batteryVoltage;
    }

    public boolean androidFastParams(boolean enable) throws DeviceNoResponseException {
        requireConnected();
        return true;
    }

    public boolean startAutoSearchCard(byte delay, byte cardType) throws DeviceNoResponseException {
        requireConnected();
        autoSearch = true;
        return true;
    }

    public boolean isAutoSearchCard() {
        return autoSearch;
    }

    public boolean stoptAutoSearchCard() throws DeviceNoResponseException {
        requireConnected();
        autoSearch = false;
        return true;
    }

    public boolean closeRf() throws DeviceNoResponseException {
        requireConnected();
        autoSearch = false;
        return true;
    }

    public boolean openBeep(int onDelayMs, int offDelayMs, int count) throws DeviceNoResponseException {
        requireConnected();
        if (beepUnanswered) {
            beepUnanswered = false;
            throw new DeviceNoResponseException("no answer to the beep");
        }
        beepCount += Math.max(count, 0);
        return true;
    }

    public Object getCard() {
        return card;
    }

    private void requireConnected() throws DeviceNoResponseException {
        if (!connected) throw new DeviceNoResponseException("device not connected");
    }

    // Test helpers.

    // A person taps a card whose block 0 is block0 (padded/cut to 16 bytes): while connected,
    // getCard() then returns it and onReceiveRfnSearchCard(true, 4, uid, null) is reported on the
    // caller's thread. Returns false (nothing reported) when not connected.
    public boolean placeCard(byte[] block0) {
        if (!connected || block0 == null) return false;
        Mifare m = new Mifare(block0);
        card = m;
        DeviceManagerCallback cb = callback;
        if (cb != null) cb.onReceiveRfnSearchCard(true, CARD_TYPE_MIFARE, m.getUid(), null);
        return true;
    }

    public void removeCard() {
        card = null;
    }

    // Drops the link and reports onReceiveDisConnectDevice(true) on the caller's thread.
    public void disconnect() {
        if (!connected) return;
        connected = false;
        autoSearch = false;
        card = null;
        DeviceManagerCallback cb = callback;
        if (cb != null) cb.onReceiveDisConnectDevice(true);
    }

    // The reader does not answer the next beep command.
    public void dropNextBeepAnswer() {
        beepUnanswered = true;
    }

    public void setDeviceBatteryVoltage(double volts) {
        this.batteryVoltage = volts;
    }

    public String getConnectedAddress() {
        return connected ? address : null;
    }

    public int getBeepCount() {
        return beepCount;
    }
}
