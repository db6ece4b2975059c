/*
 * Keeps one process-wide copier of logcat output. startService opens the day's file for appending
 * and starts a LogDumper thread. That thread runs `logcat -v time` and writes each line it reads
 * to the file. stopService flags the thread, destroys the logcat process and drops the dumper, so
 * a later start opens a new file and process. Both methods are synchronized and at most one dumper
 * runs. The date is fixed when the dumper starts, so a run that crosses midnight keeps writing to
 * the starting day's file.
 */
package com.velderex.cloud.gps.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志记录: while started, copies `logcat -v time` into <path>/<name>-yyyy-MM-dd.log on external
 * storage, where name is the last folder of path (velderex/logs/bus gives bus-2024-01-31.log).
 */
public class LogCatHelper {
	private static final String TAG = "LogCatHelper";
	/**
	 * The context passed to getInstance is not used.
	 */
	private static LogCatHelper instance = null;

	private File logDir;
	private LogDumper logDumper = null;

	private LogCatHelper(String path) {
		// The path is resolved under the external storage root.
		logDir = new File(Environment.getExternalStorageDirectory(), path);
	}

	/**
	 * Only the path is used; the first call fixes it.
	 */
	public static synchronized LogCatHelper getInstance(Context context, String path) {
		if (instance == null) {
			instance = new LogCatHelper(path);
		}
		return instance;
	}

	public synchronized void startService() {
		// A second start while one dumper is running does nothing.
		if (logDumper != null) {
			return;
		}
		// The folder and file are made here, before logcat runs, so they exist even when it cannot.
		String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		File logFile = new File(logDir, logDir.getName() + "-" + date + ".log");
		OutputStream out = null;
		try {
			if (!logDir.exists()) {
				logDir.mkdirs();
			}
			// Append mode: several starts on the same day add to one file. If mkdirs failed, the
			// open throws FileNotFoundException, which is an IOException and is caught below.
			out = new FileOutputStream(logFile, true);
		} catch (IOException ex) {
			Log.e(TAG, "日志文件创建失败 " + logFile, ex);
			return;
		}
		logDumper = new LogDumper(out);
		logDumper.start();
	}

	public synchronized void stopService() {
		if (logDumper != null) {
			logDumper.stopLogs();
			logDumper = null;
		}
	}

	private class LogDumper extends Thread {
		private OutputStream out;
		/**
		 * Written on the dumper thread and read by stopLogs on the caller's thread, hence
		 * volatile.
		 */
		private volatile Process logcatProc;
		private volatile boolean running = true;

		public LogDumper(OutputStream out) {
			this.out = out;
			setName("LogCatHelper.LogDumper");
		}

		public void stopLogs() {
			running = false;
			// Destroying logcat closes its output, which ends the blocked read in run.
			Process proc = logcatProc;
			if (proc != null) {
				proc.destroy();
			}
			interrupt();
		}

		@Override
		public void run() {
			BufferedReader reader = null;
			try {
				logcatProc = Runtime.getRuntime().exec("logcat -v time");
				// stopLogs may have run before logcatProc was set.
				if (!running) {
					logcatProc.destroy();
					return;
				}
				reader = new BufferedReader(new InputStreamReader(
						logcatProc.getInputStream()), 1024);
				String line;
				// running is checked before each line, and each line is written straight to the
				// FileOutputStream, encoded in the platform's default charset.
				while (running && (line = reader.readLine()) != null) {
					out.write((line + "\n").getBytes());
				}
			} catch (Exception ex) {
				// logcat may be missing, or its stream closed by stopLogs.
				if (running) {
					Log.e(TAG, "日志记录失败", ex);
				}
			} finally {
				// On every way out the process is destroyed and the file stream is closed; the
				// stream was opened by startService and is owned by this thread.
				if (logcatProc != null) {
					logcatProc.destroy();
				}
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
					}
				}
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
