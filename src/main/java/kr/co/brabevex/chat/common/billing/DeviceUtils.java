/*
 * Static helpers for the device, the window and the start checks. The start check combines the
 * stored agreement flag from UserPrefs with a scan over PERMISSIONS that stops at the first
 * permission not granted. Emulator and package checks read only build constants and the running
 * package name. initImageLoader keeps in a static field the application context it last used, so
 * calls from many screens share one image loader singleton and rebuild it only when that context
 * differs.
 */
package kr.co.brabevex.chat.common.billing;

import java.util.Calendar;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.view.WindowManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import kr.co.brabevex.chat.common.session.UserPrefs;

/** Device helpers and the start checks MainActivity runs. */
public class DeviceUtils {
	/**
	 * isValidApp compares the running package name against this exact string, so a build under any
	 * other application id fails that check.
	 */
	private static final String APP_PACKAGE = "kr.co.brabevex.chat";
	private static final String KAKAO_PACKAGE = "com.kakao.talk";

	/** The runtime permissions the app uses: camera, pictures, location, phone state, accounts. */
	public static final String[] PERMISSIONS = {
			Manifest.permission.CAMERA,
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.GET_ACCOUNTS };

	/**
	 * Compared by reference with the current application context, so the same application never
	 * initialises the loader twice.
	 */
	private static Context imageLoaderContext;

	public static void setSecureFlag(Activity activity) {
		// FLAG_SECURE keeps the window's content out of screenshots and out of displays that are
		// not secure.
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
	}

	/** Initialises the image loader singleton (again when the application has changed). */
	public static void initImageLoader(Context context) {
		Context app = context.getApplicationContext();
		ImageLoader loader = ImageLoader.getInstance();
		if (loader.isInited()) {
			// Same application context as the last call means the existing configuration already
			// fits, so nothing is done.
			if (app == imageLoaderContext) return;
			// The loader ignores init once it is already set up, so it must be destroyed first for
			// the new context's configuration to take effect.
			loader.destroy();
		}
		imageLoaderContext = app;
		loader.init(ImageLoaderConfiguration.createDefault(app));
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// If the package info cannot be found, callers see version code 0.
			return 0;
		}
	}

	public static int dpToPx(Context context, int dp) {
		// Rounds to the nearest pixel, for example 15 dp at density 1.5 is 22.5, which becomes 23
		// px.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/** current year - x + 1: a birth year gives the (Korean) age and an age gives the birth year. */
	public static int ageFromBirthYear(int x) {
		// With current year Y, birth year B gives Y - B + 1, and feeding that age back gives Y -
		// (Y - B + 1) + 1 = B, so one formula serves both directions.
		return Calendar.getInstance().get(Calendar.YEAR) - x + 1;
	}

	/** The first Google account on the device, "" when there is none. */
	public static String getGoogleAccount(Context context) {
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		return accounts.length > 0 ? accounts[0].name : "";
	}

	/** Shares the text to KakaoTalk, or through a chooser when it is not installed. */
	public static void shareToKakao(Context context, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// The intent first names the messenger package so that app is chosen directly.
		intent.setPackage(KAKAO_PACKAGE);
		// A null resolution means no installed activity in that package takes the intent, so the
		// package is cleared and any app that accepts plain text is offered in a chooser with no
		// title.
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			intent.setPackage(null);
			intent = Intent.createChooser(intent, null);
		}
		context.startActivity(intent);
	}

	public static boolean isAgreedAndPermitted(Context context) {
		// && short-circuits, so permissions are only scanned after agreement is stored.
		return UserPrefs.getInstance(context).isAgreed() && hasAllPermissions(context);
	}

	public static boolean hasAllPermissions(Context context) {
		for (String permission : PERMISSIONS) {
			// Checking with this process's own pid and uid asks whether the app itself holds the
			// permission.
			if (context.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	public static boolean isEmulator() {
		// A heuristic over build strings: any single match counts as an emulator.
		return Build.FINGERPRINT.startsWith("generic")
				|| Build.FINGERPRINT.startsWith("unknown")
				|| Build.FINGERPRINT.contains("emulator")
				|| Build.MODEL.contains("google_sdk")
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for")
				|| Build.MANUFACTURER.contains("Genymotion")
				|| (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
				|| "google_sdk".equals(Build.PRODUCT)
				|| Build.HARDWARE.contains("goldfish")
				|| Build.HARDWARE.contains("ranchu");
	}

	public static boolean hasAutoFocusCamera(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
	}

	public static boolean isValidApp(Context context) {
		return APP_PACKAGE.equals(context.getPackageName());
	}
}
