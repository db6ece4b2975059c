/*
 * Holds one card check-in record, with its card or user id, time, door, location, temperature and
 * bus details, and packs it into the fixed-size packet built by createData. The constructor sets
 * only idx, cardNo and checkTime; every other field stays zero or null until its setter runs.
 */
package com.velderex.cloud.gps.obj;

import android.util.Log;

import com.velderex.cloud.gps.utils.Constants;
import com.velderex.cloud.gps.utils.RecordUtils;

import java.nio.ByteBuffer;
import java.util.Date;

public class CardRecord implements Constants {
	public static final int RECORD_TYPE_NOTEXISTS = 0;
	public static final int RECORD_TYPE_CARD = 1;
	public static final int RECORD_TYPE_TEMP = 14;
	public static final int RECORD_TYPE_USER = 15;
	public static final int RECORD_TYPE_UP = 16;
	public static final int RECORD_TYPE_DOWN = 17;
	
	private static final String TAG = "CardRecord";

	private int idx;
	private int cardNo;
	private Date checkTime;
	private int recordType;
	private int userId;
	private String image;
	private int imageSendFlag;
	private int doorNumber;
	private int doorUse;
	private double baiduX;
	private double baiduY;
	private float bodyTemp;
	private int busId;
	private int siteId;
	private int flag;

	public CardRecord(int idx, int cardNo, Date checkTime) {
		this.idx = idx;
		this.cardNo = cardNo;
		this.checkTime = checkTime;
	}

	public int getIdx() {
		return idx;
	}

	public int getCardNo() {
		return cardNo;
	}

	public String getCardNoStr() {
		// A card number of zero or less shows as an empty string.
		return cardNo > 0 ? String.valueOf(cardNo) : "";
	}

	public Date getCheckTime() {
		return checkTime;
	}

	public int getRecordType() {
		return recordType;
	}

	public int getUserId() {
		return userId;
	}

	public void setRecordType(int recordType) {
		this.recordType = recordType;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public int getImageSendFlag() {
		return imageSendFlag;
	}

	public void setImageSendFlag(int imageSendFlag) {
		this.imageSendFlag = imageSendFlag;
	}

	public int getDoorNumber() {
		return doorNumber;
	}

	public void setDoorNumber(int doorNumber) {
		this.doorNumber = doorNumber;
	}

	public int getDoorUse() {
		return doorUse;
	}

	public void setDoorUse(int doorUse) {
		this.doorUse = doorUse;
	}

	public double getBaiduX() {
		return baiduX;
	}

	public void setBaiduX(double baiduX) {
		this.baiduX = baiduX;
	}

	public double getBaiduY() {
		return baiduY;
	}

	public void setBaiduY(double baiduY) {
		this.baiduY = baiduY;
	}
	
	public float getBodyTemp() {
		return bodyTemp;
	}

	public void setBodyTemp(float bodyTemp) {
		this.bodyTemp = bodyTemp;
	}

	public int getBusId() {
		return busId;
	}

	public void setBusId(int busId) {
		this.busId = busId;
	}

	public int getSiteId() {
		return siteId;
	}

	public void setSiteId(int siteId) {
		this.siteId = siteId;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public byte[] createData(int serialNo) {

		int recordType = getRecordType();
		// The buffer starts zero-filled and array() returns all PACKET_SIZE bytes, so any bytes
		// after the last field go out as zeros. The written fields must fit within PACKET_SIZE, or
		// put throws BufferOverflowException.
		ByteBuffer buf = ByteBuffer.allocate(PACKET_SIZE);
		buf.put(RecordUtils.TYPE_NORMAL_HEADER);
		buf.put(RecordUtils.convertIntToByte(serialNo));
		buf.put(RecordUtils.convertIntToByte(getIdx()));
		// Casting to byte keeps only the low 8 bits, so a door number of 300 would be sent as 44.
		buf.put((byte) recordType);
		buf.put((byte) 0);
		buf.put((byte)doorNumber);
		buf.put((byte)doorUse);
		// The id field carries the card number for card, temperature, up and down records, the
		// user id for user records, and zero for a record that does not exist. Any other type is
		// logged and yields null, so callers must handle a null packet.
		switch (recordType) {
		case RECORD_TYPE_NOTEXISTS:
			buf.put(RecordUtils.convertIntToByte(0));
			break;
		case RECORD_TYPE_CARD:
		case RECORD_TYPE_TEMP:
		case RECORD_TYPE_UP:
		case RECORD_TYPE_DOWN:
			buf.put(RecordUtils.convertIntToByte(getCardNo()));
			break;
		case RECORD_TYPE_USER:
			buf.put(RecordUtils.convertIntToByte(getUserId()));
			break;
		default:
			Log.i(TAG,"recordType " + recordType + " is not support");
			return null;
		}
		buf.put(RecordUtils.convertDateToByte(getCheckTime()));
		buf.put((byte)(flag & 0xff));
		
		// Temperature records end with the float's IEEE 754 bits instead of a location; 36.5
		// becomes 0x42120000. Every other type carries both coordinates as double bits, followed
		// by the bus id and the site id.
		if(recordType == RECORD_TYPE_TEMP){
			buf.put(RecordUtils.convertIntToByte(Float.floatToIntBits(getBodyTemp())));
		}else{
			buf.put(RecordUtils.convertLongToByte(Double.doubleToLongBits(baiduX)));
			buf.put(RecordUtils.convertLongToByte(Double.doubleToLongBits(baiduY)));
			buf.put(RecordUtils.convertIntToByte(busId));
			buf.put(RecordUtils.convertIntToByte(siteId));
		}
		
		return buf.array();
	}
}
