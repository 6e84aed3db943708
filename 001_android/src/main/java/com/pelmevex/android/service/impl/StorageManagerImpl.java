/*
 * Downloads the items of a DownloadSet to local files on a bounded pool of background threads and
 * reports each outcome through the set's fetchDone callback. The public fetch walks the set and
 * queues one task per item. Each task first reuses an existing file of the expected size;
 * otherwise it sends a GET on a shared HTTP client that is built on first use, unpacks gzip
 * bodies, writes the item's file and checks the byte count. A rejected submission or any failure
 * is reported as RETURN_FETCH_FAILED, and the loop stops queuing once the set reports failure. One
 * instance serves the process until stop() shuts the pool down and clears it.
 */
package com.pelmevex.android.service.impl;

import android.content.Context;

import com.pelmevex.android.service.mdos.local.Utils;
import com.pelmevex.android.service.mdos.network.StorageManager;
import com.pelmevex.android.workflow.DownloadItem;
import com.pelmevex.android.workflow.DownloadSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * StorageManager implementation for Android.
 * 
 */
public class StorageManagerImpl implements StorageManager {

	/**
	 * With a core size of 0, the executor starts one worker for the first queued task. More
	 * workers, up to 8, start only after the 200-slot queue fills. Once 8 are busy and the queue
	 * is full, execute() throws RejectedExecutionException, and fetch reports that item failed.
	 * Idle workers exit after 1000 ms.
	 */
	private static final int EXECUTOR_CORE_POOL_SIZE = 0;
	private static final int EXECUTOR_MAX_POOL_SIZE = 8;
	private static final int KEEP_ALIVE_TIME = 1000;
	private static final TimeUnit TIME_UNIT = TimeUnit.MILLISECONDS;
	private static final int EXECUTOR_QUEUE_SIZE = 200;

	// shared client, created lazily on the first fetch
	private static DefaultHttpClient httpClient;

	private static final int READ_BUFFER_SIZE = 16 * 1024;
	private final ThreadPoolExecutor executor;
	private final Context context;
	private static StorageManagerImpl instance = null;

	/**
	 * Creates the single instance on first use, and the lock stops two callers from building two
	 * pools. A Context passed on later calls is ignored, so the first caller's context is kept
	 * until stop() clears the instance.
	 */
	public static synchronized StorageManagerImpl getInstance(Context c) {
		if (instance == null) {
			instance = new StorageManagerImpl(c);
		}
		return instance;
	}

	private StorageManagerImpl(Context c) {
		this.context = c;
		this.executor = new ThreadPoolExecutor(EXECUTOR_CORE_POOL_SIZE,
			EXECUTOR_MAX_POOL_SIZE, KEEP_ALIVE_TIME,
			TIME_UNIT, new ArrayBlockingQueue<Runnable>(EXECUTOR_QUEUE_SIZE));
	}

	/**
	 * Builds a new client on each call; the fetch task stores the result in the static httpClient
	 * under a class lock, so all tasks share one thread-safe connection manager. The timeouts are
	 * 120 000 ms to connect and 60 000 ms between reads.
	 */
	private DefaultHttpClient getHttpClient() {

		X509HostnameVerifier hostnameVerifier =
			org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

		HttpParams params = new BasicHttpParams();

		HttpConnectionParams.setConnectionTimeout(params, 1000 * 120);
		HttpConnectionParams.setSoTimeout(params, 1000 * 60);
		ConnManagerParams.setMaxTotalConnections(params, 1000);

		// The limits of 100 connections per host and 1000 in total are far above the at most 8
		// pool workers, each of which runs one request at a time.
		ConnPerRouteBean connPerRoute = new ConnPerRouteBean(100);
		ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		SSLSocketFactory sslFactory = org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory();
		sslFactory.setHostnameVerifier(hostnameVerifier);

		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", sslFactory, 443));

		// Set up connection manager
		ThreadSafeClientConnManager clientMan = new ThreadSafeClientConnManager(params, schemeRegistry);

		DefaultHttpClient httpClient = new DefaultHttpClient(clientMan, params);

		httpClient.setCookieStore(new BasicCookieStore());
		HttpHost proxy = new HttpHost(org.apache.http.conn.params.ConnRouteParams.NO_HOST);
		httpClient.getParams().setParameter(org.apache.http.conn.params.ConnRoutePNames.DEFAULT_PROXY, proxy);

		return httpClient;
	}

	/**
	 * True only when the first Content-Encoding header equals gzip, ignoring case; a value such as
	 * "gzip, deflate" does not match and the body is then saved as received.
	 */
	private boolean isGzipped(HttpResponse r) {
		final Header encoding = r.getFirstHeader("Content-Encoding");
		if (encoding != null && encoding.getValue().equalsIgnoreCase("gzip")) {
			return true;
		}
		return false;
	}

	@Override
	public synchronized String baseDir() {
		if (!Utils.isSdCardPresent()) {
			return "";
		}
		String result = null;
		if (this.context.getExternalCacheDir() != null) {
			result = this.context.getExternalCacheDir().toString() + "/.hide";
			File f = new File(result);
			f.mkdirs();
			Loggy.storage("StorageManager.baseDir(): " + result);
		} else {
			result = "";
		}
		return result;
	}

	@Override
	public File getAssetBasePath() {
		return new File(this.baseDir());
	}

	@Override
	public void stop() {
		Loggy.storage("shutting down...");
		if (this.executor != null) {
			this.executor.shutdownNow();
		}
		instance = null;
	}

	// fetch a list of items
	@Override
	public void fetch(final DownloadSet items) {
		// Queuing returns at once and downloads finish later on pool threads, so items.failed()
		// only reflects results reported so far, including rejections made in this loop.
		for (DownloadItem item : items) {
			// fetch them one by one via the executor
			try {
				this.fetch(items, item);
			} catch (RejectedExecutionException e) {
				Loggy.storage("Fetch rejected for " + item.url, e);
				items.fetchDone(item.url, item.file, DownloadItem.RETURN_FETCH_FAILED);
			}
			if (items.failed()) {
				break;
			}
		}
	}

	// asynchronously fetch an item
	private synchronized boolean fetch(final DownloadSet items, final DownloadItem item) {

		// Each task keeps its three streams as fields, so the catch block below can close
		// whichever of them were opened.
		this.executor.execute(new Runnable() {
			InputStream contentStream;
			InputStream inputStream;
			FileOutputStream fOut;

			@Override
			public void run() {
				// Whitespace anywhere in the URL is removed, so "a b.png" becomes "ab.png".
				// fetchDone receives the cleaned URL.
				String url = item.url.replaceAll("\\s", "");
				String fileName = item.file;
				long fileSize = item.size;
				long bytesDownloaded = 0;

				Loggy.storage("fetching " + url + " to " + fileName);
				File newFile = new File(fileName);
				if (newFile.exists()) {
					// A manifest size of 0 counts any existing file as cached. With a size of
					// 1000, an existing 1000-byte file is reused, while a 900-byte one is
					// downloaded again and overwritten.
					if (newFile.length() == fileSize || fileSize == 0L) {
						Loggy.storage("cached asset validation passed or size defined as zero an file exists... skipping fetch " +
							fileName);
						items.fetchDone(url, fileName, DownloadItem.RETURN_FETCH_OK);
						return;
					} else {
						Loggy.storage("file size mismatch manifest size " + fileSize + " actual size " + newFile.length() + " " +
							url + " will be redownloaded");
					}
				}

				// Runs after the cache test, so cached files are still reported OK when no card is
				// present.
				if (!Utils.isSdCardPresent()) {
					items.fetchDone(url, fileName, DownloadItem.RETURN_FETCH_FAILED);
					return;
				}
				// The class lock makes concurrent first tasks build only one shared client.
				synchronized (StorageManagerImpl.class) {
					if (httpClient == null) {
						httpClient = getHttpClient();
					}
				}

				HttpRequestBase request = new HttpGet(url);
				HttpResponse response;

				try {
					response = httpClient.execute(request);
				} catch (ClientProtocolException e) {
					Loggy.storage("Fetch failed for " + url, e);
					items.fetchDone(url, fileName, DownloadItem.RETURN_FETCH_FAILED);
					return;
				} catch (IOException e) {
					Loggy.storage("Fetch failed for " + url, e);
					items.fetchDone(url, fileName, DownloadItem.RETURN_FETCH_FAILED);
					return;
				}

				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode != 200) {
					Loggy.storage(url + " failed to download. HttpResponse: " + statusCode);
					// Aborting drops the unread error body so that it does not keep holding the
					// connection.
					request.abort();
					items.fetchDone(url, fileName, DownloadItem.RETURN_FETCH_FAILED);
					return;
				}

				try {
					// save the content to file
					HttpEntity entity = response.getEntity();
					contentStream = entity.getContent();
					inputStream = contentStream;

					if (isGzipped(response)) {
						inputStream = new GZIPInputStream(contentStream);
					}

					File file = new File(fileName);
					fOut = new FileOutputStream(file);

					// read this file
					int bytesRead;
					byte[] buffer = new byte[READ_BUFFER_SIZE];

					while ((bytesRead = inputStream.read(buffer)) != -1) {
						// Counts bytes after decompression; a size from the manifest must match it.
						bytesDownloaded += bytesRead;
						fOut.write(buffer, 0, bytesRead);
					}
					// The check runs before the file is closed. For example, a size of 5000 with
					// only 4096 bytes read throws into the catch below, which reports failure and
					// deletes the partial file.
					if (fileSize != 0L && bytesDownloaded != fileSize) {
						throw new IOException("got " + bytesDownloaded + " of " + fileSize + " bytes");
					}
					fOut.flush();
					fOut.close();

					inputStream.close();
					contentStream.close();

					Loggy.storage("StorageManager.fetchDone(" + url + ", " + fileName + ", " + bytesDownloaded + ")");
					items.fetchDone(url, fileName, DownloadItem.RETURN_FETCH_OK);

				} catch (Exception ex) {
					Loggy.storage("Fetch failed for " + url, ex);
					items.fetchDone(url, fileName, DownloadItem.RETURN_FETCH_FAILED);

					try {
						if (fOut != null) {
							fOut.flush();
							fOut.close();
						}
						if (inputStream != null) {
							inputStream.close();
						}
						if (contentStream != null) {
							contentStream.close();
						}
					} catch (Exception e) {
						// ignore
					}
					// A partial file must not pass as a cached copy on the next fetch.
					new File(fileName).delete();
				}
			}
		});
		// Reached only when execute accepted the task; a rejection propagates to the public fetch
		// before this line.
		Loggy.storage("StorageManager.fetch(" + item.url + ", " + item.file + ")");
		return false;
	}
}
