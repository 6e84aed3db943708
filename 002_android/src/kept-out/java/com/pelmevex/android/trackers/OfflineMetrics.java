package com.pelmevex.android.trackers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.pelmevex.android.service.impl.Loggy;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Scanner;
import java.util.TimeZone;

public class OfflineMetrics {
	
	private Context context;
	private MetricsSQLite metricsDBhelper;
	private SQLiteDatabase database;
	private Handler handler;
	private Thread looperThread;
	private volatile boolean isRunning; 
	private int attempts = 0; 
	private static final int MILISECONDS_UNTIL_ATTEMPT = 60000; 
	private static final int MAX_ATTEMPTS = 10;
	private String[] columns = { "_id", "url", "timestamp", "timestamp_expiration" };
	private static OfflineMetrics instance = null;
	
	/* Singleton */
	public static synchronized OfflineMetrics getInstance(Context context) {
		// The Context from the first call is kept and reused for every later call.
		if (instance == null)
			instance = new OfflineMetrics(context);

		return instance;
	}
	
	/*Constructor*/
	public OfflineMetrics(Context context) {		
		this.context = context;
		metricsDBhelper = new MetricsSQLite(context);
		
		// The database is opened for writing here, so the other methods use it without opening it
		// again.
		this.open();
	}
	
	/**
	 * Return whether queue-processor is running.
	 */
	public synchronized boolean isRunning() {
		return isRunning;
	}
	
	public synchronized void setRunning(boolean running) {
		this.isRunning=running;
	}
	
	/**
	 * Sets up the looper thread and starts sending the queued metrics.
	 */
	public synchronized void runMetricsQueueThread() {
		try {
			// The last sender's looper is quit, so its thread doesn't stay behind, and the flag is
			// set here, so a check before the new thread runs sees a sender.
			if (handler != null) { handler.getLooper().quit(); }
			isRunning = true;
			this.looperThread = new Thread(new Runnable() {
				@Override
				public void run() {
					Looper.prepare();
					// The handler is created on the new thread, so it is bound to this thread's
					// Looper and every posted runnable runs here, not on the caller's thread.
					handler = new Handler();
					isRunning = true;
					handler.post(attemptToSendMetrics());
					Looper.loop();
				}
			});
			// A daemon thread, so a pending queue never keeps the process alive.
			this.looperThread.setDaemon(true);
			this.looperThread.setPriority(Thread.MIN_PRIORITY);
			this.looperThread.start();
		} catch (Exception exception) {
			Loggy.service("Error processing queue" + exception.getMessage());
		}
	}
	
	public void addDelayed() {
		try {
			
			// Does nothing until the thread from runMetricsQueueThread has created the handler.
			if (handler != null && this.looperThread != null) {
				isRunning = true;
				handler.postDelayed(attemptToSendMetrics(), MILISECONDS_UNTIL_ATTEMPT);
			}
			
		} catch (Exception e) {
			if (Loggy.Enabled)
				e.printStackTrace();
		}
	}
	
	/**
	 * The returned runnable runs on the looper thread.
	 * It loops through all the rows in the DB, sends the still valid ones if there is an internet connection
	 * and removes them from the DB.
	 */
	private Runnable attemptToSendMetrics() {
		
		return new Runnable() {
			@Override
			public void run() {
				
				try {
					if (isInternetAvailable()) {
						boolean complete = true; //set to false if a row could not be sent before all rows are handled
						ArrayList<Metrics> listOfMetrics = getMetricsList();
						
						if (!listOfMetrics.isEmpty()) {
							for (Metrics metrics : listOfMetrics) {
								
								// A failed post is kept for a later pass, like a lost connection.
								if (!isInternetAvailable() || (isCachedURLStillValid(metrics) && !postMetricEvent(metrics.getURL()))) {
									complete = false;
									break;
								}
								
								/* Delete the metric from queue. */
								deleteMetricURL(metrics);	
							}
							
							// Retries every MILISECONDS_UNTIL_ATTEMPT ms, at most MAX_ATTEMPTS
							// times; after that the sender stops and a later run starts again.
							if (!complete) {
								if (attempts < MAX_ATTEMPTS) {
									handler.postDelayed(attemptToSendMetrics(), MILISECONDS_UNTIL_ATTEMPT);
									attempts++;
								} else {
									attempts = 0;
									isRunning = false;
								}
							} else {
								attempts = 0;
								isRunning = false;
							}
						} else {
							attempts = 0;
							isRunning = false;
						}
							
					} else if (attempts < MAX_ATTEMPTS) {
						handler.postDelayed(attemptToSendMetrics(), MILISECONDS_UNTIL_ATTEMPT);
						attempts++;
					} else {
						attempts = 0;
						isRunning = false;
					}
						
				} catch (Exception e) {
					if (Loggy.Enabled)
						e.printStackTrace();
				}

			}
		};
	}
	
	/**
	 * Check whether phone is connected to internet.
	 */
	public boolean isInternetAvailable() {
	    ConnectivityManager cm = (ConnectivityManager) 
	    		context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        
	    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    if (activeNetwork != null && activeNetwork.isConnectedOrConnecting())
	    	return true; 
	     		
		return false;
	}
	
	/**
	 * Sends a GET request to the metric URL and logs the response; false when it failed.
	 */
	public boolean postMetricEvent(String metricUrl) {
		try {
		   	
		   Loggy.tracker("Metrics " + metricUrl);
		        
		   URL url = new URL(metricUrl);
		        
		   //open connection
		   HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		   
		   
		   try {
		        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
		        Loggy.tracker("Metrics" + convertStreamToString(in));
		        
		   } finally{
		        urlConnection.disconnect();
		   }
		        
		   }catch (Exception e) {
				Loggy.tracker("Exception failed to send offline metric",e);
				return false;
			}
			return true;
	    }
	
		static String convertStreamToString(InputStream is) {
		    // \A matches only at the start of input, so next() returns the whole stream. An empty
		    // stream yields an empty string.
		    Scanner s = new Scanner(is).useDelimiter("\\A");
		    return s.hasNext() ? s.next() : "";
		}
	
	/**
	 * Posts the metric to the looper thread, where it is sent by postMetricEvent.
	 */
	public void postMetricEventViaWebView(final String url) {
		try {
			// handler is null until the looper thread has started. The NullPointerException is
			// caught and the URL is dropped.
			handler.post(new Runnable() {
				@Override
				public void run() {
					postMetricEvent(url);
				}
			});
		} catch (Exception e) {
			if (Loggy.Enabled)
				e.printStackTrace();
		}
	}
	
	/* SQL LITE */
	
	/**
	 * Open connection to SQL Lite.
	 */
	public synchronized void open() throws SQLException {
		database = metricsDBhelper.getWritableDatabase();
	}
	
	/**
	 * Close the SQL Lite connection.
	 */
	public synchronized void close() {
		  metricsDBhelper.close();
	} 
	
	/**
	 * Add the failed metric url to SQL Lite.
	 */
	public void addMetricURLToDB(String URL) {
		try {

			// Keeps each URL at most once in the table until it is deleted.
			if (!checkIfURLExistsInQuery(URL)) {
				ContentValues values = new ContentValues();
				values.put("url", URL);
				values.put("timestamp", getUTCTimeStamp());
				values.put("timestamp_expiration", setUTCTimeStampExpiration());
				database.insert("metrics", null, values);
			}
			
					
		} catch (Exception e) {
			if (Loggy.Enabled)
				e.printStackTrace();
		}

	}
	
	/**
	 * Return true if the String URL is already in the DB table; false otherwise.
	 */
	private boolean checkIfURLExistsInQuery(String url) {
		String[] columnArray = { "url" };					// the 'colum' to return
		String[] args = { url };	
		String querySelection = "url" + " =?";
		String numFirstInQuery = "1";
		
		Cursor cursor = database.query("metrics", columnArray, querySelection, args, null, null, null, numFirstInQuery);

		if (cursor != null) {
			boolean exists = (cursor.getCount() > 0);
			cursor.close();
			return exists;
		} 
		
		return false;	
	}
	
	/**
	 * Removes the metric argument from the SQL Lite table.
	 */
	public void deleteMetricURL(Metrics metrics) {		
		try {
			long id = metrics.getId();
			database.delete("metrics",
					"_id" + " = " + id, null);
			
		} catch (Exception e) {
			if (Loggy.Enabled)
				e.printStackTrace();
		}
	}
	

	/**
	 * Get the list of URLS that failed to send.
	 */
	public synchronized ArrayList<Metrics> getMetricsList() {			
		
		ArrayList<Metrics> metricsArrayList = new ArrayList<Metrics>();
		
		try {
			Cursor cursor = database.query("metrics",
					columns, null, null, null, null, null);						

			/* Add each result to the arrayList. */
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Metrics metrics = cursorToMetrics(cursor);
				metricsArrayList.add(metrics);
				cursor.moveToNext();
			}

			//Close the cursor.
			cursor.close();
			
		} catch (Exception e) {
			if (Loggy.Enabled)
				e.printStackTrace();
		}

		// If the query or reading a row throws, the rows read so far are returned.
		return metricsArrayList;
	}
	
	private Metrics cursorToMetrics(Cursor cursor) {
		return new Metrics(cursor.getLong(0), cursor.getString(1),
				cursor.getLong(2), cursor.getLong(3));
	}
	
	/**
	 * A cached URL stays valid until its expiration timestamp.
	 */
	private boolean isCachedURLStillValid(Metrics metrics) {
		long timePassed = metrics.getTimeStampExpiraton() - getUTCTimeStamp();
		// Equal timestamps still count as valid. Expired rows are deleted without being sent.
		return (timePassed < 0) ? false : true;
	}
	
	/**
	 * Get timestamp in UTC format.
	 */
	private long getUTCTimeStamp() {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		long time = cal.getTimeInMillis();
		return time;
	}

	/**
	 * UTC timestamp for the next day at 12 am.
	 */
	private long setUTCTimeStampExpiration() {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Calendar is lenient by default, so the last day of the year plus one rolls into January
		// of the next year. Example: called at 15:30 UTC, this returns 00:00 UTC of the next day;
		// called at 23:59 UTC, the row stays valid for only one minute.
		cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR) + 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);															
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		return cal.getTimeInMillis();

	} 
	

}
