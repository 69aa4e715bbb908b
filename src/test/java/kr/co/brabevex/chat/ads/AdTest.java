/*
 * Robolectric tests that check the ads on the main and chat screens and the cached answers of the
 * ad loader, all run against the stub servers. The first two tests start a screen and wait until
 * some WebView under its ad container has been given the stub banner markup. The first test also
 * takes the AdlibDialogActivity intent the main screen starts, runs it, and closes its
 * interstitial. The third test calls ExAdLoader directly; a shared list records each listener
 * callback as 0 for a received ad or as the failure code otherwise.
 */
package kr.co.brabevex.chat.ads;

import static kr.co.brabevex.chat.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.rentanix.adlib.AdlibDialogActivity;
import com.rentanix.adlib.exad.ExAdListener;
import com.rentanix.adlib.exad.ExAdLoader;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.platform.AdPlatformConfig;

import kr.co.brabevex.chat.R;
import kr.co.brabevex.chat.TestSupport;
import kr.co.brabevex.chat.common.session.UserPrefs;
import kr.co.brabevex.chat.stub.StubServers;
import kr.co.brabevex.chat.ui.ChatActivity;
import kr.co.brabevex.chat.ui.MainActivity;

/** The banner of the main and chat screens, the interstitial of the ad sequence, ExAdManager's cache. */
@RunWith(RobolectricTestRunner.class)
public class AdTest {

	@Test
	public void freshStartAtAroundTabShowsBannerAndInterstitialWhoseCloseFinishesIt() {
		TestSupport.phone();
		TestSupport.loginAs("ad-phone", "광고", "남", 30);
		if (ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().destroy(); // a fresh start: nothing has set the loader up
		// The "tab" extra "around" makes the main screen open on the around tab from a cold start,
		// which is the case whose banner and interstitial are checked.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("tab", "around")).setup().get();
		ViewGroup ads = (ViewGroup) main.findViewById(R.id.ads);
		// loaded searches nested containers, so the banner may sit at any depth under R.id.ads.
		waitFor(() -> loaded(ads).contains("stub banner ad"));

		// startedDialog skips any other activities the main screen started and returns the first
		// intent aimed at AdlibDialogActivity.
		Intent ad = startedDialog(main);
		assertEquals(21, ad.getIntExtra("adMode", 0));
		ActivityController<AdlibDialogActivity> shown = Robolectric.buildActivity(AdlibDialogActivity.class, ad).setup();
		AdlibDialogActivity dialog = shown.get();
		// The interstitial's root is the first child of the content frame, and the close button is
		// that root's last child.
		ViewGroup view = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(loaded(view).contains("stub interstitial ad for kr.co.brabevex.chat"));
		ImageView close = (ImageView) view.getChildAt(view.getChildCount() - 1);
		waitFor(() -> close.getDrawable() != null); // assets://adlib/adlib_btn_close.png, 48 x 48
		assertEquals(48, close.getDrawable().getIntrinsicWidth());
		close.performClick();
		// Advancing the main looper by 300 ms lets the close handler's posted work run before
		// isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(dialog.isFinishing());
		shown.pause().stop().destroy();
		assertEquals(0, view.getChildCount()); // the interstitial let go of its page
	}

	@Test
	public void chatScreenShowsBanner() {
		Application app = phone();
		// Each info extra joins its fields with "///"; targetInfo carries a fifth field after the
		// age.
		Intent intent = new Intent(app, ChatActivity.class).putExtra("userInfo", "1001///나///남///25")
				.putExtra("targetInfo", "1002///피어///여///23///1.5").putExtra("partyName", "피어(여23)")
				.putExtra("name", "나(남25)").putExtra("local", "서울 1번방");
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
		// In the chat screen the banner container is R.id.eventtext.
		ViewGroup container = (ViewGroup) chat.findViewById(R.id.eventtext);
		waitFor(() -> loaded(container).contains("stub banner ad"));
	}

	@Test
	public void noFillAndNetworkErrorAreAnsweredFromTheCache() {
		Application app = phone();
		AdPlatform.getInstance().initConfig(app, "cache-test", () -> { });
		// The loaders are created only after initConfig has filled advertisingId.
		waitFor(() -> AdPlatform.getInstance().advertisingId != null);
		// The callbacks may arrive on a worker thread while the test thread reads the size, so the
		// list is copy-on-write.
		List<Integer> codes = new CopyOnWriteArrayList<Integer>();
		ExAdLoader house = loader(app, 0, codes);
		house.isHouseAd = true; // the stand-in network has no house ads: no fill
		house.requestAd(0);
		waitFor(() -> codes.size() == 1);
		house.requestAd(0); // the no-fill is fresh (interval 60 s): answered at once
		AdPlatformConfig.interstitialUrl = StubServers.baseUrl() + "adlib/none";
		ExAdLoader broken = loader(app, 1, codes);
		broken.requestAd(0);
		// The count of 3 also takes in the answer to the second house request, which was not
		// waited for.
		waitFor(() -> codes.size() == 3);
		broken.requestAd(0); // within the first retry wait
		// The assertion comes right after a request with no wait, so the cached answer must be
		// delivered synchronously; expected order: 200 first no-fill, 201 its cached repeat, 300
		// failed request, 201 its cached repeat.
		assertEquals(Arrays.asList(200, 201, 300, 201), codes);
	}

	/**
	 * Sets up the phone and device, marks the user agreement as accepted, and returns the
	 * application.
	 */
	private static Application phone() {
		TestSupport.phone();
		TestSupport.device("ad-phone");
		Application app = RuntimeEnvironment.getApplication();
		UserPrefs.getInstance(app).setAgreed(true);
		return app;
	}

	/**
	 * Builds a loader whose mediaKey matches the one given to initConfig; the listener appends 0
	 * on a received ad and the failure code otherwise.
	 */
	private static ExAdLoader loader(Application app, int adType, final List<Integer> codes) {
		ExAdLoader loader = new ExAdLoader(app);
		loader.adType = adType;
		loader.mediaKey = "cache-test";
		loader.adListener = new ExAdListener() {
			public void onReceiveAd(JSONObject data) {
				codes.add(0);
			}

			public void onFailedToReceiveAd(int code) {
				codes.add(code);
			}
		};
		return loader;
	}

	private static Intent startedDialog(Activity main) {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			// The found[0] == null test stops the drain once the dialog intent is found, so later
			// intents stay queued.
			for (Intent i; found[0] == null && (i = shadowOf(main).getNextStartedActivity()) != null;)
				if (AdlibDialogActivity.class.getName().equals(i.getComponent().getClassName()))
					found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	/** the markup the first WebView under the view was given, or "" */
	private static String loaded(View v) {
		// A WebView that has had no loadDataWithBaseURL gives "", and "" also means nothing was
		// found, so the first non-empty markup in child order wins.
		if (v instanceof WebView) {
			return shadowOf((WebView) v).getLastLoadDataWithBaseURL() == null ? "" : shadowOf((WebView) v).getLastLoadDataWithBaseURL().data;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String s = loaded(((ViewGroup) v).getChildAt(i));
				if (!s.isEmpty()) return s;
			}
		}
		return "";
	}
}
