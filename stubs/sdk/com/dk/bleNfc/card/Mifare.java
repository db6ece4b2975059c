// Stand-in for the BLE NFC reader SDK's Mifare card: a Mifare Classic card on the stand-in reader,
// holding only block 0 (16 bytes); every 6-byte key authenticates, other blocks read as zeros.
package com.dk.bleNfc.card;

import com.dk.bleNfc.Exception.CardNoResponseException;

import java.util.Arrays;

public class Mifare {
    public static final int BLOCK_SIZE = 16;

    private final byte[] block0;

    public Mifare(byte[] block0) {
        this.block0 = Arrays.copyOf(block0, BLOCK_SIZE);
    }

    public byte[] getUid() {
        return Arrays.copyOf(block0, 4);
    }

    public boolean authenticate(byte block, byte keyType, byte[] key) throws CardNoResponseException {
        return key != null && key.length == 6;
    }

    public byte[] read(byte block) throws CardNoResponseException {
        return block == 0 ? block0.clone() : new byte[BLOCK_SIZE];
    }
}
