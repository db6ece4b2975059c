/*
 * Wraps LocationManager GPS updates and passes them on to registered GPSListener objects. init
 * must run first: it either sends the user to location settings when the GPS provider is off, or
 * registers a GpsStatus listener and requests location updates. Provider status changes and GPS
 * events both feed updateStatus, which keeps one status field and notifies only on change. Fixes
 * are wrapped in GPSRecord before delivery, and release clears the listeners and unregisters both
 * system callbacks.
 */
package com.velderex.cloud.gps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.velderex.cloud.gps.utils.Constants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GPSHandle implements Constants {
	private static final String TAG = "GPSHandle";

	/**
	 * Non-negative codes mean GPS is starting or working; negative codes mean it is stopped or
	 * unavailable.
	 */
	private static final int STATUS_INITED = 0;
	private static final int STATUS_FIRST = 1;
	private static final int STATUS_AVAILABLE = 2;
	
	private static final int STATUS_STOPED = -3;
	private static final int STATUS_UNAVAILABLE = -2;
	private static final int STATUS_OUT_OF_SERVICE = -1;

	private LocationManager lm;
	
	/**
	 * Listeners are called in registration order; the list is iterated directly, so adding or
	 * removing a listener inside a callback can throw ConcurrentModificationException.
	 */
	private List<GPSListener> listeners = new ArrayList<GPSListener>();
	
	private int status = STATUS_INITED;

	private GpsStatus.Listener gpsStatusListener;
	
	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
				Log.i(TAG, "当前GPS状态为服务区外状态");

				updateStatus(STATUS_OUT_OF_SERVICE);
				// 当前GPS状态为服务区外状态
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				Log.i(TAG, "当前GPS状态为暂停服务状态");
				// 当前GPS状态为暂停服务状态
				updateStatus(STATUS_UNAVAILABLE);
				break;
			case LocationProvider.AVAILABLE:
				Log.i(TAG, "当前GPS状态为可见状态");
				updateStatus(STATUS_AVAILABLE);
				// 当前GPS状态为可见状态
				break;
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.i(TAG, "GPS开启");
			// On enable, listeners receive the provider's last known location, which may be null;
			// on disable, they always receive null.
			Location location = lm.getLastKnownLocation(provider);
			for (GPSListener listener : listeners) {
				listener.onProviderEnabled(location);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.i(TAG, "GPS禁用");
			for (GPSListener listener : listeners) {
				listener.onProviderDisabled(null);
			}
		}

		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				Log.i(TAG, "GPS位置变化");
				GPSRecord r = new GPSRecord(location);
				for (GPSListener listener : listeners) {
					listener.onLocationChanged(r);
				}
			}
		}

	};
	
	/**
	 * Repeated equal statuses are dropped; for example, two AVAILABLE reports in a row notify
	 * listeners once.
	 */
	private void updateStatus(int status) {
		if(this.status != status) {
			this.status = status;
			for (GPSListener listener : listeners) {
				listener.onChangeStatus(status);
			}
		}
	}

	/**
	 * 初始化GPS监听
	 * 
	 * @param act
	 */
	public void init(Activity act) {
		lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);

		// When GPS is off, nothing is registered; the settings screen returns to the caller with
		// request code 0, and init must be called again to start updates.
		if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Toast.makeText(act, "请开启GPS导航...", Toast.LENGTH_SHORT).show();
			// 返回开启GPS导航设置界面
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			act.startActivityForResult(intent, 0);
		} else {
			// The listener of an earlier init is replaced, not kept beside the new one.
			lm.removeGpsStatusListener(gpsStatusListener);
			gpsStatusListener = new GpsStatus.Listener() {

				public void onGpsStatusChanged(int event) {
					switch (event) {
					// 第一次定位
					case GpsStatus.GPS_EVENT_FIRST_FIX:
						Log.i(TAG, "第一次定位");
						updateStatus(STATUS_FIRST);
						break;
					// 卫星状态改变
					case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
						// 获取当前状态
						GpsStatus gpsStatus = lm.getGpsStatus(null);
						// 获取卫星颗数的默认最大值
						int maxSatellites = gpsStatus.getMaxSatellites();
						// 创建一个迭代器保存所有卫星
						Iterator<GpsSatellite> iters = gpsStatus
								.getSatellites().iterator();
						// Counts the satellites in this status snapshot; the loop stops once the
						// count exceeds maxSatellites, so 12 reported satellites under a maximum
						// of 255 give 12.
						int count = 0;
						while (iters.hasNext() && count <= maxSatellites) {
							iters.next();
							count++;
						}
						for (GPSListener listener : listeners) {
							listener.onSatelliteStatusChanged(count);
						}
						break;
					// 定位启动
					case GpsStatus.GPS_EVENT_STARTED:
						Log.i(TAG, "定位启动");
						updateStatus(STATUS_INITED);
						break;
					// 定位结束
					case GpsStatus.GPS_EVENT_STOPPED:
						Log.i(TAG, "定位结束");
						updateStatus(STATUS_STOPED);
						break;
					}
				};

			};
			// 绑定监听状态
			lm.addGpsStatusListener(gpsStatusListener);

			// Without an explicit looper, updates arrive on the looper of the thread that called
			// init.
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_MIN_TIME, GPS_MIN_DISTANCE,
					locationListener);
		}
	}

	/**
	 * 查询条件
	 */
	private Criteria getCriteria() {
		// Requests fine accuracy, low power, no cost and speed data, and requires neither bearing
		// nor altitude.
		Criteria criteria = new Criteria();
		// 获得最佳精度
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		// 需要速度信息
		criteria.setSpeedRequired(true);
		// 不允许有额外的花费
		criteria.setCostAllowed(false);
		// 方向信息不是必须的
		criteria.setBearingRequired(false);
		// 是否需要海拔信息
		criteria.setAltitudeRequired(false);
		// 获得最佳的电量使用
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		return criteria;
	}

	/**
	 * Before init, lm is null, so only the listener list is cleared.
	 */
	public void release() {
		listeners.clear();
		if (lm != null) {
			lm.removeUpdates(locationListener);
			lm.removeGpsStatusListener(gpsStatusListener);
		}
	}

	public void addListener(GPSListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(GPSListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Returns the last code recorded by updateStatus, which is STATUS_INITED until the first
	 * change.
	 */
	public int getStatus() {
		return status;
	}

	public interface GPSListener {

		public void onChangeStatus(int status);
		
		public void onLocationChanged(GPSRecord record);

		public void onProviderEnabled(Location location);

		public void onProviderDisabled(Location location);

		public void onSatelliteStatusChanged(int count);

	}
}
