/*
 * Keeps one shared, lazily created record of ad response outcomes, keyed by request key, along
 * with the application context that DynamicAdLoader stores. DynamicAdResponseHandler writes each
 * failure here through putCacheEntry, which also tracks how far a key has moved through the
 * network retry intervals.
 */
package com.rentanix.adlib.dynamicad;

import android.content.Context;

import com.rentanix.adlib.platform.AdPlatformConfig;

import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONObject;

public final class DynamicAdCache {
	public Context context;
	
	public Hashtable<String, DynamicAdCacheEntry> responseCache;
	
	private Queue<JSONObject> pendingResponses;
	
	public DynamicAdCache() {
		this.context = null;
		this.responseCache = new Hashtable<String, DynamicAdCacheEntry>();
		
		this.pendingResponses = new LinkedList<JSONObject>();
	}
	
	private static DynamicAdCache instance;
	public static DynamicAdCache getInstance() {
		if (instance == null) {
			instance = new DynamicAdCache();
		}
		return instance;
	}
	
	/**
	 * Replaces any entry for the key with a fresh, not-received entry stamped with the current
	 * time, and swallows any exception. For code 300 the retry index moves on from the previous
	 * entry: with three intervals, index 0 becomes 1 and index 2 wraps to 0. Other codes do not
	 * carry the previous index over.
	 */
	void putCacheEntry(String key, int resultCode) {
		try {
			if (this.responseCache == null) {
				this.responseCache = new Hashtable<String, DynamicAdCacheEntry>();
			}
			
			DynamicAdCacheEntry entry = new DynamicAdCacheEntry();
			entry.received = false;
			entry.resultCode = resultCode;
			entry.data = null;
			entry.time = new Date();
			// A network error moves to the next retry interval, wrapping around at the end.
			if (entry.resultCode == 300) {
				DynamicAdCacheEntry previous = this.responseCache.get(key);
				if (previous != null) {
					if (previous.retryIndex < AdPlatformConfig.NETWORK_INTERVAL.length - 1)
						entry.retryIndex = (previous.retryIndex + 1);
					else {
						entry.retryIndex = 0;
					}
				}
			}
			this.responseCache.put(key, entry);
		}catch (Exception e) {
		}
	}

}
