package kr.co.brabevex.chat.common.manager;

import android.app.Activity;
import android.content.Intent;

import com.rentanix.adlib.AdlibActivity;
import com.rentanix.adlib.AdlibDialogActivity;
import com.rentanix.adlib.exad.ExAdListener;
import com.rentanix.adlib.exad.ExAdLoader;
import com.rentanix.adlib.platform.AdPlatform;

import kr.co.brabevex.chat.common.billing.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The main screen's ads through the bundled ad library: the banner of its ads container and the
 * interstitial of the ad sequence.
 */
public class AdManager {
	private static final String ADLIB_KEY = "YOUR_ADLIB_KEY";    //-----[수익]-----

	private Activity activity;
	private AdlibActivity.AdController adController;
	/**
	 * Insertion order, with no duplicates.
	 */
	private List<String> adNetworks = new ArrayList<String>();
	private boolean enabled = true;
	private boolean sequencePending = false;

	public AdManager(Activity activity) {
		this.activity = activity;
		this.adController = new AdlibActivity.AdController(activity);
	}

	/** Keeps an ad network the notice names. */
	public void addAdNetwork(String network) {
		if (!adNetworks.contains(network)) {
			adNetworks.add(network);
		}
	}

	public void initAds() {
		adController.setAdlibKey(ADLIB_KEY);
		DeviceUtils.initImageLoader(activity); // the interstitial's close button draws with it
		// Runs once the platform has its config. It replays a sequence that was asked for before
		// an advertising id existed.
		AdPlatform.getInstance().initConfig(activity, ADLIB_KEY, new Runnable() {
			public void run() {
				if (sequencePending) startAdSequence();
			}
		});
	}

	public AdlibActivity.AdController getAdController() {
		return adController;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Asks for an interstitial and shows it; one is shown per sequence until the ads are enabled
	 * again (entering a chat room).
	 */
	public void startAdSequence() {
		if (!enabled) return;
		if (AdPlatform.getInstance().advertisingId == null) {
			// No advertising id yet: the sequence is deferred until the initConfig callback.
			sequencePending = true;
			return;
		}
		sequencePending = false;
		ExAdLoader loader = new ExAdLoader(activity);
		loader.adType = 1;
		loader.mediaKey = ADLIB_KEY;
		loader.adListener = new ExAdListener() {
			public void onReceiveAd(JSONObject data) {
				if (!enabled || activity.isFinishing()) return;
				// Only the first ad received is shown. Ads stay off until setEnabled(true).
				enabled = false;
				Intent intent = new Intent(activity, AdlibDialogActivity.class);
				intent.putExtra("type", "interstitial");
				intent.putExtra("adMode", 21);
				intent.putExtra("mediaKey", ADLIB_KEY);
				intent.putExtra("data", data.toString());
				activity.startActivity(intent);
			}

			// A failure leaves enabled true, so the next sequence may try again.
			public void onFailedToReceiveAd(int code) {
			}
		};
		loader.requestAd(0);
	}

	public void onResume() {
		adController.onResume();
	}

	public void onPause() {
		adController.onPause();
	}

	public void onDestroy() {
		adController.onDestroy();
	}
}
