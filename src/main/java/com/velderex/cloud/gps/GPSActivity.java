/*
 * Shows the device serial number and the latest GPS fix in labeled text fields, and opens
 * MainActivity from the map button. onCreate starts the application's service, then initialises
 * the shared GPSHandle from the application and registers a listener. Location and provider events
 * all flow into updateView. onDestroy removes the listener and releases the handle.
 */
package com.velderex.cloud.gps;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GPSActivity extends Activity {

	private static final String TAG = "GPSActivity";

	private MyApplication app;

	private GPSHandle gpsHandle;
	private GPSHandle.GPSListener listener;

	private TextView btn_Map;
	private EditText editText;
	private EditText editText_Latitude;
	private EditText editText_Longitude;
	private EditText editText_Time;
	private EditText editText_Altitude;
	private EditText editText_Speed;
	private EditText editText_SerialNo;

	private static DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (MyApplication) getApplication();
		// A failure starting the service is only printed, so the screen still loads.
		try {
			app.initService();
		} catch (Exception e) {
			e.printStackTrace();
		}

		setContentView(R.layout.gps);
		btn_Map = (TextView) findViewById(R.id.btn_map);

		btn_Map.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(GPSActivity.this, MainActivity.class);

				// An empty bundle is attached, so MainActivity receives no extras from here.
				Bundle bundle = new Bundle();
				intent.putExtras(bundle);
				GPSActivity.this.startActivity(intent); // 启动另一个Activity
			}
		});

		editText = (EditText) findViewById(R.id.editText);
		editText_SerialNo = (EditText) findViewById(R.id.editText_SerialNo);
		editText_Time = (EditText) findViewById(R.id.editText_Time);
		editText_Longitude = (EditText) findViewById(R.id.editText_Longitude);
		editText_Latitude = (EditText) findViewById(R.id.editText_Latitude);
		editText_Altitude = (EditText) findViewById(R.id.editText_Altitude);
		editText_Speed = (EditText) findViewById(R.id.editText_Speed);

		editText_SerialNo.setText("序列号：");
		editText_SerialNo.append(String.valueOf(app.getSerialNo()));

		gpsHandle = app.getGpsHandle();
		// When GPS is off, init opens the location settings instead of registering for updates, so
		// this listener gets no location events until init runs again.
		gpsHandle.init(this);
		listener = new GPSHandle.GPSListener() {

			@Override
			public void onChangeStatus(int status) {
			}

			@Override
			public void onLocationChanged(GPSRecord record) {
				// The record passed in is ignored; the view is refreshed from the provider's last
				// known location, which can be null.
				LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
				updateView(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER));
			}

			@Override
			public void onProviderEnabled(Location location) {
				updateView(location);
			}

			@Override
			public void onProviderDisabled(Location location) {
				// GPSHandle always passes null here, so disabling GPS shows the empty-location
				// message.
				updateView(location);
			}

			@Override
			public void onSatelliteStatusChanged(int count) {
			}
		};
		gpsHandle.addListener(listener);
	}

	/**
	 * Each field is reset to its label and then the value is appended; for example, a longitude of
	 * 116.4 shows 经度：116.4. A null location leaves these fields unchanged and writes the message
	 * to the separate editText.
	 */
	private void updateView(Location location) {
		if (location != null) {
			editText_Time.setText("时间：");
			editText_Time.append(df.format(new Date(location.getTime())));
			editText_Longitude.setText("经度：");
			editText_Longitude.append(String.valueOf(location.getLongitude()));
			editText_Latitude.setText("纬度：");
			editText_Latitude.append(String.valueOf(location.getLatitude()));
			editText_Speed.setText("速度：");
			editText_Speed.append(String.valueOf(location.getSpeed()));
			editText_Altitude.setText("海拔：");
			editText_Altitude.append(String.valueOf(location.getAltitude()));
			return;
		} else {
			editText.setText("设备位置信息为空");
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(gpsHandle != null) {
			if(listener != null) {
				gpsHandle.removeListener(listener);
			}
			// release also clears every listener and unregisters from LocationManager, which
			// affects any other holder of this application-owned handle.
			gpsHandle.release();
		}
	}
}
