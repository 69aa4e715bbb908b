package com.rentanix.adlib.platform.interstitial.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.rentanix.adlib.AdlibInterstitialView;

import org.json.JSONObject;

/**
 * Shows an exchange ad: the markup in the ad's "adm", whose links open in the browser.
 */
public class AdlibAdInterstitialExchange extends AdlibInterstitialView {
	private WebView webView;
	private View.OnClickListener clickListener;

	public AdlibAdInterstitialExchange(Context context, String mediaKey) {
		super(context);
		webView = new WebView(context);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				} catch (Exception e) { }
				if (clickListener != null) clickListener.onClick(AdlibAdInterstitialExchange.this);
				return true;
			}
		});
		addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setVisibility(View.INVISIBLE);
	}

	@Override
	public boolean loadData(JSONObject data) throws Exception {
		String adm = data.getJSONObject("ad").getString("adm");
		if (adm.length() == 0) return false;
		webView.loadDataWithBaseURL(null, adm, "text/html", "UTF-8", null);
		return true;
	}

	@Override
	public void setDisplayOptions(boolean fillWidth, boolean centered) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) webView.getLayoutParams();
		lp.width = fillWidth ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
		lp.gravity = centered ? Gravity.CENTER : Gravity.TOP;
		webView.setLayoutParams(lp);
	}

	@Override
	public void show() {
		setVisibility(View.VISIBLE);
	}

	@Override
	public void setAdClickListener(View.OnClickListener listener) {
		clickListener = listener;
	}

	@Override
	public void destroy() {
		removeAllViews();
		webView.destroy();
	}
}
