package com.rentanix.adlib;

import android.app.Activity;
import android.os.Handler;
import android.view.ViewGroup;

import com.rentanix.adlib.exad.ExAdListener;
import com.rentanix.adlib.exad.ExAdLoader;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.platform.interstitial.ads.AdlibAdInterstitialExchange;

import org.json.JSONObject;

/**
 * An Activity that shows the ad library's banner in the container its subclass names.
 */
public class AdlibActivity extends Activity {
	private AdController adController = new AdController(this);

	public void setAdlibKey(String key) {
		adController.setAdlibKey(key);
	}

	public void setAdsContainer(int id) {
		adController.setAdsContainer(id);
	}

	@Override
	protected void onResume() {
		super.onResume();
		adController.onResume();
	}

	@Override
	protected void onPause() {
		adController.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		adController.onDestroy();
		super.onDestroy();
	}

	/**
	 * The banner of one screen: asked for (ExAdLoader, adType 0) while the screen is resumed,
	 * shown in the container and asked for again after the interval the ad network gives.
	 */
	public static class AdController {
		private static final int RETRY_SECONDS = 60;
		private final Activity activity;
		private final Handler handler = new Handler();
		private String adlibKey;
		private int containerId;
		private boolean resumed;
		private AdlibAdInterstitialExchange bannerView;
		private final Runnable refresh = new Runnable() {
			public void run() {
				requestBanner();
			}
		};

		public AdController(Activity activity) {
			this.activity = activity;
		}

		public void setAdlibKey(String key) {
			adlibKey = key;
			AdPlatform.getInstance().initConfig(activity, key, refresh);
		}

		public void setAdsContainer(int id) {
			containerId = id;
		}

		private void requestBanner() {
			handler.removeCallbacks(refresh);
			if (!resumed || adlibKey == null || containerId == 0) return;
			ExAdLoader loader = new ExAdLoader(activity);
			loader.adType = 0;
			loader.mediaKey = adlibKey;
			loader.adListener = new ExAdListener() {
				public void onReceiveAd(JSONObject data) {
					showBanner(data);
					schedule(data.optInt("interval", RETRY_SECONDS));
				}

				public void onFailedToReceiveAd(int code) {
					// Code 0: the platform is not ready yet; it asks again once it is.
					if (code != 0) schedule(RETRY_SECONDS);
				}
			};
			AdPlatform platform = AdPlatform.getInstance();
			loader.requestAdWithSize(0, platform.getScreenWidth(activity), platform.dpToPx(activity, 50));
		}

		private void schedule(int seconds) {
			if (resumed) handler.postDelayed(refresh, seconds * 1000L);
		}

		private void showBanner(JSONObject data) {
			ViewGroup container = (ViewGroup) activity.findViewById(containerId);
			if (container == null || activity.isFinishing()) return;
			AdlibAdInterstitialExchange view = new AdlibAdInterstitialExchange(activity, adlibKey);
			try {
				if (!view.loadData(data)) return;
			} catch (Exception e) {
				return;
			}
			if (bannerView != null) {
				container.removeView(bannerView);
				bannerView.destroy();
			}
			bannerView = view;
			container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AdPlatform.getInstance().dpToPx(activity, 50)));
			view.show();
		}

		public void onResume() {
			resumed = true;
			requestBanner();
		}

		public void onPause() {
			resumed = false;
			handler.removeCallbacks(refresh);
		}

		public void onDestroy() {
			onPause();
			if (bannerView != null) {
				bannerView.destroy();
				bannerView = null;
			}
		}
	}
}
