package com.velderex.cloud.gps.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.velderex.cloud.gps.MyApplication;

import java.io.File;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 头像图片加载: downloads each image once into velderex/images and reuses that file afterwards.
 * Loading runs on a small pool; the bitmap is set on the main thread.
 */
public class ImageManager {
	private static final String TAG = "ImageManager";
	private static final int THREAD_COUNT = 3;

	private MyApplication app;
	private ExecutorService service;
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * The url each view was last asked to show, so a slow earlier load cannot overwrite a newer one.
	 */
	private Map<ImageView, String> views = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	public ImageManager(MyApplication app) {
		this.app = app;
		service = Executors.newFixedThreadPool(THREAD_COUNT);
	}

	public void loadBitmap(final ImageView imageView, final String url) {
		if (imageView == null || url == null || url.equals("")) {
			return;
		}
		views.put(imageView, url);
		service.execute(new Runnable() {

			@Override
			public void run() {
				final Bitmap bitmap = getBitmap(url);
				if (bitmap == null) {
					Log.i(TAG, "图片加载失败 " + url);
					return;
				}
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (url.equals(views.get(imageView))) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	/**
	 * 先读本地缓存文件, 没有或无法解码时再从网络下载. The download goes to a temporary file that
	 * is renamed once it decodes, so a broken download is never reused.
	 */
	private Bitmap getBitmap(String url) {
		File dir = app.getSavePath("images");
		File file = new File(dir, getFileName(url));
		Bitmap bitmap = ImageUtil.decodeFile(file);
		if (bitmap != null) {
			return bitmap;
		}
		File tmp = null;
		try {
			tmp = File.createTempFile("img", ".tmp", dir);
			bitmap = ImageUtil.loadBitmapFromWeb(url, tmp);
			if (bitmap != null) {
				file.delete();
				tmp.renameTo(file);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (tmp != null && tmp.exists()) {
				tmp.delete();
			}
		}
		return bitmap;
	}

	/**
	 * 缓存文件名: url 的 MD5, 保留原扩展名.
	 */
	private static String getFileName(String url) {
		String ext = "";
		String path = url;
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		int slash = path.lastIndexOf('/');
		int dot = path.lastIndexOf('.');
		if (dot > slash && path.length() - dot <= 5) {
			ext = path.substring(dot);
		}
		String name;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(url.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b));
			}
			name = sb.toString();
		} catch (Exception ex) {
			name = Integer.toHexString(url.hashCode());
		}
		return name + ext;
	}
}
