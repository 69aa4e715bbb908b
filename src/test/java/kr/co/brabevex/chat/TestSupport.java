package kr.co.brabevex.chat;

import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowTelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdBinder;

import kr.co.brabevex.chat.common.billing.DeviceUtils;
import kr.co.brabevex.chat.common.session.UserPrefs;
import kr.co.brabevex.chat.stub.StubServers;
import kr.co.brabevex.chat.stub.User;
import kr.co.brabevex.chat.ui.MainActivity;

/** Test helper: the stand-in servers and a Robolectric device that looks like a phone. */
public class TestSupport {

	/** starts (once) and clears the stand-in servers, points the app at them, makes the device a phone */
	public static void phone() {
		// reset runs after start so every test begins with empty server state, even when the
		// servers are already running from an earlier test in the same JVM.
		StubServers.start();
		StubServers.reset();
		StubServers.pointApp();
		// Emptied here so that loginAs can treat a non-empty value as the sign that its own login
		// has finished.
		ChatConfig.profileImageUrl = "";
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(DeviceUtils.PERMISSIONS);
		PackageManager pm = app.getPackageManager();
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
		ShadowBuild.setFingerprint("samsung/o1qksx/o1q:14/UP1A.231005.007/G991NKSU5EWK1:user/release-keys");
		ShadowBuild.setModel("SM-G991N");
		ShadowBuild.setManufacturer("samsung");
		ShadowBuild.setBrand("samsung");
		ShadowBuild.setDevice("o1q");
		ShadowBuild.setProduct("o1qksx");
		ShadowBuild.setHardware("qcom");
		ShadowBuild.setTags("release-keys");
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Both providers get the same fix, so the app sees the same position whichever provider it
		// reads.
		for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
			Location loc = new Location(provider);
			loc.setLatitude(37.5665);
			loc.setLongitude(126.9780);
			loc.setTime(System.currentTimeMillis());
			shadowOf(lm).setProviderEnabled(provider, true);
			shadowOf(lm).setLastKnownLocation(provider, loc);
		}
		ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		tm.setSimOperator("45005");
		tm.setNetworkCountryIso("kr");
		shadowOf(AccountManager.get(app)).addAccount(new Account("phone.user@gmail.com", "com.google"));
		// Play services: the store package and the advertising-id service (stubs/android) for bindService
		PackageInfo vending = new PackageInfo();
		vending.packageName = "com.android.vending";
		shadowOf(pm).installPackage(vending);
		Intent adId = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
		// Any bindService call with an intent equal to adId gets this component and an
		// AdvertisingIdBinder, so the ad library can bind to the advertising-id service without
		// Play services installed.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(adId,
				new ComponentName("com.google.android.gms", "com.google.android.gms.ads.identifier.service.AdvertisingIdService"),
				new AdvertisingIdBinder());
	}

	/** the phone's device id (the login key of the stand-in's accounts) and phone number */
	public static void device(String deviceId) {
		ShadowTelephonyManager tm = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
		tm.setDeviceId(deviceId);
		// The number is "010" followed by eight digits of the id's hash, zero-padded. For example,
		// a hash remainder of 1234 gives "01000001234".
		tm.setLine1Number("010" + String.format("%08d", Math.abs(deviceId.hashCode()) % 100000000));
	}

	/** a user with a profile on the server and on the device; MainActivity started and logged in */
	public static ActivityController<MainActivity> loginAs(String deviceId, String nickname, String sex, int age) {
		// An existing account for the device is reused, so repeated logins on one device keep the
		// same server user id.
		User u = StubServers.backend().findByDevice(deviceId);
		if (u == null)
			u = StubServers.backend().newUser(deviceId);
		u.nickname = nickname;
		u.sex = sex;
		u.age = age;
		device(deviceId);
		UserPrefs prefs = UserPrefs.getInstance(RuntimeEnvironment.getApplication());
		prefs.setAgreed(true);
		prefs.setNickname(nickname);
		prefs.setSex(sex);
		prefs.setAge(age);
		// setup() only starts the login. Its background work finishes later, so the wait below is
		// needed before the activity is usable.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		final String id = u.id;
		// Both conditions must hold: prefs hold this user's server id, and the profile image URL
		// that phone() cleared has been set again.
		waitFor(() -> id.equals(prefs.getUserId()) && !ChatConfig.profileImageUrl.isEmpty());
		return c;
	}

	/** runs the main looper while background tasks work, until the condition holds (15 s at most) */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Runs the tasks that background work has posted to the main looper, so their results
			// show before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				// Gives background threads time to run between checks.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * The host's part: a real TabHost.addTab puts each tab's indicator into the TabWidget, in order, where
	 * a press selects the tab; Robolectric's shadow puts it into the TabHost. robolectric.properties
	 * registers this for every test and the Launcher, so it holds before MainActivity's first tab change.
	 */
	@Implements(TabHost.class)
	public static class TabBar extends ShadowTabHost {
		@RealObject
		private TabHost host;

		@Override
		@Implementation
		protected void addTab(TabHost.TabSpec spec) {
			super.addTab(spec);
			View indicator = shadowOf(spec).getIndicatorAsView();
			// A view can have only one parent, so the indicator has to leave the host before the
			// TabWidget can take it.
			host.removeView(indicator);
			// A zero width with weight 1 shares the bar evenly among the tabs.
			indicator.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f)); // TabWidget's own, as for an inflated indicator
			host.getTabWidget().addView(indicator);
		}
	}
}
