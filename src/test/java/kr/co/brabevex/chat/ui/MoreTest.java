/*
 * Tests MoreActivity, opened from MainActivity's "more" tab after a login. They check that each
 * button starts the expected activity and that each page loads its URL under the backend's
 * webview/ path. They also check that the HybridApp bridge's updatePoint refreshes
 * ChatSocket.point from the backend, and that withdrawal removes the account and restarts the app.
 * The helpers build a MoreActivity from an intent (open), read its WebView's last loaded URL
 * (url), and pop and check the next started intent (next).
 */
package kr.co.brabevex.chat.ui;

import static kr.co.brabevex.chat.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import kr.co.brabevex.chat.R;
import kr.co.brabevex.chat.TestSupport;
import kr.co.brabevex.chat.chatstore.ChatSocket;
import kr.co.brabevex.chat.common.billing.DeviceUtils;
import kr.co.brabevex.chat.common.session.UserPrefs;
import kr.co.brabevex.chat.profile.ProfileActivity;
import kr.co.brabevex.chat.stub.StubServers;

/** The more tab: its buttons, the pages it loads, the HybridApp point bridge, withdrawal. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	@Test
	public void buttonsOpenTheirScreensAndPages() throws Exception {
		TestSupport.phone();
		MainActivity main = TestSupport.loginAs("dev-m", "더보기", "여", 27).get();
		String id = UserPrefs.getInstance(main).getUserId(), page = StubServers.baseUrl() + "webview/";
		// Every information page carries this version parameter.
		String v = "version=" + DeviceUtils.getVersionCode(main);
		// Built from the intent of the more tab's spec, so it receives the same extras that
		// MainActivity gives the tab.
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class,
				shadowOf(shadowOf((TabHost) main.findViewById(android.R.id.tabhost)).getSpecByTag("more")).getContentAsIntent()).setup().get();
		assertEquals(page + "more.php?" + v + "&userid=" + id + "&status=ok", url(more));

		more.findViewById(R.id.setting).performClick();
		assertEquals("profile", next(more, ProfileActivity.class).getStringExtra("action"));
		more.findViewById(R.id.charge).performClick();
		next(more, ChargeActivity.class);
		more.findViewById(R.id.warning).performClick();
		// The warning button opens another MoreActivity, and that activity is what loads the page.
		assertEquals(page + "information.php?view=warning&" + v, url(open(next(more, MoreActivity.class))));
		more.findViewById(R.id.information).performClick();
		MoreActivity guide = open(next(more, MoreActivity.class));
		assertEquals(View.VISIBLE, guide.findViewById(R.id.guideTop).getVisibility());
		assertEquals(page + "information.php?view=guide&" + v, url(guide));
		// views and buttons are matched by index: btn_agree1 through btn_agree4 open the four
		// policy pages in this order.
		String[] views = { "agreement", "location", "privacy", "collection" };
		int[] buttons = { R.id.btn_agree1, R.id.btn_agree2, R.id.btn_agree3, R.id.btn_agree4 };
		for (int i = 0; i < views.length; i++) {
			guide.findViewById(buttons[i]).performClick();
			assertEquals(page + "information.php?view=" + views[i] + "&" + v, url(open(next(guide, MoreActivity.class))));
		}
		// A noticeView intent loads the given URL as is, with no version parameter.
		Intent notice = new Intent(main, MoreActivity.class).putExtra("action", "noticeView").putExtra("url", page + "notice.php");
		assertEquals(page + "notice.php", url(open(notice)));

		StubServers.backend().findUser(id).point = 777;
		Object bridge = shadowOf((WebView) more.findViewById(R.id.webview)).getJavascriptInterface("HybridApp");
		// updatePoint is fetched with getDeclaredMethod and made accessible, then invoked as the
		// page's script would call it.
		Method update = bridge.getClass().getDeclaredMethod("updatePoint");
		update.setAccessible(true);
		update.invoke(bridge);
		// The point is fetched asynchronously, so the test polls until the backend's 777 arrives.
		waitFor(() -> ChatSocket.point == 777);
	}

	@Test
	public void withdrawClearsTheAccount() {
		TestSupport.phone();
		MainActivity main = TestSupport.loginAs("dev-w", "탈퇴맨", "남", 33).get();
		String id = UserPrefs.getInstance(main).getUserId();
		MoreActivity guide = open(new Intent(main, MoreActivity.class).putExtra("action", "guide"));
		guide.findViewById(R.id.btn_withdraw).performClick();
		// Withdrawal goes ahead only after its confirmation dialog is accepted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "회원 탈퇴처리 되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(StubServers.backend().findUser(id));
		assertTrue(UserPrefs.getInstance(main).getUserId().isEmpty());
		Intent restart = next(guide, MainActivity.class);
		// The restart must clear the task so that no screen of the removed account stays on the
		// back stack.
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
	}

	static MoreActivity open(Intent i) {
		return Robolectric.buildActivity(MoreActivity.class, i).setup().get();
	}

	static String url(MoreActivity a) {
		return shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	/**
	 * Each call consumes the oldest started intent, so calls must follow the order in which
	 * activities were started; with none left, getComponent throws.
	 */
	static Intent next(android.app.Activity a, Class<?> cls) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}
}
