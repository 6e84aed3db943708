package com.pelmevex.android.trackers;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs posted tracker jobs one at a time, in order, on its own thread. Jobs posted before start()
 * wait in the queue until it is called.
 */
public class Dispatcher {
	private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
	private Thread thread;

	public void postEvent(Runnable job) {
		queue.add(job);
	}

	public synchronized boolean isStarted() {
		return thread != null;
	}

	public synchronized void start() {
		if (thread != null) {
			return;
		}
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						queue.take().run();
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "pelmevex-trackers");
		thread.setDaemon(true);
		thread.start();
	}
}
