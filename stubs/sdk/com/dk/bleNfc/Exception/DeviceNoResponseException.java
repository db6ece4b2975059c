// Stand-in for the BLE NFC reader SDK's DeviceNoResponseException: the reader did not answer.
package com.dk.bleNfc.Exception;

public class DeviceNoResponseException extends java.lang.Exception {
    public DeviceNoResponseException(String message) {
        super(message);
    }
}
