package com.rentanix.adlib.exad;

import org.json.JSONObject;

public interface ExAdListener {
	void onReceiveAd(JSONObject data);

	void onFailedToReceiveAd(int code);
}
