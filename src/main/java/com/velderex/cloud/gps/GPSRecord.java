/*
 * Captures one GPS fix from a Location and serializes it into a fixed-size binary packet. getPoint
 * converts the coordinates with CoordinateConverter and stores the result for the packet.
 */
package com.velderex.cloud.gps;

import android.location.Location;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.velderex.cloud.gps.utils.Constants;
import com.velderex.cloud.gps.utils.RecordUtils;

import java.nio.ByteBuffer;

/**
 * GPS记录
 */
public class GPSRecord implements Constants {

	/**
	 * gpsX holds longitude and gpsY holds latitude.
	 */
	private double gpsX;
	private double gpsY;
	private long gpsTime;
	private float speed;
	private double altitude;

	/**
	 * These stay 0.0 until getPoint runs, so getPoint must run before createData for the packet to
	 * carry converted coordinates.
	 */
	private double baiduX;
	private double baiduY;

	public GPSRecord(Location location) {
		this.gpsX = location.getLongitude();
		this.gpsY = location.getLatitude();
		this.gpsTime = location.getTime();

		this.speed = location.getSpeed();
		this.altitude = location.getAltitude();
	}

	public byte[] createData(int serialNo, int recordNo, int busId, int direction) {
		// After the header come serial no, record no, time, longitude, latitude, speed, converted
		// longitude and latitude, bus id and direction; the doubles and the float go in as raw
		// IEEE bits. Unused space up to PACKET_SIZE stays zero.
		ByteBuffer buf = ByteBuffer.allocate(PACKET_SIZE);
		buf.put(RecordUtils.TYPE_GPS_HEADER);

		buf.put(RecordUtils.convertIntToByte(serialNo));
		buf.put(RecordUtils.convertIntToByte(recordNo));
		buf.put(RecordUtils.convertLongToByte(gpsTime));
		buf.put(RecordUtils.convertLongToByte(Double.doubleToLongBits(gpsX)));
		buf.put(RecordUtils.convertLongToByte(Double.doubleToLongBits(gpsY)));
		buf.put(RecordUtils.convertIntToByte(Float.floatToIntBits(speed)));

		buf.put(RecordUtils.convertLongToByte(Double.doubleToLongBits(baiduX)));
		buf.put(RecordUtils.convertLongToByte(Double.doubleToLongBits(baiduY)));

		buf.put(RecordUtils.convertIntToByte(busId));
		buf.put(RecordUtils.convertIntToByte(direction));
		return buf.array();
	}

	/**
	 * 创建百度坐标,同时将百度坐标放入baiduX与baiduY
	 */
	public LatLng getPoint() {
		// LatLng takes latitude first, so gpsY comes before gpsX.
		LatLng sourceLatLng = new LatLng(gpsY, gpsX);
		CoordinateConverter converter = new CoordinateConverter();
		converter.from(CoordinateConverter.CoordType.GPS);
		converter.coord(sourceLatLng);
		LatLng desLatLng = converter.convert();
		baiduX = desLatLng.longitude;
		baiduY = desLatLng.latitude;
		return desLatLng;
	}

	public long getGpsTime() {
		return gpsTime;
	}

	public float getSpeed() {
		return speed;
	}
}
