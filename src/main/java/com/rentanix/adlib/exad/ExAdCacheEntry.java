package com.rentanix.adlib.exad;

import java.util.Date;

import org.json.JSONObject;

/**
 * One cached answer of ExAdManager; interval and receivedInterval are in seconds.
 */
public class ExAdCacheEntry {
	public boolean received;
	public int resultCode;
	public JSONObject data;
	public Date time;
	public int interval = 60;
	public int receivedInterval = 60;
	public int retryIndex;
}
