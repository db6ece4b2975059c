/*
 * Runs the app update in steps that must come in order. checkUpdate runs off the main thread and
 * parses the server's version XML into the volatile fields. showNoticeDialog shows that version
 * and passes the user's answer to listener.download. showDownloadDialog shows the progress dialog
 * and starts a thread running downloadApk. That thread reports listener.downloading from itself
 * and downloadFinished on the main thread through postFinished. installApk opens the installer for
 * apkFile, which is set only after a complete download, so it belongs after a successful
 * downloadFinished.
 */
package com.velderex.cloud.gps.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.velderex.cloud.gps.MyApplication;
import com.velderex.cloud.gps.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.xmlpull.v1.XmlPullParser;

/**
 * 软件更新: reads the version file, asks the user, downloads the apk and starts the installer.
 * 
 * <p>
 * Version file format:
 * &lt;update&gt;&lt;version&gt;2&lt;/version&gt;&lt;name&gt;1.1&lt;/name&gt;&lt;url&gt;...apk&lt;/url&gt;&lt;/update&gt;
 */
public class UpdateManager implements Constants {
	private static final String TAG = "UpdateManager";
	private static final int BUFFER_SIZE = 8 * 1024;

	public interface UpdateListener {
		void download(boolean ok);

		void downloading(int progress);

		void downloadFinished(boolean result);
	}

	private MyApplication app;
	private UpdateListener listener;
	/**
	 * Posts to the main looper, so downloadFinished and its dialog handling run on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	// 版本文件内容, set by checkUpdate
	private volatile int versionCode;
	private volatile String versionName;
	private volatile String apkUrl;

	private Dialog downloadDialog;
	private ProgressBar progressBar;
	private volatile boolean cancelUpdate = false;
	private volatile File apkFile;

	public UpdateManager(MyApplication app, UpdateListener listener) {
		this.app = app;
		this.listener = listener;
	}

	/**
	 * 检查是否有新版本. Network access, so it must not run on the main thread. Returns false when
	 * the version file cannot be read.
	 */
	public boolean checkUpdate() {
		try {
			InputStream is = new URL(DOWNLOAD_URL + UPDATE_URL_BUS).openStream();
			try {
				parseVersion(is);
			} finally {
				is.close();
			}
		} catch (Exception ex) {
			Log.e(TAG, "读取版本信息失败", ex);
			return false;
		}
		Log.i(TAG, "服务器版本 " + versionCode + " " + versionName + ", 当前版本 " + app.getVersionCode());
		// Only a strictly higher server version counts: server 2 against app 1 gives true, and
		// server 2 against app 2 gives false.
		return versionCode > app.getVersionCode();
	}

	private void parseVersion(InputStream is) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "UTF-8");
		// Missing tags leave 0 or null. The fields are assigned only after the whole document
		// parses, so a parse error, such as a non-numeric version, keeps their earlier values and
		// is caught in checkUpdate.
		int code = 0;
		String name = null;
		String url = null;
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				if ("version".equals(tag)) {
					// Tags are matched anywhere in the document; if one repeats, its last
					// occurrence wins.
					code = Integer.parseInt(parser.nextText().trim());
				} else if ("name".equals(tag)) {
					name = parser.nextText().trim();
				} else if ("url".equals(tag)) {
					url = parser.nextText().trim();
				}
			}
			eventType = parser.next();
		}
		versionCode = code;
		versionName = name;
		apkUrl = url;
	}

	/**
	 * 提示有新版本; the answer goes to listener.download.
	 */
	public void showNoticeDialog(Activity act) {
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle("软件更新");
		builder.setMessage("发现新版本 " + (versionName != null ? versionName : "")
				+ "，是否更新？");
		builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				listener.download(true);
			}
		});
		builder.setNegativeButton("稍后更新", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				listener.download(false);
			}
		});
		builder.create().show();
	}

	/**
	 * 显示下载进度框并开始下载. Only the cancel button closes it before the download ends.
	 */
	public void showDownloadDialog(Activity act) {
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle("正在更新");
		View view = LayoutInflater.from(act).inflate(R.layout.softupdate_progress, null);
		progressBar = (ProgressBar) view.findViewById(R.id.update_progress);
		builder.setView(view);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				cancelUpdate = true;
			}
		});
		downloadDialog = builder.create();
		// The back key and outside touches do not close it.
		downloadDialog.setCancelable(false);
		downloadDialog.show();

		// Reset before the thread starts, so an earlier cancel does not stop this download.
		cancelUpdate = false;
		new Thread(new Runnable() {

			@Override
			public void run() {
				boolean result = downloadApk();
				// A cancelled download is not reported.
				if (!cancelUpdate) {
					postFinished(result);
				}
			}
		}, "UpdateManager.download").start();
	}

	/**
	 * downloadFinished is delivered on the main thread; on failure the dialog is closed first.
	 */
	private void postFinished(final boolean result) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				// After a success the dialog stays open until installApk dismisses it.
				if (!result) {
					dismissDialog();
				}
				listener.downloadFinished(result);
			}
		});
	}

	/**
	 * 下载apk到 velderex/download, 文件名取自url. Returns true only for a complete file.
	 */
	private boolean downloadApk() {
		String url = apkUrl;
		if (url == null) {
			Log.i(TAG, "没有读取到版本信息, 无法下载");
			return false;
		}
		File file = new File(app.getSavePath("download"), url.substring(url.lastIndexOf('/') + 1));
		boolean ok = false;
		try {
			URLConnection conn = new URL(url).openConnection();
			// A negative length, meaning unknown, turns off progress reports but not the download.
			int length = conn.getContentLength();
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[BUFFER_SIZE];
				long count = 0;
				int read;
				while (!cancelUpdate && (read = is.read(buffer)) != -1) {
					os.write(buffer, 0, read);
					count += read;
					if (length > 0) {
						// count is a long, so count * 100 cannot overflow: 1,000,000 of 2,000,000
						// bytes gives 50. This runs on the download thread, not the UI thread.
						listener.downloading((int) (count * 100 / length));
					}
				}
				// A cancel that breaks the loop makes the result false even though the bytes read
				// so far were written.
				ok = !cancelUpdate;
			} finally {
				os.close();
				is.close();
			}
		} catch (Exception ex) {
			Log.e(TAG, "文件下载失败 " + url, ex);
		}
		if (ok) {
			apkFile = file;
		} else {
			// Removes a partial or cancelled file. If the file was never created, delete simply
			// returns false.
			file.delete();
		}
		return ok;
	}

	public void setProgress(int progress) {
		if (progressBar != null) {
			// This touches a view, so it belongs on the main thread.
			progressBar.setProgress(progress);
		}
	}

	/**
	 * 关闭进度框并打开安装界面
	 */
	public void installApk(Activity act) {
		dismissDialog();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile),
				"application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		act.startActivity(intent);
	}

	private void dismissDialog() {
		if (downloadDialog != null && downloadDialog.isShowing()) {
			downloadDialog.dismiss();
		}
	}
}
