/*
 * Runs submitted commands one at a time in submission order: addQueue puts them on an unbounded
 * queue, and a dispatcher thread started by the constructor takes each and hands it to a
 * single-thread executor.
 */
package com.velderex.cloud.gps.utils;

import com.velderex.cloud.gps.MyApplication;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class ThreadManager {
	private static final int THREAD_COUNT = 1;
	private Thread commandThread;
	private BlockingQueue<Runnable> commandQueue = new LinkedBlockingQueue<Runnable>();
	private MyApplication app;
	private ExecutorService service;
	/**
	 * Read before each take; since take blocks, a change made while it waits is seen only after
	 * the next command arrives.
	 */
	private volatile boolean stoped;

	public ThreadManager(MyApplication app) {
		this.app = app;
		service = Executors.newFixedThreadPool(THREAD_COUNT);
		commandThread = new CommandThread();
		commandThread.start();
	}
	
	public void addQueue(Runnable command) {
		commandQueue.offer(command);
	}

	private class CommandThread extends Thread {
		public CommandThread() {
			setName("ThreadManager.CommandThread");
		}

		@Override
		public void run() {
			while (!stoped) {
				try {
					Runnable command = commandQueue.take();
					service.execute(command);
				} catch (Exception ex) {
					// Errors from take or execute are printed and the loop continues.
					ex.printStackTrace();
				}
			}
		}
	}
}
