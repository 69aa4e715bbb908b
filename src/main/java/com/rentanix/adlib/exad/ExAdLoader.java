/*
 * Checks an external ad request and hands it to the shared ExAdManager. A loader is built with a
 * context, which it also passes to ExAdManager. Before calling either request method, the caller
 * must set adListener, and normally mediaKey and adType too. Both methods pick the endpoint from
 * the platform config and pack the listener, URL, media key, product and house-ad flag into a
 * JSONObject. They send it only once the platform config is initialized for that key and an
 * advertising ID is known.
 */
package com.rentanix.adlib.exad;

import android.content.Context;
import android.util.Log;

import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.LogUtil;

import org.json.JSONObject;

public final class ExAdLoader {
	private Context context;
	
	public String mediaKey;
	public ExAdListener adListener;
	public int adType;
	public boolean isHouseAd;
	
	public ExAdLoader(Context context) {
		this(context, (byte) 0);
	}
	
	private ExAdLoader(Context context, byte reserved) {
		this.context = null;
		
		this.mediaKey = null;
		this.adListener = null;
		this.adType = 0;
		this.isHouseAd = false;
		
		if (context == null) {
			Log.e("ADLIB_SDK", "Context cannot be null.");
			return;
		}
		
		this.context = context;
		
		this.mediaKey = null;
		
		ExAdManager exAdManager = ExAdManager.getInstance();
		
		exAdManager.context = context;
	}
	
	public void requestAd(final int prod) {
		// Without a listener there is nobody to report to, so the call only logs and returns.
		if (this.adListener == null) {
			Log.e("ADLIB_SDK", "You must set ad listener before loading an ad.");
			return;
		}
		
		try {
			String url = null;
			
			// adType 0 uses the banner URL and 1 the interstitial URL; any other value leaves url
			// null, and the request fails with 0.
			switch (this.adType) {
				case 0:
					url = AdPlatform.getInstance().adConfig.getBannerUrl();
					break;
				case 1:
					url = AdPlatform.getInstance().adConfig.getInterstitialUrl();
					break;
			}	
			
			if (url == null || url.equals("")) {
				this.adListener.onFailedToReceiveAd(0);
				return;
			}
			
			JSONObject request = new JSONObject();
			request.put("adListener", this.adListener);
			request.put("url", url);
			// JSONObject.put with a null value removes the key, so an unset mediaKey reaches
			// ExAdManager without one; reading it there throws, and the listener gets 100.
			request.put("mediaKey", this.mediaKey);
			request.put("type", 1);
			request.put("prod", prod);
			request.put("isHouseAd", this.isHouseAd);
			

			LogUtil.getInstance().debug(getClass(), "isInitializedConfig() : " + AdPlatform.getInstance().isConfigInitialized(this.context, this.mediaKey));
			
			// Setup checks fail with code 0, the same code as a missing URL, while exceptions
			// thrown while building or sending the request fail with 100.
			if(!(AdPlatform.getInstance().isConfigInitialized(this.context, this.mediaKey) && AdPlatform.getInstance().advertisingId != null)) {
				this.adListener.onFailedToReceiveAd(0);
				return;
			}
			
			ExAdManager.getInstance().sendRequest(request);
			
		}catch(Exception e) {
			this.adListener.onFailedToReceiveAd(100);
			LogUtil.getInstance().printStackTrace(getClass(), e);
		}
	}
	
	public void requestAdWithSize(final int prod, int width, int height) {
		if (this.adListener == null) {
			Log.e("ADLIB_SDK", "You must set ad listener before loading an ad.");
			return;
		}
		
		try {
			String url = null;
			
			switch (this.adType) {
				case 0:
					url = AdPlatform.getInstance().adConfig.getBannerUrl();
					break;
				case 1:
					url = AdPlatform.getInstance().adConfig.getInterstitialUrl();
					break;
			}
			
			if (url == null || url.equals("")) {
				this.adListener.onFailedToReceiveAd(0);
				return;
			}
			
			JSONObject request = new JSONObject();
			request.put("adListener", this.adListener);
			request.put("url", url);
			request.put("mediaKey", this.mediaKey);
			request.put("type", 1);
			request.put("prod", prod);
			// Width and height are sent as extra query parameters only by this variant.
			request.put("width", width);
			request.put("height", height);
			request.put("isHouseAd", this.isHouseAd);
			
			
			LogUtil.getInstance().debug(getClass(), "isInitializedConfig() : " + AdPlatform.getInstance().isConfigInitialized(this.context, this.mediaKey));
			
			if(!(AdPlatform.getInstance().isConfigInitialized(this.context, this.mediaKey) && AdPlatform.getInstance().advertisingId != null)) {
				this.adListener.onFailedToReceiveAd(0);
				return;
			}
			
			ExAdManager.getInstance().sendRequest(request);
			
		}catch(Exception e) {
			this.adListener.onFailedToReceiveAd(100);
			LogUtil.getInstance().printStackTrace(getClass(), e);
		}
	}
	
}
