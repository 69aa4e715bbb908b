/*
 * Stand-in for the support library's FileProvider (support-v4 r7 on Maven Central lacks it):
 * shares files under the app's files directory (res/xml files-path) as
 * content://<authority>/<path under the files dir>, e.g. content://kr.co.brabevex.chat.provider/capture_image/x.jpg.
 */
package android.support.v4.content;

import java.io.File;
import java.io.FileNotFoundException;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

public class FileProvider extends ContentProvider {

	public static Uri getUriForFile(Context context, String authority, File file) {
		String root = context.getFilesDir().getAbsolutePath() + "/";
		String path = file.getAbsolutePath();
		if (!path.startsWith(root)) {
			throw new IllegalArgumentException("Failed to find configured root that contains " + path);
		}
		return new Uri.Builder().scheme("content").authority(authority).path(path.substring(root.length())).build();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = new File(getContext().getFilesDir(), uri.getPath());
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Returns null here; the support library's FileProvider answers with a cursor holding the
		// display name and size.
		return null;
	}

	@Override
	public String getType(Uri uri) {
		// Always octet-stream here; the library derives the type from the file extension.
		return "application/octet-stream";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
