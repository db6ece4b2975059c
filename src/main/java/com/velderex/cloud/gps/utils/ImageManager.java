/*
 * Loads avatar images into ImageViews off the main thread. Each request works out a local file
 * from the url's last path segment, decodes it, and downloads it only when decoding fails. The
 * bitmap is then posted back through a main-looper Handler. The view's tag holds the most recent
 * url asked for, so a result that arrives after the view was rebound to another url is dropped.
 */
package com.velderex.cloud.gps.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.velderex.cloud.gps.MyApplication;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 头像图片加载: downloads each image once into velderex/images, named as the url's last segment,
 * and reuses that file afterwards. Loading runs on a small pool; the bitmap is set on the main
 * thread.
 */
public class ImageManager {
	private static final String TAG = "ImageManager";
	private static final int THREAD_COUNT = 3;

	private MyApplication app;
	/**
	 * Three fixed threads, so at most three images load at once and later requests wait in the
	 * pool's queue.
	 */
	private ExecutorService service = Executors.newFixedThreadPool(THREAD_COUNT);
	private Handler handler = new Handler(Looper.getMainLooper());

	public ImageManager(MyApplication app) {
		this.app = app;
	}

	public void loadBitmap(final ImageView imageView, final String url) {
		// 视图会被复用, 只设置它最后请求的那张图片
		imageView.setTag(url);
		service.execute(new Runnable() {

			@Override
			public void run() {
				// Two urls that end in the same name share one local file.
				File file = new File(app.getSavePath("images"), url.substring(url.lastIndexOf('/') + 1));
				// 本地文件无法解码(没有或不完整)时重新下载
				Bitmap bitmap = ImageUtil.decodeFile(file);
				if (bitmap == null) {
					bitmap = ImageUtil.loadBitmapFromWeb(url, file);
				}
				if (bitmap == null) {
					// A failure is not retried, and the view keeps whatever image it showed
					// before.
					Log.i(TAG, "图片加载失败 " + url);
					return;
				}
				final Bitmap result = bitmap;
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(result);
						}
					}
				});
			}
		});
	}
}
