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
import com.pelmevex.android.service.impl.ManifestManagerImpl;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Scanner;
import java.util.TimeZone;

/**
 * Persistent queue of tracker URLs in a "metrics" table. Entries are replayed on a background
 * looper thread when connectivity allows.
 */
public class OfflineMetrics {
	
	private static OfflineMetrics instance = null;
	private Context context;
	private MetricsSQLite metricsDBhelper;
	private SQLiteDatabase database;
	private Handler handler;
	private volatile boolean isRunning;
	private int attempts = 0;
	private Thread looperThread;
	
	/**
	 * Spacing between retries. Together with MAX_ATTEMPTS, retries stop after 10 × 60000 ms, about
	 * ten minutes, without connectivity.
	 */
	private static final int MILISECONDS_UNTIL_ATTEMPT = 60000; // 1 minute
	private static final int MAX_ATTEMPTS = 10;

	private String[] columns = {
		"_id", 
		"url", 
		"timestamp", 
		"timestamp_expiration"
	};
	
	/**
	 * One instance per process. The context from the first call is kept and later contexts are
	 * ignored.
	 */
	public synchronized static OfflineMetrics getInstance(Context context){
		if(instance == null){
			instance = new OfflineMetrics(context);
		}
		return instance;
	}

	/**
	 * Opens the writable database at construction, so creating the instance touches disk.
	 */
	public OfflineMetrics(Context context){
		this.context = context;
		this.metricsDBhelper = new MetricsSQLite(context);
		open();
	}
	
	//make sure we have only one thread posting data
	public synchronized boolean isRunning(){
		return isRunning;
	}
	
	public synchronized void setRunning(boolean running){
		isRunning = running;
	}
	
	/*
	 * Method verifies and determines if its safe to 
	 * start the thread 
	 */
	public boolean canRunMetrics(){
			// All three must hold: the manifest enables offline metrics, the table has rows, and
			// no sender is marked running.
			if( 
				( ManifestManagerImpl.getInstance().getManifest().hasOfflineMetrics() )
				&&
				( !getMetricsList().isEmpty() ) 
				&& 
				( !isRunning() ) 
			)
			{
				return true;
			}
		
		return false;
	}
	
	/*
	 * if we have offline metrics in the queue, run this thread
	 */
	public synchronized void runMetricsQueueThread(){
		final Runnable m = attemptToSendMetrics();
		
		try{
			// The last sender's looper is quit, so its thread doesn't stay behind, and the flag is
			// set here, so a check before the new thread runs sees a sender.
			if(handler != null){ handler.getLooper().quit(); }
			isRunning = true;
			// Create Thread and messaging looper
			looperThread = new Thread(new Runnable(){
				public void run()
				{   Looper.prepare();  //Init a looper and handler to run this thread
					handler = new Handler();
					isRunning = true;
					handler.post(m); 
				  	Looper.loop(); 
				}
			});
			// A daemon thread never keeps the process alive on its own.
			looperThread.setDaemon(true);  //mark as a daemon thread
			looperThread.setPriority(Thread.MIN_PRIORITY); //min so does not interfere
			looperThread.start();
		}catch(Exception exception){
			Loggy.service("Error processing queue"+exception.getMessage());
		}
		
	}
	
	/*
	 * add a send attempt with a fixed delay
	 */
	public void addDelayed(){
		try{
			// Schedules only after runMetricsQueueThread has created the handler and thread.
			// Before that, calls do nothing.
			if(handler != null && looperThread != null){
			//If there is a looper add again with some delay
				isRunning = true;
				handler.postDelayed(attemptToSendMetrics(),MILISECONDS_UNTIL_ATTEMPT);
			}
		}catch(Exception e){
			if(Loggy.Enabled) {
				e.printStackTrace();
			}
		}
	}
	
	/*
	 * fire the metrics only if its still valid
	 * send each metric and then delete it from the queue
	 */
	private Runnable attemptToSendMetrics(){
		return new Runnable(){
			@Override
			public void run()
			{   try{
					if(isInternetAvailable()){
						boolean isComplete = true;
						ArrayList<Metrics> listOfMetrics = getMetricsList();
						if(!listOfMetrics.isEmpty()){
							// A row is deleted once it was posted or had expired. A post that fails,
							// like lost connectivity, leaves the rows for a later pass.
							for(Metrics metrics: listOfMetrics){
								if(isInternetAvailable()){
									if(isCachedURLStillValid(metrics) && !postMetricEvent(metrics.getURL())){
										isComplete = false;
										break;
									}
									deleteMetricURL(metrics);
								}else{
									isComplete = false;
									break;
								}
							}
							if(!isComplete){
								// Rescheduling is capped at MAX_ATTEMPTS; after that the sender stops
								// and a later run starts again.
								if(attempts < MAX_ATTEMPTS ){
									handler.postDelayed(attemptToSendMetrics(),MILISECONDS_UNTIL_ATTEMPT);
									attempts++;
								}
								else{
									attempts = 0;
									isRunning = false;
								}
							}
							else{ //finished everything and reset everything for next use
								attempts = 0;
								isRunning = false;
							}
						}
						else{ //no items were found and reset everything for next use
							attempts = 0;
							isRunning = false;
						}
						
					}
					else{
						if(attempts < MAX_ATTEMPTS ){
							handler.postDelayed(attemptToSendMetrics(),MILISECONDS_UNTIL_ATTEMPT);
							attempts++;
						}
						else{
							attempts = 0;
							isRunning = false;
						}
					}// no network, add back to try again
				}
				catch(Exception e){
					
					if(Loggy.Enabled) {
						e.printStackTrace();
					}
				}
			}
		};
	}
	
	public boolean isInternetAvailable(){
		 	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		    return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	        
	}
	
	/**
	 * Post metric specified
	 * 
	 * @param metricsUrl
	 * @return false when it could not be sent
	 */
	public boolean postMetricEvent(String metricsUrl) {
		try {
			Loggy.tracker("Metrics " + metricsUrl);
			URL url = new URL(metricsUrl);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			try {
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				Loggy.tracker("Metrics"+convertStreamToString(in));
			}
			finally {
				urlConnection.disconnect();
			}
		}
		catch(Exception e){
			Loggy.tracker("Exception failed to send offline metric", e);
			return false;
		}
		return true;
	}

	static String convertStreamToString(InputStream is) {
	    // "\\A" matches only at the start of input, so the Scanner returns the whole stream as one
	    // token. An empty body yields "".
	    Scanner s = new Scanner(is).useDelimiter("\\A");
	    return s.hasNext() ? s.next() : "";
	}
	
	/**
	 * Post metric event on the handler's thread
	 * @param url
	 */
	public void postMetricEventViaWebView(final String url) {
		// Needs the handler from runMetricsQueueThread. Before that, the resulting exception is
		// only printed.
		try{
			handler.post(new Runnable(){
				public void run(){
					postMetricEvent(url);
				}
			});
		}catch(Exception e){
			if(Loggy.Enabled) {
				e.printStackTrace();
			}
		}
	}
	
	/*
	 * open and close the database connection 
	 */
	public synchronized void open() throws SQLException {
		database = metricsDBhelper.getWritableDatabase();
	}

	public synchronized void close() {
		metricsDBhelper.close();
	}
	
	public void addMetricURLToDB(String URL){		
		try{	
			// The URL is the dedupe key, so an identical URL already queued is not inserted again.
			if ( !checkIfURLExistsInQuery(URL))
			{
				ContentValues values = new ContentValues();
			    values.put("url", URL);
			    values.put("timestamp",  getUTCTimeStamp() );
			    values.put( "timestamp_expiration", setUTCTimeStampExpiration());
			    database.insert("metrics", null, values);
			}
		}catch(Exception e){
			if(Loggy.Enabled) {
				e.printStackTrace();
			}			
		}
	}
	
	/*
	 * Check to see if cached metric is in the queue
	 */
	private boolean checkIfURLExistsInQuery(String url)
	{
		// lookup limited to a single row
		String[] columns = new String[] { "url" };
		String selection = "url" + " =?";
		String[] selectionArgs = new String[] { url };
		// Only existence matters, so the query is limited to one row.
		final Cursor c = database.query( "metrics", columns, selection, selectionArgs,null,  null,  null , "1");
		if (c != null) {
			final boolean cached = c.getCount() > 0 ;
			c.close();
			return cached;
		}
		return false;
	}
	
	public void deleteMetricURL(Metrics metrics){
		try{
			long id = metrics.getId();
			database.delete("metrics", "_id" + " = "+ id, null);
		}catch(Exception e){
			if(Loggy.Enabled) {
				e.printStackTrace();
			}
		}
	}
	
	public synchronized ArrayList<Metrics> getMetricsList(){
		ArrayList<Metrics> metricsArrayList = new ArrayList<Metrics>();
		try{
			Cursor cursor = database.query(
			    "metrics", columns, null, null,
			    null, null, null);

			  cursor.moveToFirst();
			  while (!cursor.isAfterLast()) {
			    Metrics metrics = cursorToMetrics(cursor);
			    metricsArrayList.add(metrics);
			    cursor.moveToNext();
			  }
			  // make sure to close the cursor
			  cursor.close();
		}catch(Exception e){
			if(Loggy.Enabled) {
				e.printStackTrace();
			}
		}
		return metricsArrayList;
	}

	private Metrics cursorToMetrics(Cursor cursor) {
		return new Metrics(cursor.getLong(0), cursor.getString(1), cursor.getLong(2), cursor.getLong(3));
	}
	
	/*
	 * Check if the timestamp for the cached metric expired
	 */
	private boolean isCachedURLStillValid( Metrics metrics ){
		 // A metric stays valid up to and including its expiration instant. For example,
		 // expiration 1000 at now 1000 is still sent.
		 long timePassed = metrics.getTimeStampExpiraton() - getUTCTimeStamp();
		 if (timePassed < 0)
		 {
			 return false;
		 }
		 return true;
	}
	
	/*
	 * get UTC time stamp for current moment 
	 */
	private long getUTCTimeStamp(){
		// Calendar millis are epoch-based in any time zone, so the UTC zone here does not change
		// the value.
		return Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) ).getTimeInMillis();
	}
	
	/*
	 * get the UTC time stamp for midnight of the next day 
	 */
	private long setUTCTimeStampExpiration(){
		// Expiry is the next UTC midnight. A URL queued at 23:59 UTC expires one minute later; one
		// queued at 00:01 lives almost 24 hours. On a year's last day, DAY_OF_YEAR + 1 rolls into
		// the next year because Calendar is lenient by default.
		Calendar cal = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );
		   cal.set( Calendar.DAY_OF_YEAR, cal.get( Calendar.DAY_OF_YEAR ) + 1);
		   cal.set( Calendar.HOUR_OF_DAY, 0 );  //zero hours
		   cal.set( Calendar.MINUTE, 0 );  //zero minutes
		   cal.set( Calendar.SECOND, 0 );  //zero seconds
		   cal.set( Calendar.MILLISECOND, 0 );  //zero millis of second
		return cal.getTimeInMillis();
	}
}
