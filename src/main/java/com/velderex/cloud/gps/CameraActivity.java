/*
 * Lets the user take a photo, review it, and then save or cancel, returning the result to the
 * activity that started it. onCreate reads the ids from the launching intent and opens the camera
 * with the rotation from BusProperties. It then finds the views and wires the listeners; initViews
 * must run before initListener because the listeners use the buttons it assigns. A taken photo is
 * shown through showPreview, and saving returns the file name, the picture time and the ids in a
 * RESULT_OK intent.
 */
package com.velderex.cloud.gps;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velderex.cloud.gps.utils.BusProperties;
import com.velderex.cloud.gps.utils.CameraHandle;
import com.velderex.cloud.gps.utils.Constants;

import java.util.Date;

public class CameraActivity extends Activity implements Constants {
	private static final String TAG = "CameraActivity";

	private MyApplication app;

	private CameraHandle cameraHandle;

	private SurfaceView surfaceView;
	private ImageView previewView;

	private TextView timeTextView;
	private Button photoButton;
	private Button videoButton;
	private Button retryButton;
	private Button saveButton;
	private Button cancelButton;

	private Date pictureTime;

	private int userId;
	private int lastIdx;
	private int cardNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_camera);
		app = (MyApplication) getApplication();

		// getExtras() is dereferenced directly, so the caller must supply an extras bundle; a
		// missing key reads as 0.
		Bundle bundle = getIntent().getExtras();
		userId = bundle.getInt("userId");
		lastIdx = bundle.getInt("lastIdx");
		cardNo = bundle.getInt("cardNo");

		surfaceView = (SurfaceView) findViewById(R.id.camera_surfaceview);
		BusProperties props = app.getProps();
		int cameraRotate = props.getCameraRotate();
		cameraHandle = new CameraHandle(this, cameraRotate);
		cameraHandle.initCamera(surfaceView, null);
		initViews();
		initListener();
	}

	/**
	 * Switches from capture to review: the live surface and the photo and video buttons are hidden
	 * and disabled, while save and cancel become visible and enabled.
	 */
	protected void showPreview(Bitmap bitmap) {
		surfaceView.setVisibility(View.GONE);
		previewView.setImageBitmap(bitmap);
		previewView.setVisibility(View.VISIBLE);

		photoButton.setEnabled(false);
		videoButton.setEnabled(false);
		photoButton.setVisibility(View.GONE);
		videoButton.setVisibility(View.GONE);

		retryButton.setEnabled(true);
		saveButton.setEnabled(true);
		saveButton.setVisibility(View.VISIBLE);
		cancelButton.setEnabled(true);
		cancelButton.setVisibility(View.VISIBLE);
	}

	private void initListener() {
		retryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabled first so repeated taps cannot start a second save; it is re-enabled
				// only when saving returns no file name.
				saveButton.setEnabled(false);
				String fileName = cameraHandle.savePicture();
				if(fileName == null) {
					Toast.makeText(CameraActivity.this, "文件保存失败", Toast.LENGTH_LONG).show();
					saveButton.setEnabled(true);
				}else {
					Date pictureTime = cameraHandle.getPictureTime();
					Toast.makeText(CameraActivity.this, "文件保存成功", Toast.LENGTH_LONG).show();
					Intent retIntent = new Intent();
					retIntent.putExtra("fileName", fileName);
					// The extras echo the ids received in onCreate, so the caller can tie the
					// saved file to the same user, card and index.
					retIntent.putExtra("pictureTime", pictureTime);
					retIntent.putExtra("userId", userId);
					retIntent.putExtra("cardNo", cardNo);
					retIntent.putExtra("lastIdx", lastIdx);
					setResult(Activity.RESULT_OK, retIntent);
					finish();
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelButton.setEnabled(false);
				Intent retIntent = new Intent();
				// Canceling returns an empty intent with RESULT_CANCELED, so the caller gets no
				// file name.
				setResult(Activity.RESULT_CANCELED, retIntent);
				finish();
			}
		});

		ButtonOnClickListener bocl = new ButtonOnClickListener();
		photoButton.setOnClickListener(bocl);
		videoButton.setOnClickListener(bocl);
	}

	private void initViews() {
		previewView = (ImageView) findViewById(R.id.image_preview);
		timeTextView = (TextView) findViewById(R.id.camera_time);
		timeTextView.setVisibility(View.GONE);
		photoButton = (Button) findViewById(R.id.camera_photo);
		videoButton = (Button) findViewById(R.id.camera_vedio);
		retryButton = (Button) findViewById(R.id.camera_retry);
		saveButton = (Button) findViewById(R.id.camera_save);
		cancelButton = (Button) findViewById(R.id.camera_cancel);
	}

	/**
	 * Shared by the photo and video buttons and dispatched on the clicked view's id.
	 */
	class ButtonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.camera_photo:
				cameraHandle.takePicture(new CameraHandle.PreviewCallback() {

					@Override
					public void onPreview(Bitmap bitmap, Date pictureTime) {
						showPreview(bitmap);
					}

					// Both callback forms end in showPreview; when the picture arrives as a file
					// path, it is decoded into a bitmap first.
					@Override
					public void onPreview(String fileName, Date pictureTime) {
						Bitmap bitmap = BitmapFactory.decodeFile(fileName);
						showPreview(bitmap);
					}
				}, false);
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
		// The camera is released only here, so it stays held across pause and resume for the
		// activity's whole life.
		if (cameraHandle != null) {
			cameraHandle.release();
		}
	}
}
