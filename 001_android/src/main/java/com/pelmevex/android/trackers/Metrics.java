/*
 * Immutable value for one row of the metrics table that MetricsSQLite creates: the row id, the URL
 * to send, and its two timestamp columns.
 */
package com.pelmevex.android.trackers;

/**
 * One queued metric URL, as stored in the metrics table.
 */
public class Metrics {
	private final long id;
	private final String url;
	private final long timeStamp;
	private final long timeStampExpiration;

	public Metrics(long id, String url, long timeStamp, long timeStampExpiration) {
		this.id = id;
		this.url = url;
		this.timeStamp = timeStamp;
		this.timeStampExpiration = timeStampExpiration;
	}

	public long getId() {
		return id;
	}

	public String getURL() {
		return url;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public long getTimeStampExpiraton() {
		return timeStampExpiration;
	}
}
