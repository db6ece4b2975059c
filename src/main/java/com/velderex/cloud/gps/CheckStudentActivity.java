/*
 * Shows a live camera view for a bus check, labels it with the bus name from the launching intent,
 * and counts the photos taken. Each photo's file name from CameraHandle is appended to photoList.
 * A message to the handler then refreshes the photo button's caption with the new count. The up,
 * down and error counts are fixed text set in initCheckInfo.
 */
package com.velderex.cloud.gps;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velderex.cloud.gps.utils.CameraHandle;
import com.velderex.cloud.gps.utils.Constants;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CheckStudentActivity extends Activity implements Constants {
	private static final String TAG = "CheckStudentActivity";
	/**
	 * The only message code the handler acts on; any other what value is ignored.
	 */
	private static final int MSG_PHOTO = 1;
	private MyApplication app;
	
	private int busId;
	private String busName;

	private CameraHandle cameraHandle;

	private SurfaceView surfaceView;
	private ImageView previewView;

	private TextView timeTextView;
	private Button photoButton;
	private Button audioButton;
	private Button submitButton;
	private Button returnButton;

	private Date pictureTime;
	
	private List<String> photoList = new ArrayList<String>();
	private List<String> audioList = new ArrayList<String>();
	
	/**
	 * Created when the activity is constructed, so it is bound to that thread's looper; posting
	 * MSG_PHOTO moves the caption update there from the picture callback.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case MSG_PHOTO:
					// For example, after three photos the button reads 拍照(3).
					photoButton.setText("拍照(" + photoList.size() + ")");
					break;
				default:
					break;
			}
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_student);
		app = (MyApplication) getApplication();

		surfaceView = (SurfaceView) findViewById(R.id.camera_surfaceview);
		photoButton = (Button) findViewById(R.id.button_photo);
		audioButton = (Button) findViewById(R.id.button_audio);
		submitButton = (Button) findViewById(R.id.button_submit);
		returnButton = (Button) findViewById(R.id.button_return);
		
		// Uses a fixed Surface.ROTATION_90 here, not the configured rotation that CameraActivity
		// reads from BusProperties.
		cameraHandle = new CameraHandle(this, Surface.ROTATION_90);
		cameraHandle.initCamera(surfaceView, null);
		
		Bundle bundle = getIntent().getExtras();
		busId = bundle.getInt("busId");
		busName = bundle.getString("busName");
		
		initCheckInfo();
		initListener();
	}
	
	private void initCheckInfo() {
		TextView t = (TextView) findViewById(R.id.check_busName);
		t.setText(busName);
		t = (TextView) findViewById(R.id.check_upCount);
		t.setText("3");
		t = (TextView) findViewById(R.id.check_downCount);
		t.setText("2");
		t = (TextView) findViewById(R.id.check_errorCount);
		t.setText("1");
	}

	protected void showPreview(Bitmap bitmap) {
	}

	private void initListener() {
		photoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cameraHandle.takePicture(new CameraHandle.PreviewCallback() {

					@Override
					public void onPreview(Bitmap bitmap, Date pictureTime) {
					}

					@Override
					public void onPreview(String fileName, Date pictureTime) {
						// Each saved path is kept in arrival order, and duplicates are not
						// filtered.
						photoList.add(fileName);
						handler.sendEmptyMessage(MSG_PHOTO);
					}
				}, true);
			}
		});
		
		returnButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
		if (cameraHandle != null) {
			cameraHandle.release();
		}
	}
}
