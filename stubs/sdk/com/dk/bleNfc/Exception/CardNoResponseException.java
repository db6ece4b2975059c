// Stand-in for the BLE NFC reader SDK's CardNoResponseException: the card did not answer.
package com.dk.bleNfc.Exception;

public class CardNoResponseException extends java.lang.Exception {
    public CardNoResponseException(String message) {
        super(message);
    }
}
