/*
 * Sends external ad requests and holds back repeats of the same query after a failure. sendRequest
 * turns the request object into query parameters and derives an MD5 cache key from the URL and
 * full query. It then either answers at once with 201 from a fresh cache entry or starts an HTTP
 * POST. A Handler receives the result, calls the listener and writes failures back through
 * putCacheEntry, so the cache carries state from one request's reply to the next request for the
 * same query. release discards the cache and the singleton.
 */
package com.rentanix.adlib.exad;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.platform.AdPlatformConfig;
import com.rentanix.adlib.util.HttpRequestTask;
import com.rentanix.adlib.util.LogUtil;

import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExAdManager {
	/**
	 * Set by each ExAdLoader constructor and used to build the common query parameters; it is null
	 * until the first loader is created.
	 */
	Context context;
	
	private Hashtable<String, ExAdCacheEntry> responseCache;
	
	private Queue<JSONObject> pendingResponses;
	
	public ExAdManager() {
		this.context = null;
		this.responseCache = new Hashtable<String, ExAdCacheEntry>();
		this.pendingResponses = new LinkedList<JSONObject>();
	}
	
	private static ExAdManager instance;
	public static ExAdManager getInstance() {
		if (instance == null) {
			instance = new ExAdManager();
		}
		return instance;
	}
	
	/**
	 * Overwrites the key's entry with a not-received one stamped now. A positive responseInterval
	 * becomes the entry's interval in seconds, while -1 leaves the entry's default. For 300 the
	 * retry index moves on from the previous entry and wraps to 0 after the last NETWORK_INTERVAL
	 * slot.
	 */
	private void putCacheEntry(String key, int resultCode, int responseInterval) {
		try {
			if (this.responseCache == null)
				this.responseCache = new Hashtable<String, ExAdCacheEntry>();
			
			ExAdCacheEntry entry = new ExAdCacheEntry();
			entry.received = false;
			entry.resultCode = resultCode;
			entry.data = null;
			entry.time = new Date();
			if (responseInterval > 0) {
				entry.interval = responseInterval;
			}
			// A network error moves to the next retry interval, wrapping around at the end.
			if (entry.resultCode == 300) {
				ExAdCacheEntry previous = this.responseCache.get(key);
				if (previous != null) {
					if (previous.retryIndex < AdPlatformConfig.NETWORK_INTERVAL.length - 1)
						entry.retryIndex = (previous.retryIndex + 1);
					else { entry.retryIndex = 0; }
				}
			}
			this.responseCache.put(key, entry);
		}catch(Exception e) {
			LogUtil.getInstance().printStackTrace(getClass(), e);
		}
	}
	
	public void sendRequest(final JSONObject request) {
		try {
			final ExAdListener listener = (ExAdListener)request.get("adListener");
			String url = request.getString("url");
			final String mediaKey = request.getString("mediaKey");
			int type = request.getInt("type");
			int prod = request.getInt("prod");
			
			if (url == null) return;
			if (mediaKey == null) return;
			if (listener == null) return;
			
			Uri.Builder builder = AdPlatform.getInstance().buildCommonParams(this.context);
			
			builder.appendQueryParameter("key", mediaKey);
			builder.appendQueryParameter("type", String.valueOf(type));
			builder.appendQueryParameter("prod", String.valueOf(prod));
			
			// width, height and isHouseAd are optional; only requestAdWithSize supplies the size,
			// and house=Y is added only when the flag is true.
			if(!(request.isNull("width"))) {
				builder.appendQueryParameter("width", request.getString("width"));
			}
			
			if(!(request.isNull("height"))) {
				builder.appendQueryParameter("height", request.getString("height"));
			}
			
			if(!(request.isNull("isHouseAd"))) {
				if(request.getBoolean("isHouseAd"))
					builder.appendQueryParameter("house", "Y");
			}
			
			
			// Hashing the endpoint together with the full encoded query means only requests that
			// build an identical query share a cache entry.
			final String key = url + "?" + builder.build().getEncodedQuery();
			
			final String cacheKey = AdPlatform.getInstance().md5(key);
			
			// new Handler() binds to the looper of the thread that calls sendRequest, so replies
			// are handled there; what 1 is a connection error and what 2 carries the response body
			// as a String.
			Handler handler = new Handler() {
				@Override
				public final void handleMessage(Message msg) {
					ExAdListener listener;
					try {
						listener = (ExAdListener)request.get("adListener");
					}catch(JSONException e){
						listener = null;
					}
					 
					switch(msg.what) {
					case 1: {
						LogUtil.getInstance().debug(this.getClass(), "HTTP Connection : Error" + " - " + ((msg.obj != null) ? msg.obj.toString() : ""));
						
						putCacheEntry(cacheKey, 300, -1);
						
						if (listener != null) {
							listener.onFailedToReceiveAd(300);
						}
						
					}
					break;
					case 2: {
						LogUtil.getInstance().debug(this.getClass(), "HTTP Connection : Success");
												
						String receiveData = (String)msg.obj;
						
						int responseInterval = -1;
						boolean needErrorNotification = true;
						try {
							JSONObject result = new JSONObject (receiveData);
							
							if (result.getString("result").equals("0")){
								JSONObject data = result.getJSONObject("data");
								
								// A missing interval throws here, and the reply is then handled as
								// a parse failure with 400.
								responseInterval = data.getInt("interval");
								
								// An ad is delivered only when count is 1 and data.ad.adm is
								// present; if reading it or onReceiveAd throws, the flag stays set
								// and 200 follows.
								if (!(data.isNull("count")) && data.getInt("count") == 1) {
									try { 
										if (!(data.getJSONObject("ad").isNull("adm") )) {
											if (listener != null) {
												listener.onReceiveAd(data);
											}
											needErrorNotification = false;
										}
									}catch(Exception e) { } 
		
								}
								
								
							}
							
							// Code 200 is cached with the server's interval, so the same query is
							// held back for that many seconds; when result is not "0" the interval
							// stays -1 and the entry keeps its default.
							if (needErrorNotification) {
								putCacheEntry(cacheKey, 200, responseInterval);
								if (listener != null) {
									listener.onFailedToReceiveAd(200);
								}	
							}
							
						}catch(Exception e){
							LogUtil.getInstance().error(this.getClass(), "[Receive Data Parsing Error] e:" + e.toString() + ", msg:" + e.getMessage());
							
							putCacheEntry(cacheKey, 400, -1);
							
							if (listener != null) {
								listener.onFailedToReceiveAd(400);
							}
						}
					}
					break;
					}	
				}
			};
			
			// Skip the request while an earlier failure for the same query is still fresh.
			boolean answeredFromCache = false;
			// When it is true the HTTP call is skipped and the caller gets 201.
			if(this.responseCache.containsKey(cacheKey)) {
				ExAdCacheEntry entry = this.responseCache.get(cacheKey);
				Date currentTime = new Date();
				if (!entry.received) {
					if (entry.resultCode == 300) {
						// A network error waits NETWORK_INTERVAL[retryIndex] seconds. With 10 in
						// that slot, an entry 4 s old gives 201, while one 11 s old lets the
						// request go out and stays in place.
						if (entry.time.getTime() < currentTime.getTime() - AdPlatformConfig.NETWORK_INTERVAL[entry.retryIndex] * 1000)
						{
							answeredFromCache = false;
						}else {
							answeredFromCache = true;
							if (listener != null) {
								listener.onFailedToReceiveAd(201);
							}
						}
					}else {
						// Codes 200 and 400 wait entry.interval seconds. With 60, an entry 30 s
						// old returns 201, while one 90 s old is removed so the request proceeds.
						if (entry.time.getTime() < currentTime.getTime() - entry.interval * 1000)
						{
							this.responseCache.remove(cacheKey);
						}else {
							answeredFromCache = true;
							if (listener != null) {
								listener.onFailedToReceiveAd(201);
							}
						}
					}
				}else {
					// A received entry is removed whichever way the time check goes, and the
					// request is sent.
					if (entry.time.getTime() < currentTime.getTime() - entry.receivedInterval * 1000) {
						this.responseCache.remove(cacheKey);
					}else {
						this.responseCache.remove(cacheKey);
					}
				}
			}
			
			if(!answeredFromCache) {
				new HttpRequestTask(handler).request(url, builder, HttpRequestTask.HttpMethod.POST);
			}

		}catch(Exception e){
			// Failures before the HTTP call, such as a missing request field, report 100 if the
			// listener can still be read.
			try {
				ExAdListener listener = (ExAdListener)request.get("adListener");
				if (listener != null) {
					listener.onFailedToReceiveAd(100);
				}
			}catch(Exception ie) {
				
			}
			LogUtil.getInstance().error(this.getClass(),"[send] e:" + e.toString() + ", msg:" + e.getMessage());
		}
	}

	
	/**
	 * After release, getInstance builds a new manager whose context stays null until another
	 * ExAdLoader is constructed.
	 */
	public void release() {
		if (this.responseCache != null) {
			this.responseCache.clear();
			this.responseCache = null;
		}

		if (this.pendingResponses != null) {
			this.pendingResponses.clear();
			this.pendingResponses = null;
		}

		instance = null;
	}
}
