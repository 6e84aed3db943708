package com.pelmevex.android.trackers;

import com.pelmevex.android.workflow.SMBlog;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class StackifyLoggerThread extends Thread {
	
	static final int BLOCKING_QUEUE_SIZE = 100;
	private BlockingQueue<String> itemsToLog = new ArrayBlockingQueue<String>(BLOCKING_QUEUE_SIZE);
	private static final String SHUTDOWN_REQ = "SHUTDOWN";
	private volatile boolean shuttingDown;
	private volatile boolean loggerTerminated;

	// Singleton
	private static StackifyLoggerThread instance = new StackifyLoggerThread();
	public static StackifyLoggerThread getLogger() {
		return instance;
	}
	StackifyLoggerThread() {
		
	}
	
	@Override
	public void run() {
		try {
			String item;
			// Compares by reference, so only the SHUTDOWN_REQ constant added by shutDown ends the
			// loop. A logged message with the same text is sent like any other.
			while ((item = this.itemsToLog.take()) != SHUTDOWN_REQ) {
				SMBlog.sendToStackify(item);
			}
			
			// Fall out on shutdown
		} catch (InterruptedException e) {
			// Stop Running on Thread Interruption
        } finally {
        	// Flag that our thread has stopped
        	loggerTerminated = true;
        }
	}
	
	public synchronized void log(String msg) {
		// If we're shutting down or no longer running
		if (shuttingDown || loggerTerminated)
			return;
		
		// Place an item into the queue, if there's room.
		if (itemsToLog.size() < BLOCKING_QUEUE_SIZE) {
			try {
				itemsToLog.put(msg);
			} catch (InterruptedException iex) {
				Thread.currentThread().interrupt();
				throw new RuntimeException("Unexpected interruption");
			}
		}
		// Ignore if there isn't room. It's a background task.
	}

	public void shutDown() throws InterruptedException {
		shuttingDown = true;
		itemsToLog.put(SHUTDOWN_REQ);
	}
}
