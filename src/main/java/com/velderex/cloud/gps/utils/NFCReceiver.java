/*
 * Base for a card reader: subclasses implement init and disconnect and report cards, connection
 * and battery level to the listener set by setReceiveDataListener, using the static helpers to
 * turn raw bytes and voltage into numbers.
 */
package com.velderex.cloud.gps.utils;

public abstract class NFCReceiver {
	/**
	 * 接收数据的回调
	 */
	public interface ReceiveDataListener {
		void received(int cardNo);

		void connected();

		void disconnect();

		void power(int power);
	}

	protected ReceiveDataListener listener = null;

	public void setReceiveDataListener(ReceiveDataListener listener) {
		this.listener = listener;
	}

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
			// Bytes 0x39, 0x30, 0x05 give v1 = 0x3039 = 12345 and v2 = 5, so 512345; null or fewer
			// than four bytes give 0.
			ret = v2 * 100000 + v1;
		}
		return ret;
	}

	public static int convertByteToInt(byte b1, byte b2) {
		return (b1 & 0xff) | ((b2 & 0xff) << 8);
	}

	/**
	 * 将电源指数转换为百分比
	 * 
	 * @param digital
	 * @return
	 */
	protected int convertPower(double digital) {
		// Bands step down by 0.15: 4.0 falls in the 3.9 band and gives 60.
		if (digital >= 4.2) {
			return 100;
		} else if (digital >= 4.05) {
			return 80;
		} else if (digital >= 3.9) {
			return 60;
		} else if (digital >= 3.75) {
			return 40;
		} else if(digital >= 3.6){
			return 20;
		}else {
			return 0;
		}
	}

	public abstract void init();

	public abstract void disconnect();
}
