package kr.co.brabevex.chat.common.manager;

import android.graphics.Bitmap;

/** Holds the placeholder bitmap the conversation screen sets. */
public enum ImageCache {
	/**
	 * One instance for the process.
	 */
	INSTANCE;

	/**
	 * A strong reference: the bitmap stays until it is replaced, or set to null.
	 */
	private Bitmap bitmap;

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
