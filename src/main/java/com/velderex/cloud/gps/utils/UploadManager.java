/*
 * Sends swipe-card photos to the upload url taken from app.getProps(). addQueue wraps one upload
 * in a task for the ThreadManager. The task calls upload and, only on success, marks the record
 * sent through RecordDao. upload builds every multipart header and the closing boundary as bytes
 * first, so the request can declare its exact length. It then streams the header bytes, the photo
 * file and the closing bytes, and parses the JSON reply. Failures are logged, not retried here.
 */
package com.velderex.cloud.gps.utils;

import android.util.Log;

import com.velderex.cloud.gps.MyApplication;
import com.velderex.cloud.gps.obj.CardRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * 刷卡照片上传. Uploads run one at a time on a ThreadManager. A failed upload is only logged and
 * its record keeps image_send_flag 0, so initLosenImage queues it again on the next start.
 */
public class UploadManager implements Constants {
	private static final String TAG = "UploadManager";

	private MyApplication app;
	private ThreadManager threadManager;
	// Only used by upload tasks, which the single ThreadManager pool runs one at a time.
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public UploadManager(MyApplication app) {
		this.app = app;
		this.threadManager = new ThreadManager(app);
	}

	public void addQueue(final int userId, final int cardNo, final int idx,
			final Date pictureTime, final String fileName) {
		threadManager.addQueue(new Runnable() {

			@Override
			public void run() {
				try {
					if (upload(userId, cardNo, idx, pictureTime, fileName)) {
						// Only a true result marks the record; a false result or an exception
						// leaves it to be resent later.
						app.getRecordDao().updateImageSendFlag(idx);
						Log.i(TAG, "图片上传成功 " + idx);
					}
				} catch (Exception ex) {
					Log.e(TAG, "图片上传失败 " + idx, ex);
				}
			}
		});
	}

	/**
	 * 重新上传之前未发送成功的照片
	 */
	public void addLosenQueue(CardRecord record) {
		// The record's check time is sent as the photo time.
		addQueue(record.getUserId(), record.getCardNo(), record.getIdx(),
				record.getCheckTime(), record.getImage());
	}

	/**
	 * Posts the fields and the photo as multipart/form-data. Returns true only when the server
	 * answers {"result":"success"}.
	 */
	private boolean upload(int userId, int cardNo, int idx, Date pictureTime,
			String fileName) throws Exception {
		// A missing url or file, or an HTTP error, throws and is logged by the caller.
		String uploadUrl = app.getProps().getUploadUrl();
		File file = new File(fileName);

		// Everything before the file bytes, then everything after them.
		StringBuilder head = new StringBuilder();
		appendField(head, "serialNo", String.valueOf(app.getSerialNo()));
		appendField(head, "userId", String.valueOf(userId));
		appendField(head, "cardNo", String.valueOf(cardNo));
		appendField(head, "idx", String.valueOf(idx));
		appendField(head, "pictureTime",
				pictureTime != null ? df.format(pictureTime) : "");
		// The file part follows the plain fields. Its header, a blank line, the raw JPEG bytes,
		// then a CRLF and the closing boundary ending in two hyphens make up the rest of the body.
		head.append(HYPHENS + BOUNDARY + TRLN);
		head.append("Content-Disposition: form-data; name=\"file\"; filename=\""
				+ file.getName() + "\"" + TRLN);
		head.append("Content-Type: image/jpeg" + TRLN);
		head.append(TRLN);
		// The length is counted in UTF-8 bytes, not characters, so non-ASCII file names or values
		// still give the right total.
		byte[] headBytes = head.toString().getBytes("UTF-8");
		byte[] tailBytes = (TRLN + HYPHENS + BOUNDARY + HYPHENS + TRLN)
				.getBytes("UTF-8");

		HttpURLConnection conn = null;
		InputStream fis = null;
		try {
			conn = (HttpURLConnection) new URL(uploadUrl).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + BOUNDARY);
			// The declared length must equal the bytes written. For example, 400 header bytes, a
			// 50,000-byte photo and 44 tail bytes give 50,444. A file that changes size in between
			// makes the request fail.
			conn.setFixedLengthStreamingMode((int) (headBytes.length
					+ file.length() + tailBytes.length));

			OutputStream os = conn.getOutputStream();
			os.write(headBytes);
			fis = new FileInputStream(file);
			ImageUtil.copyStream(fis, os);
			os.write(tailBytes);
			os.flush();
			os.close();

			InputStream is = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			ImageUtil.copyStream(is, reply);
			is.close();
			String body = reply.toString("UTF-8");
			// A reply that is not a JSON object throws here and is logged by the caller.
			JSONObject result = new JSONObject(body);
			// optString gives an empty string when result is missing, so that case counts as a
			// failure.
			if (RESULT_SUCCESS.equals(result.optString("result"))) {
				return true;
			}
			Log.i(TAG, "图片上传失败 " + idx + ", " + body);
			return false;
		} finally {
			// The file stream and the connection are released on success and on failure alike.
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Writes one plain multipart field: the boundary line, its Content-Disposition, a blank line,
	 * then the value ending in CRLF.
	 */
	private void appendField(StringBuilder sb, String name, String value) {
		sb.append(HYPHENS + BOUNDARY + TRLN);
		sb.append("Content-Disposition: form-data; name=\"" + name + "\"" + TRLN);
		sb.append(TRLN);
		sb.append(value + TRLN);
	}
}
