/*
 * Shows a splash screen with the version, using unit, serial number and device model taken from
 * the application object. When launched as a splash, it runs the application's data initialization
 * in the background. Otherwise it shows upgrade and download buttons. Each button builds an
 * UpdateManager whose listener callbacks post codes to mHandler, which turns them into dialogs,
 * progress updates and APK installation. The updateManager field is shared by both buttons and the
 * handler, and every handler case does nothing while it is null.
 */
package com.velderex.cloud.gps;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velderex.cloud.gps.utils.BusProperties;
import com.velderex.cloud.gps.utils.Constants;
import com.velderex.cloud.gps.utils.UpdateManager;

public class SplashActivity extends Activity implements Constants{
	private UpdateManager updateManager;
	/**
	 * Message codes understood by mHandler; each must stay distinct, since handleMessage switches
	 * on them.
	 */
	private static final int SHOW_DIALOG = 1;
	private static final int DOWNLOAD = 2;
	private static final int DOWNLOADING = 3;
	private static final int DOWNLOAD_FINISH = 4;
	private MyApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		app = (MyApplication) getApplication();
		BusProperties props = app.getProps();
		// Defaults to true when the extra is absent, so a plain launch runs initData and only an
		// explicit false shows the upgrade buttons.
		boolean isSplash = getIntent().getBooleanExtra("isSplash", true);
		ProgressBar waitingBar = (ProgressBar) findViewById(R.id.progressbar_waiting);
		TextView versionNumber = (TextView) findViewById(R.id.versionNumber);
		versionNumber.setText("V" + app.getVersionName());
		TextView domainNameText = (TextView) findViewById(R.id.text_domainName);
		domainNameText.setText("使用单位：" + props.getDomainName());
		String serialNoStr = String.valueOf(app.getSerialNo());
		TextView serialNumberText = (TextView) findViewById(R.id.text_serialNumber);
		serialNumberText.setText("序列号：" + serialNoStr);
		TextView machineModelText = (TextView) findViewById(R.id.text_machineModel);
		machineModelText.setText("设备型号：" + app.getModel());
		if (isSplash) {
			waitingBar.setVisibility(View.VISIBLE);
			initData();
		} else {
			waitingBar.setVisibility(View.INVISIBLE);	
			initListener();
		}
	}

	/**
	 * Wires the upgrade and download buttons and reveals their layout; used only in non-splash
	 * mode.
	 */
	private void initListener() {
		LinearLayout upgradeLayout = (LinearLayout) findViewById(R.id.layout_app_upgrade);
		Button appUpdateButton = (Button) findViewById(R.id.button_app_upgrade);
		Button appDownloadButton = (Button) findViewById(R.id.button_app_download);
		appUpdateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each click replaces updateManager, so later handler messages act on the manager
				// from the most recent click.
				updateManager =new UpdateManager(app, new UpdateManager.UpdateListener() {
					
					@Override
					public void downloading(int progress) {
						// The progress value travels in the message Bundle under the key
						// "progress", which the DOWNLOADING case reads back.
						Message msg = new Message();
						msg.what = DOWNLOADING;
						Bundle data = new Bundle();
						data.putInt("progress",progress);
						msg.setData(data);
						mHandler.sendMessage(msg);
					}
					
					@Override
					public void downloadFinished(boolean result) {
						if(result){
							mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
						}else{
							Toast.makeText(SplashActivity.this,"文件下载失败", Toast.LENGTH_LONG).show();
						}
					}
					
					@Override
					public void download(boolean ok) {
						// Here the download dialog is requested only when the listener reports ok.
						if (ok) {
							mHandler.sendEmptyMessage(DOWNLOAD);
						}
					}
				});
				// checkUpdate runs on a background thread; onPostExecute then decides on the main
				// thread whether to show the notice dialog or a toast.
				new AsyncTask<Void, Void, Boolean>() {

						@Override
						protected Boolean doInBackground(Void... params) {
							return updateManager.checkUpdate();
						}

						@Override
						protected void onPostExecute(Boolean result) {
							if (result) {
								mHandler.sendEmptyMessage(SHOW_DIALOG);
							} else {
								Toast.makeText(SplashActivity.this, "已经是最新版本，无需更新",
										Toast.LENGTH_LONG).show();
							}
						}
				}.execute();
			}
		});
		appDownloadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateManager =new UpdateManager(app, new UpdateManager.UpdateListener() {
					
					@Override
					public void downloading(int progress) {
						Message msg = new Message();
						msg.what = DOWNLOADING;
						Bundle data = new Bundle();
						data.putInt("progress",progress);
						msg.setData(data);
						mHandler.sendMessage(msg);
					}
					
					@Override
					public void downloadFinished(boolean result) {
						if(result){
							mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
						}else{
							Toast.makeText(SplashActivity.this,"文件下载失败", Toast.LENGTH_LONG).show();
						}
					}
					
					@Override
					public void download(boolean ok) {
						// Unlike the upgrade listener, this one ignores ok and always requests the
						// download dialog.
						mHandler.sendEmptyMessage(DOWNLOAD);
					}
				});
				new AsyncTask<Void, Void, Boolean>() {

					@Override
					protected Boolean doInBackground(Void... params) {
						return updateManager.checkUpdate();
					}
					
					@Override
					protected void onPostExecute(Boolean result) {
						// The check result is ignored, so the download dialog is requested after
						// checkUpdate finishes whether or not a newer version was found.
						mHandler.sendEmptyMessage(DOWNLOAD);
					}
				}.execute();
			}
		});
		upgradeLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Created when the activity is constructed, so it handles messages on that thread's looper,
	 * where the dialogs and install call run.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_DIALOG:
				if (updateManager != null) {
					updateManager.showNoticeDialog(SplashActivity.this);
				}
				break;
			case DOWNLOAD:
				if (updateManager != null) {
					updateManager.showDownloadDialog(SplashActivity.this);
				}
				break;
			case DOWNLOADING:
				Bundle data = msg.getData();
				if (updateManager != null) {
					// A message without the key yields 0 from getInt, so progress falls back to 0.
					int progress = data.getInt("progress");
					updateManager.setProgress(progress);
				}
				break;
			case DOWNLOAD_FINISH:
				if (updateManager != null) {
					updateManager.installApk(SplashActivity.this);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The integer returned by app.initData is handed to app.confirmExit together with this
	 * activity once the background work completes.
	 */
	private void initData() {
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				return app.initData();
			}

			protected void onPostExecute(Integer result) {
				app.confirmExit(SplashActivity.this, result);
			};
		}.execute();
	}
}
