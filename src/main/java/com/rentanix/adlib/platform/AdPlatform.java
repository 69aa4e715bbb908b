package com.rentanix.adlib.platform;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.rentanix.adlib.util.LogUtil;
import com.skplanet.tad.common.GooglePlayAdvertisingIdClient;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * The ad library's shared state: the media keys set up in this app, the device's advertising id
 * and the handlers ads report back to.
 */
public class AdPlatform {
	private static AdPlatform instance;

	public static AdPlatform getInstance() {
		if (instance == null) {
			instance = new AdPlatform();
		}
		return instance;
	}

	public AdPlatformConfig adConfig = new AdPlatformConfig();
	public String advertisingId;
	public Hashtable<String, Handler> handlers = new Hashtable<String, Handler>();

	private Set<String> mediaKeys = new HashSet<String>();
	private List<Runnable> readyCallbacks = new ArrayList<Runnable>();
	private boolean fetching = false;

	/**
	 * Sets up the media key and, while the advertising id is unknown, reads it on a background
	 * thread; onReady then runs on the main thread once the id is there.
	 */
	public void initConfig(Context context, String mediaKey, Runnable onReady) {
		mediaKeys.add(mediaKey);
		if (advertisingId != null) return;
		readyCallbacks.add(onReady);
		if (fetching) return;
		fetching = true;
		final Context appContext = context.getApplicationContext();
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				String id = null;
				try {
					id = GooglePlayAdvertisingIdClient.getAdvertisingIdInfo(appContext).getAdvertisingId();
				} catch (Throwable e) {
					LogUtil.getInstance().error(AdPlatform.class, "advertising id: " + e);
				}
				final String adid = id;
				main.post(new Runnable() {
					public void run() {
						fetching = false;
						advertisingId = adid;
						if (adid == null) return;
						for (Runnable r : readyCallbacks) r.run();
						readyCallbacks.clear();
					}
				});
			}
		}.start();
	}

	public boolean isConfigInitialized(Context context, String mediaKey) {
		return context != null && mediaKeys.contains(mediaKey);
	}

	public Uri.Builder buildCommonParams(Context context) {
		Uri.Builder builder = new Uri.Builder();
		builder.appendQueryParameter("adid", advertisingId);
		builder.appendQueryParameter("pkg", context.getPackageName());
		builder.appendQueryParameter("os", "android");
		builder.appendQueryParameter("osv", Build.VERSION.RELEASE);
		return builder;
	}

	public String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			return s;
		}
	}

	public void putStringPref(Context context, String name, String key, String value) {
		context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}

	public Handler getRegisteredHandler(String key) {
		return handlers.get(key);
	}

	public int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public int dpToPx(Context context, int dp) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return (int) (dp * dm.density + 0.5f);
	}

	/**
	 * Drops the shared state; the next getInstance starts afresh.
	 */
	public void release() {
		mediaKeys.clear();
		readyCallbacks.clear();
		handlers.clear();
		instance = null;
	}
}
