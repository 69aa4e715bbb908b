package com.rentanix.adlib.util;

import android.util.Log;

public class LogUtil {
	private static final String TAG = "ADLIB_SDK";
	private static LogUtil instance;

	public static LogUtil getInstance() {
		if (instance == null) {
			instance = new LogUtil();
		}
		return instance;
	}

	public void debug(Class<?> cls, String msg) {
		Log.d(TAG, cls.getSimpleName() + " " + msg);
	}

	public void error(Class<?> cls, String msg) {
		Log.e(TAG, cls.getSimpleName() + " " + msg);
	}

	public void printStackTrace(Class<?> cls, Exception e) {
		Log.e(TAG, cls.getSimpleName(), e);
	}

	public void logException(Class<?> cls, Exception e) {
		printStackTrace(cls, e);
	}
}
