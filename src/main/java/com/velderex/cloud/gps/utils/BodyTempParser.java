/*
 * Decodes a temperature from a raw Bluetooth packet, choosing the format by device name without
 * regard to case, and gives each model's packet length. Each format checks an XOR checksum, builds
 * an integer from two bytes and divides it by ten. A result of 0.0 means the name is unknown or
 * the check failed.
 */
package com.velderex.cloud.gps.utils;

public class BodyTempParser {
	public static final String TYPE_BF4030 = "BF4030";
	public static final String TYPE_BF4030_IPHONE = "bf4030-iphone";
	public static final String TYPE_BF4030_ANDROID = "bf4030-android";
	public static final String TYPE_YNF = "YNF-BT";
	public static final String TYPE_FSRKB = "FSRKB-EWQ01";



	public static float parser(String bluetoothName, byte[] data) {
		if (TYPE_BF4030.equalsIgnoreCase(bluetoothName)
			|| TYPE_BF4030_IPHONE.equalsIgnoreCase(bluetoothName)
			|| TYPE_BF4030_ANDROID.equalsIgnoreCase(bluetoothName)){
			return parseBF4030(data);
		}else if(TYPE_YNF.equalsIgnoreCase(bluetoothName)) {
			return parseYNF(data);
		}else if(TYPE_FSRKB.equalsIgnoreCase(bluetoothName)){
			return parseFSRKB(data);
		}
		return 0.0f;
	}

	public static int getDataLength(String bluetoothName) {
		if(TYPE_BF4030.equalsIgnoreCase(bluetoothName)
			|| TYPE_BF4030_IPHONE.equalsIgnoreCase(bluetoothName)
			|| TYPE_BF4030_ANDROID.equalsIgnoreCase(bluetoothName)){
			// These lengths are the minimum array sizes each parser indexes: 4 bytes for BF4030,
			// 10 for YNF, 13 for FSRKB.
			return 4;
		}else if(TYPE_FSRKB.equalsIgnoreCase(bluetoothName)){
			return 13;
		}else if(TYPE_YNF.equalsIgnoreCase(bluetoothName)){
			return 10;
		}
		return 0;
	}

	/**
	 * bf4030：首字节为 ff，bytes[1]^bytes[2] 校验 bytes[3]
	 */
	private static float parseBF4030(byte[] bytes) {
		float temp = 0.0f;
		// There is no length check here, so a packet shorter than 4 bytes throws
		// ArrayIndexOutOfBoundsException.
		if(bytes[0] == (byte)0xff && (bytes[1] ^ bytes[2]) == bytes[3]){
			int t = RecordUtils.convertByteToInt(bytes[2], bytes[1]);
			// The value is in tenths; for example, t = 365 gives 36.5.
			temp = t / 10.0f ;
		}
		return temp;
	}

	/**
	 * ynf：首字节为 ff，bytes[6]^bytes[7]^bytes[8] 校验 bytes[9]
	 */
	private static float parseYNF(byte[] bytes) {
		float temp = 0.0f;
		// This needs at least 10 bytes; a shorter packet throws.
		if(bytes[0] == (byte)0xff && (bytes[6] ^ bytes[7] ^ bytes[8]) == bytes[9]){
			int t = RecordUtils.convertByteToInt(bytes[7], bytes[6]);
			temp = t / 10.0f ;
		}
		return temp;
	}

	/**
	 * fsr：bytes[1]..bytes[11] 异或校验 bytes[12]，bytes[5] 为 ee 时不取值
	 */
	private static float parseFSRKB(byte[] bytes) {
		float temp = 0.0f;
		// The length test runs first, so packets of 12 bytes or fewer return 0.0 instead of
		// throwing.
		if(bytes.length > 12 && (bytes[1] ^ bytes[2] ^ bytes[3] ^ bytes[4]
				^ bytes[5] ^ bytes[6] ^ bytes[7] ^ bytes[8]
				^ bytes[9] ^ bytes[10] ^ bytes[11]) == bytes[12] && bytes[5] != (byte)0xee){
			int t = RecordUtils.convertByteToInt(bytes[6], bytes[5]);
			temp = t / 10.0f ;
		}
		return temp;
	}




}
