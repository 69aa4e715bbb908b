package com.rentanix.adlib;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import org.json.JSONObject;

/**
 * A full-screen ad view of one ad source, shown by AdlibDialogActivity.
 */
public abstract class AdlibInterstitialView extends FrameLayout {
	public AdlibInterstitialView(Context context) {
		super(context);
	}

	/** Returns whether the ad data could be shown. */
	public abstract boolean loadData(JSONObject data) throws Exception;

	public abstract void setDisplayOptions(boolean fillWidth, boolean centered);

	public abstract void show();

	public abstract void setAdClickListener(View.OnClickListener listener);

	public abstract void destroy();
}
