/*
 * Opens or creates the metric queue database, and rebuilds its one table whenever the schema
 * version changes.
 */
package com.pelmevex.android.trackers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database that OfflineMetrics queues metric URLs in: one table, "metrics".
 */
public class MetricsSQLite extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "pelmevex_metrics.db";
	/**
	 * Raising this number makes existing installs run onUpgrade on their next open.
	 */
	private static final int DATABASE_VERSION = 1;

	public MetricsSQLite(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE metrics (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL, "
				+ "timestamp INTEGER, timestamp_expiration INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every queued row is lost on any version change, because the table is dropped and
		// recreated empty instead of migrated.
		db.execSQL("DROP TABLE IF EXISTS metrics");
		onCreate(db);
	}
}
