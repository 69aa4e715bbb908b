/*
 * Creates a loader that holds the application context, plus a listener, media key, ad type and
 * house-ad flag for the caller to set, and passes the context to the shared DynamicAdCache.
 */
package com.rentanix.adlib.dynamicad;

import android.content.Context;
import android.util.Log;

public final class DynamicAdLoader {
	public Context context;
	
	public String mediaKey;
	public DynamicAdListener adListener;
	public int adType;
	public boolean isHouseAd;
	
	public DynamicAdLoader(Context context) {
		this(context, (byte) 0);
	}
	
	private DynamicAdLoader(Context context, byte reserved) {
		this.context = null;
		
		this.mediaKey = null;
		this.adListener = null;
		this.adType = 0;
		this.isHouseAd = false;
		
		// With a null context the loader keeps its defaults, and the cache's context is left as it
		// was.
		if (context == null) {
			Log.e("ADLIB_SDK", "Context cannot be null.");
			return;
		}
		
		this.context = context;
		
		this.mediaKey = null;
		
		DynamicAdCache dynamicAdCache = DynamicAdCache.getInstance();
		
		dynamicAdCache.context = context;
	}
}
