package com.skplanet.tad.common;

import android.util.Log;

public class Logger {
	public static void debug(String msg) {
		Log.d("TAD", msg);
	}
}
