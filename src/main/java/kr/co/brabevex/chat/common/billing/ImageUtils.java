package kr.co.brabevex.chat.common.billing;

import java.io.File;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

/** Turns pictures upright from their EXIF orientation. */
public class ImageUtils {

	/** The picture's EXIF orientation in degrees (0, 90, 180 or 270); 0 when unknown. */
	public static int getOrientation(File file) {
		try {
			int orientation = new ExifInterface(file.getAbsolutePath())
					.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			// Flipped and transposed orientations also give 0; only rotation is handled.
			default:
				return 0;
			}
		} catch (Exception e) {
			// An unreadable file gives 0.
			return 0;
		}
	}

	/** The bitmap turned by the given degrees (itself when 0). */
	public static Bitmap applyOrientation(Bitmap bitmap, int degrees) {
		if (bitmap == null || degrees == 0) return bitmap;
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// Returns a new bitmap; the source is not recycled here.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
