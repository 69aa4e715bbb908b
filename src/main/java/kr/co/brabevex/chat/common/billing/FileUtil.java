/*
 * Turns the Uri of a picked picture into a filesystem path. A file URI gives its path directly. A
 * media-provider document URI is mapped through its numeric id to a MediaStore images query. Any
 * other content URI is queried for the DATA column itself. Other schemes and null yield null.
 */
package kr.co.brabevex.chat.common.billing;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/** The file path of a picked picture. */
public class FileUtil {

	/** The path behind a file: or content: URI, or null when it has none. */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) return null;
		if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
		if (!"content".equalsIgnoreCase(uri.getScheme())) return null;
		if (DocumentsContract.isDocumentUri(context, uri)
				&& "com.android.providers.media.documents".equals(uri.getAuthority())) {
			// A media document id has the form "type:number", for example "image:42", and the part
			// after the colon, "42", is the row's _ID.
			String id = DocumentsContract.getDocumentId(uri).split(":")[1];
			return queryData(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=?", new String[] { id });
		}
		// Other content URIs are asked for their own DATA column, with no selection.
		return queryData(context, uri, null, null);
	}

	private static String queryData(Context context, Uri uri, String selection, String[] args) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, selection, args, null);
			// Only the first row is read, and an empty or null cursor falls through to null.
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The cursor is closed on every path, including after an exception.
			if (cursor != null) cursor.close();
		}
		return null;
	}
}
