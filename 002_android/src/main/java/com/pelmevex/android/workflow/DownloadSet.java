/*
 * Tracks a batch of downloads and fires one of two continuations. Items are added first, and each
 * completed fetch then reports through fetchDone(). A success decrements an atomic counter, and
 * the success continuation runs when it reaches zero. A failure sets a flag and runs the failure
 * continuation.
 */
package com.pelmevex.android.workflow;

import com.pelmevex.android.service.impl.Loggy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadSet implements Iterable<DownloadItem> {

	/**
	 * Remaining successful fetches before success runs. It equals the item count after the last
	 * add().
	 */
	final public AtomicInteger totalAssets;

	private final AtomicBoolean failed;

	private final Continuation success;

	private final Continuation failure;

	ArrayList<DownloadItem> items;

	public DownloadSet(Continuation success, Continuation failure) {

		this.totalAssets = new AtomicInteger(0);

		this.failed = new AtomicBoolean(false);

		this.items = new ArrayList<DownloadItem>();

		this.success = success;
		this.failure = failure;

	}

	/**
	 * add() overwrites the counter with the list size, so every add must come before fetches
	 * report. An add after two of three successes would reset the count to 4 instead of 2.
	 */
	public void add(DownloadItem item) {

		items.add(item);
		totalAssets.set(items.size());

	}

	public void fetchDone(String url, String fileName, int returnCode) {

		// Every failed fetch runs failure.proceed(), so two failures call it twice. A failed fetch
		// does not decrement the counter, so success never runs once any item fails.
		if (returnCode == DownloadItem.RETURN_FETCH_FAILED) {

			failed.set(true);

			Loggy.storage("fetch completed unsuccessfully.  proceeding failure.proceed() "+failure);

			failure.proceed();

			return;

		}

		// With three items, successes count 2, 1, 0, and only the third reaches success.proceed().
		int count = totalAssets.decrementAndGet();

		if (count != 0) return;

		Loggy.storage("fetch completed successfully.  proceeding success.proceed() " + success);

		success.proceed();

	}

	@Override
	public Iterator<DownloadItem> iterator() {

		// The items list is not synchronized, so iterating while add() runs is unsafe.
		return items.iterator();

	}

	public boolean failed() {

		return failed.get();

	}

}
