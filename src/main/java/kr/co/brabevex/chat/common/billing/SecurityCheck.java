package kr.co.brabevex.chat.common.billing;

import java.io.File;

import android.os.Build;

/** Start check: a rooted phone or a test-keys build counts as tampered. */
public class SecurityCheck {
	private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/su/bin/su",
			"/system/app/Superuser.apk", "/data/local/xbin/su", "/data/local/bin/su" };

	public static boolean isTampered() {
		// TAGS can be null. Test-keys marks a build not signed with release keys.
		if (Build.TAGS != null && Build.TAGS.contains("test-keys")) return true;
		for (String path : SU_PATHS) {
			// Any single path existing counts as tampered.
			if (new File(path).exists()) return true;
		}
		return false;
	}
}
