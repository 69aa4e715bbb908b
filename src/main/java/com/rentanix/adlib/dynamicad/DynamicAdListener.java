package com.rentanix.adlib.dynamicad;

import org.json.JSONObject;

public interface DynamicAdListener {
	void onReceiveAd(JSONObject data);

	void onFailedToReceiveAd(int code);
}
