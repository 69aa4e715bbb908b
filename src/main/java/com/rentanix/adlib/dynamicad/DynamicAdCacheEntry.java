package com.rentanix.adlib.dynamicad;

import java.util.Date;

import org.json.JSONObject;

public class DynamicAdCacheEntry {
	public boolean received;
	public int resultCode;
	public JSONObject data;
	public Date time;
	public int retryIndex;
}
