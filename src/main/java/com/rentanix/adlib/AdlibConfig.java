package com.rentanix.adlib;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 * The ad library's settings; dialogs holds each configured dialog by id ("text", "url" and
 * "linkType": 20 a plain link, 30 or 40 an app link).
 */
public class AdlibConfig {
	private static AdlibConfig instance;

	public static AdlibConfig getInstance() {
		if (instance == null) {
			instance = new AdlibConfig();
		}
		return instance;
	}

	public Hashtable<String, JSONObject> dialogs = new Hashtable<String, JSONObject>();

	public boolean hasDialog(String did) {
		return did != null && dialogs.containsKey(did);
	}
}
