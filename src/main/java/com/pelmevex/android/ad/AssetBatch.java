package com.pelmevex.android.ad;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import com.pelmevex.android.service.ads.DebugLog;

public class AssetBatch implements Iterable<Asset>{
	// Number of assets that are pending to be downloaded. Fetch complete when
	// the count hits zero or there is a failure at any point.
	public final AtomicInteger pendingCount = new AtomicInteger(0);	
	private final AtomicBoolean failed = new AtomicBoolean(false);
	private final Proceedable onSuccess;
	private final Proceedable onFailure;
	ArrayList <Asset> assets = new ArrayList<Asset>();
		
	public AssetBatch(final Proceedable onSuccess, final Proceedable onFailure)	{
		this.onSuccess = onSuccess;
		this.onFailure = onFailure;
	}
	
	/**
	 * Resets pendingCount to the list size. Adding assets after any fetch has completed discards
	 * those decrements.
	 */
	public void addAsset(final Asset asset) {
		assets.add(asset);
		pendingCount.set(assets.size());
	}
	
	/**
	 * Handles a fetch completion notification
	 * @param url Url requested
	 * @param state State of completion
	 * @param responseCode -1 on failure
	 */
	public void onFetchDone(final String url, final String state, final int responseCode) {
		// Only the first failure calls onFailure. Later successes can still reach zero and call
		// onSuccess.
		if (responseCode == -1) {
			if (failed.getAndSet(true)) {
				return;
			}
			DebugLog.storageInfo("fetch completed unsuccessfully.  proceeding failure.proceed() " + onFailure);			
			onFailure.proceed();
		} else {
			// Only the call that brings the count exactly to zero runs onSuccess. Extra calls push
			// the count negative and are ignored.
			if (pendingCount.decrementAndGet() != 0) {
				return;
			} else {
				DebugLog.storageInfo("fetch completed successfully.  proceeding success.proceed() " + onSuccess);
				onSuccess.proceed();
			}
		}
	}

	@Override
	public Iterator<Asset> iterator() {
		return assets.iterator();
	}
	
	/**
	 * Set on the first failure and never cleared.
	 */
	public boolean isFailed() {
		return failed.get();
	}
}
