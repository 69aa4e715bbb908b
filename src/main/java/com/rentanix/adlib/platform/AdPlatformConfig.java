package com.rentanix.adlib.platform;

/**
 * Where the ad network answers; the addresses are settable so a build or a test can point them
 * elsewhere.
 */
public class AdPlatformConfig {
	/** Seconds to wait after the first, second and third network error in a row. */
	public static final int[] NETWORK_INTERVAL = { 10, 30, 60 };

	public static String bannerUrl = "https://ad.example/exad/banner";
	public static String interstitialUrl = "https://ad.example/exad/interstitial";

	public String getBannerUrl() {
		return bannerUrl;
	}

	public String getInterstitialUrl() {
		return interstitialUrl;
	}
}
