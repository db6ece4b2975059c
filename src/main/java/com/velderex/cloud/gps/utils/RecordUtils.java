/*
 * Helpers for a little-endian binary frame format: getDataType matches a frame's first four bytes
 * against the header constants, getSerialNo and getCardNo read four-byte fields at fixed offsets,
 * and the convert methods encode integers, ports, IP addresses and BCD timestamps for sending.
 */
package com.velderex.cloud.gps.utils;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class RecordUtils {
	private static final String TAG = RecordUtils.class.getSimpleName();
	public static final int TYPE_NORMAL = 1;
	public static final int TYPE_FIND_MACHINE = 2;
	public static final int TYPE_GET_TIME = 3;
	public static final int TYPE_GET_SERVER = 4;
	public static final int TYPE_GET_RECORD = 5;
	public static final int TYPE_SET_SERVER = 6;
	public static final int TYPE_SET_TIME = 7;

	/**
	 * startWith compares all four bytes, including the trailing zeros.
	 */
	public static final byte[] TYPE_NORMAL_HEADER = new byte[] { 0x19, 0x20, 0, 0 };
	public static final byte[] TYPE_FIND_MACHINE_HEADER = new byte[] { 0x19,
			(byte) 0x94, 0, 0 };
	public static final byte[] TYPE_SET_TIME_HEADER = new byte[] { 0x19, 0x30, 0, 0 };
	public static final byte[] TYPE_GET_TIME_HEADER = new byte[] { 0x19, 0x32, 0, 0 };
	public static final byte[] TYPE_GET_SERVER_HEADER = new byte[] { 0x19,
			(byte) 0x92, 0, 0 };
	public static final byte[] TYPE_GET_RECORD_HEADER = new byte[] { 0x19,
			(byte) 0xB0, 0, 0 };
	public static final byte[] TYPE_SET_SERVER_HEADER = new byte[] { 0x19,
			(byte) 0x90, 0, 0 };
	public static final byte[] TYPE_GPS_HEADER = new byte[] { 0x18, 0x20, 0, 0 };
	
	public static final byte[] TYPE_BUS_SITE_HEADER = new byte[] { 0x18, 0x30, 0, 0 };
	
	/**
	 * 转换读卡器返回的高低位字符串为int
	 * 
	 * @param id
	 * @return
	 */
	public static int convertCardNo(byte[] id) {
		int ret = 0;
		if (id != null && id.length >= 4) {
			int v2 = id[2] & 0xFF;
			int v1 = (convertByteToInt(id[0], id[1]));
			ret = v2 * 100000 + v1;
		}
		return ret;
	}

	/**
	 * 是否是以prefix开始的
	 * 
	 * @param data
	 * @param prefix
	 * @return
	 */
	public static boolean startWith(byte[] data, byte[] prefix) {
		// Null or empty arrays, or data shorter than the prefix, never match.
		if (data == null || prefix == null || data.length == 0
				|| prefix.length == 0 || data.length < prefix.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if (data[i] != prefix[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 获取数据类型
	 * 
	 * @param data
	 * @return
	 */
	public static int getDataType(byte[] data) {
		int ret = 0;
		// The first matching header wins; TYPE_GPS_HEADER and TYPE_BUS_SITE_HEADER are not tested
		// here, so such frames give 0.
		if (startWith(data, TYPE_NORMAL_HEADER)) {
			ret = TYPE_NORMAL;
		} else if (startWith(data, TYPE_FIND_MACHINE_HEADER)) {
			ret = TYPE_FIND_MACHINE;
		} else if (startWith(data, TYPE_SET_TIME_HEADER)) {
			ret = TYPE_SET_TIME;
		} else if (startWith(data, TYPE_GET_TIME_HEADER)) {
			ret = TYPE_GET_TIME;
		} else if (startWith(data, TYPE_GET_SERVER_HEADER)) {
			ret = TYPE_GET_SERVER;
		} else if (startWith(data, TYPE_GET_RECORD_HEADER)) {
			ret = TYPE_GET_RECORD;
		} else if (startWith(data, TYPE_SET_SERVER_HEADER)) {
			ret = TYPE_SET_SERVER;
		}
		return ret;
	}

	/**
	 * 取得流水号, 4个byte
	 * 
	 * @param data
	 * @return
	 */
	public static String getSerialNoStr(byte[] data) {
		return String.valueOf(getSerialNo(data));
	}

	/**
	 * 取得流水号, 4个byte
	 * 
	 * @param data
	 * @return
	 */
	public static int getSerialNo(byte[] data) {
		// The serial number is bytes 4 to 7; getCardNo reads bytes 16 to 19 the same way.
		return convertByteToInt(data, 4);
	}

	/**
	 * 取得卡编号, 4个byte
	 * 
	 * @param data
	 * @return
	 */
	public static int getCardNo(byte[] data) {
		return convertByteToInt(data, 16);
	}

	/**
	 * 把十六进制转换成10进制
	 * 
	 * @param hex
	 * @return
	 */
	public static int parseHextoInt(String hex) {
		return Integer.parseInt(hex, 16);
	}

	public static int convertByteToInt(byte b1, byte b2) {
		// b1 is the low byte: 0x39, 0x30 give 0x3039 = 12345.
		return (b1 & 0xff) | ((b2 & 0xff) << 8);
	}

	public static int convertByteToInt(byte[] data, int offset) {
		int b1 = data[offset + 0];
		int b2 = data[offset + 1];
		int b3 = data[offset + 2];
		int b4 = data[offset + 3];
		// Masking before shifting stops sign extension: {0x01, 0x02, 0, 0} gives 513. Needs offset
		// + 4 bytes or throws ArrayIndexOutOfBoundsException.
		return (b1 & 0xff) | ((b2 & 0xff) << 8) | ((b3 & 0xff) << 16)
				| ((b4 & 0xff) << 24);
	}

	public static byte[] convertHexToByte(byte[] data, int offset, int length) {
		try {
			// Each output byte takes two ASCII hex characters, so an odd length drops the last
			// character.
			byte[] ret = new byte[length / 2];
			int size = ret.length;
			for (int i = 0; i < size; i++) {
				String charAt = new String(data, offset + i * 2, 2);
				// Bytes are written from the end, reversing order: text "1A2B" yields {0x2B,
				// 0x1A}.
				ret[size - i - 1] = (byte) Integer
						.parseInt(charAt, 16);
			}
			return ret;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Any parse or bounds error yields an empty array instead of throwing.
		return new byte[0];
	}

	public static String convertByteToHex(byte[] dataByte, int offset, int length) {
		StringBuffer ret = new StringBuffer();
		for (int i = offset; i < offset + length; i++) {
			// Lower case without zero padding, each followed by a space: {0x0A, 0xFF} gives "a ff
			// ".
			String hex = Integer.toHexString(dataByte[i] & 0xFF);
			ret.append(hex + " ");
		}
		return ret.toString();
	}

	public static byte[] convertIPToByte(String ip) {
		String[] pieces = ip.split("\\.");
		
		byte[] ret = new byte[pieces.length];

		for (int i = 0; i < pieces.length; i++) {
			// One byte per dot-separated piece, so the length follows the input; 192 is stored as
			// (byte) -64, the same bits as 0xC0.
			ret[i] = (byte) Integer.parseInt(pieces[i]);
		}

		return ret;
	}

	public static byte[] convertPortToByte(int port) {
		// little-endian: low byte first
		byte b1 = (byte) (port & 0xFF);
		byte b2 = (byte) ((port >> 8) & 0xFF);

		// 8090 becomes {0x9A, 0x1F}; bits above 16 are dropped.
		return new byte[] { b1, b2 };
	}

	public static byte[] convertIntToByte(int value) {
		// little-endian: low byte first
		byte b1 = (byte) (value & 0xFF);
		byte b2 = (byte) ((value >> 8) & 0xFF);
		byte b3 = (byte) ((value >> 16) & 0xFF);
		byte b4 = (byte) ((value >> 24) & 0xFF);
		return new byte[] { b1, b2, b3, b4 };
	}
	
	public static byte[] convertLongToByte(long value) {
		// little-endian: low byte first
		byte b1 = (byte) (value & 0xFF);
		byte b2 = (byte) ((value >> 8) & 0xFF);
		byte b3 = (byte) ((value >> 16) & 0xFF);
		byte b4 = (byte) ((value >> 24) & 0xFF);
		byte b5 = (byte) ((value >> 32) & 0xFF);
		byte b6 = (byte) ((value >> 40) & 0xFF);
		byte b7 = (byte) ((value >> 48) & 0xFF);
		byte b8 = (byte) ((value >> 56) & 0xFF);
		return new byte[] { b1, b2, b3, b4, b5, b6, b7, b8 };
	}

	/*
	 * 用于时间的byte转换
	 */
	public static byte convertTimeToByte(int data) {
		// Reads the decimal digits as hex, giving packed BCD: 45 becomes 0x45 = 69. Only inputs 0
		// to 99 fit in one byte.
		int ret = Integer.parseInt(String.valueOf(data), 16);
		return (byte) ret;
	}

	public static byte[] convertDateToByte(Date time) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(time);
		ByteBuffer buf = ByteBuffer.allocate(7);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		// Seven BCD bytes: century, two-digit year, month counted from 1 (Calendar counts from 0),
		// day, hour, minute, second; a year ending in 23 gives 0x23 in the second byte.
		buf.put(convertTimeToByte(year / 100));
		buf.put(convertTimeToByte(year % 100));
		buf.put(convertTimeToByte(month + 1));
		buf.put(convertTimeToByte(day));
		buf.put(convertTimeToByte(hour));
		buf.put(convertTimeToByte(minute));
		buf.put(convertTimeToByte(second));
		return buf.array();
	}

	public static String join(List<String> list, String split) {
		String ret = "";
		if (list == null || list.size() == 0) {
			return ret;
		}
		Iterator<String> iter = list.iterator();
		while (iter.hasNext()) {
			String obj = iter.next();
			// An empty ret counts as the start, so leading empty items add no separator: ["", "a",
			// "b"] with "," gives "a,b".
			if (ret.equals("")) {
				ret += obj;
			} else {
				ret += split + obj;
			}
		}
		return ret;
	}
	
	public static float parseBodyTemp(byte[] bytes) {
		float ret = 0f;
		// The frame must start with 0xFF; otherwise 0 is returned.
		if (bytes[0] == (byte)0xFF) {
			// bytes[1] is the high byte and bytes[2] the low byte of the reading, kept in tenths.
			int temp = convertByteToInt(bytes[2], bytes[1]);
			// bytes[3] must equal the XOR of bytes 1 and 2: {0xFF, 0x01, 0x6F, 0x6E} gives 0x016F
			// = 367, so 36.7; a mismatch returns 0.
			if ((bytes[1] ^ bytes[2]) == bytes[3]) {
				ret = temp / 10f;
			}
		}
		return ret;
	}
}
