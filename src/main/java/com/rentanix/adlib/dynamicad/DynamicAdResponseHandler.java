/*
 * Turns the result of one ad HTTP request into listener callbacks and cache entries for its key.
 * It handles messages on its looper: what 1 is a connection error, recorded and reported as 300,
 * and what 2 carries the response body as a String. The listener is read back from the request
 * object under adListener, and a missing one is treated as null.
 */
package com.rentanix.adlib.dynamicad;

import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class DynamicAdResponseHandler extends Handler {
	
	private final JSONObject request;
	private final String key;
	final DynamicAdCache cache;
	
	public DynamicAdResponseHandler (DynamicAdCache cache, JSONObject request, String key) {
		this.cache = cache;
		this.request = request;
		this.key = key;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		DynamicAdListener listener;
		try {
			listener = (DynamicAdListener)this.request.get("adListener");
		}catch(JSONException e){
			listener = null;
		}
		 
		switch(msg.what) {
			case 1: {
				LogUtil.getInstance().debug(this.getClass(), "HTTP Connection : Error" + " - " + ((msg.obj != null) ? msg.obj.toString() : ""));
				
				this.cache.putCacheEntry(this.key, 300);
				
				if (listener != null) {
					listener.onFailedToReceiveAd(300);
				}
				
			}
			break;
			case 2: {
				LogUtil.getInstance().debug(this.getClass(), "HTTP Connection : Success");
				
				String receiveData = (String)msg.obj;
				
				boolean needErrorNotification = true;
				try {
					// A reply whose result is "0", that has an interval and whose count is 1
					// delivers data to the listener. If result is not "0", or count is missing or
					// not 1, the listener gets 200 and no cache entry is written. Any parse
					// failure or missing field lands in the catch, which records and reports 400.
					JSONObject result = new JSONObject (receiveData);
					
					if (result.getString("result").equals("0")){
						JSONObject data = result.getJSONObject("data");
						
						// Throws when the response carries no interval.
						data.getInt("interval");
						
						if (!(data.isNull("count")) && data.getInt("count") == 1) {
							if (listener != null) {
								try {
									listener.onReceiveAd(data);
									// If onReceiveAd throws, the flag stays set and the listener
									// is then told 200.
									needErrorNotification = false;
								}catch(Exception e) { }
							} else {
								needErrorNotification = false;
							}
						}
						
						
					}
					
					if (needErrorNotification && listener != null) {
						listener.onFailedToReceiveAd(200);
					}	
				}catch(Exception e){
					LogUtil.getInstance().error(this.getClass(), "[Receive Data Parsing Error] e:" + e.toString() + ", msg:" + e.getMessage());
					
					this.cache.putCacheEntry(this.key, 400);
					
					if (listener != null) {
						listener.onFailedToReceiveAd(400);
					}
				}
			}
			break;
		}	
	}
}
