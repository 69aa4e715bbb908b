/*
 * Robolectric tests that drive MainActivity's start sequence against the StubServers backend: the
 * agreement gate, login and the handoff to a first profile, the six-tab host with its unread
 * badge, tab-driven titles and ads, the notice's settings and update dialog, a failed notice, and
 * the device checks that refuse to start. ChatConfig, ChatSocket and the backend hold static state
 * that outlives a test, so a test that reads those values resets them first. Login and notice
 * requests answer off the main thread, so results are polled with TestSupport.waitFor.
 */
package kr.co.brabevex.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.rentanix.adlib.AdlibDialogActivity;

import kr.co.brabevex.chat.ChatConfig;
import kr.co.brabevex.chat.R;
import kr.co.brabevex.chat.TestSupport;
import kr.co.brabevex.chat.chatstore.ChatSocket;
import kr.co.brabevex.chat.around.AroundActivity;
import kr.co.brabevex.chat.common.session.UserPrefs;
import kr.co.brabevex.chat.market.MarketActivity;
import kr.co.brabevex.chat.message.MessageListActivity;
import kr.co.brabevex.chat.profile.ProfileActivity;
import kr.co.brabevex.chat.stub.StubServers;
import kr.co.brabevex.chat.stub.User;
import kr.co.brabevex.chat.talk.TalkActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() {
		TestSupport.phone();
	}

	@Test
	public void firstStartAgreesThenLogsInAndAsksForAProfile() {
		// The user that login creates is looked up by this device id at the end of the test.
		TestSupport.device("first-phone");
		MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Without a stored agreement, MainActivity finishes at once and hands over to
		// PermissionActivity.
		assertTrue(start.isFinishing());
		Intent agreeIntent = shadowOf(start).getNextStartedActivity();
		assertEquals(PermissionActivity.class.getName(), agreeIntent.getComponent().getClassName());

		PermissionActivity agree = Robolectric.buildActivity(PermissionActivity.class, agreeIntent).setup().get();
		agree.findViewById(R.id.agree).performClick();
		assertTrue(UserPrefs.getInstance(agree).isAgreed());
		// Built from the intent PermissionActivity started, so this MainActivity receives whatever
		// extras the agreement passed on.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(agree).getNextStartedActivity()).setup().get();

		// The login request answers asynchronously, so the test polls until an activity has been
		// started before it pops it.
		TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent profile = shadowOf(main).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		// The "first" action tells ProfileActivity that a newly registered user is filling in a
		// profile.
		assertEquals("first", profile.getStringExtra("action"));
		assertEquals(StubServers.backend().findByDevice("first-phone").id, UserPrefs.getInstance(main).getUserId());
	}

	@Test
	public void userWithProfileLogsInWithSixTabsAndTheUnreadBadge() throws Exception {
		User sender = StubServers.backend().newUser("sender-phone");
		User me = StubServers.backend().newUser("badge-phone");
		// Two memos addressed to me, so after login the badge must read "2".
		for (String text : new String[] { "안녕하세요", "반가워요" }) {
			JSONObject memo = new JSONObject().put("msgType", "text").put("msg", text).put("regDate", "2026-12-12 10:00:00")
					.put("userid", sender.id).put("nickname", "보낸이").put("sex", "남").put("birthYear", "1996")
					.put("targetid", me.id).put("targetNickname", "받는이").put("targetSex", "여").put("targetBirthYear", "1999")
					.put("distance", "1");
			me.memos.add(memo);
		}
		ActivityController<MainActivity> c = TestSupport.loginAs("badge-phone", "받는이", "여", 28);
		UserPrefs prefs = UserPrefs.getInstance(c.get());
		// Backend.newUser hands out numeric ids counting up from 1001.
		assertTrue(prefs.getUserId().matches("\\d+"));
		assertEquals(me.token, prefs.getToken());
		// Backend.newToken always builds 32 characters.
		assertEquals(32, prefs.getToken().length());
		assertEquals(37.5665, ChatConfig.latitude, 1e-6);

		TabHost tabs = c.get().findViewById(android.R.id.tabhost);
		// screens and tags are matched by index, so both arrays must keep the same tab order.
		Class<?>[] screens = { ChatEnterActivity.class, TalkActivity.class, MarketActivity.class, AroundActivity.class,
				MessageListActivity.class, MoreActivity.class };
		String[] tags = { "chat", "talk", "market", "around", "message", "more" };
		for (int i = 0; i < tags.length; i++)
			assertEquals(screens[i].getName(), shadowOf(shadowOf(tabs).getSpecByTag(tags[i])).getContentAsIntent().getComponent().getClassName());

		TextView badge = c.get().findViewById(R.id.cnt);
		TestSupport.waitFor(() -> {
			// Each poll advances the main looper by five seconds so that delayed badge updates run
			// before visibility is checked.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			return badge.getVisibility() == View.VISIBLE;
		});
		assertEquals("2", badge.getText().toString());
	}

	@Test
	public void tabIndicatorsSetTitleAndAdsAndTheTabExtraSelectsTheTab() {
		ActivityController<MainActivity> c = TestSupport.loginAs("tab-phone", "탭사용자", "남", 30);
		MainActivity main = c.get();
		TabWidget bar = ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget();
		View ads = main.findViewById(R.id.ads);
		// Child 1 is the talk tab, following the order of the tags above.
		bar.getChildAt(1).performClick();
		assertEquals("토크", main.getTitle().toString());
		assertEquals(View.VISIBLE, ads.getVisibility());
		// getNextStartedActivity pops intents, so the loop discards any other started activities
		// until the ad dialog appears.
		TestSupport.waitFor(() -> {
			Intent started = shadowOf(main).getNextStartedActivity();
			return started != null && AdlibDialogActivity.class.getName().equals(started.getComponent().getClassName());
		});
		bar.getChildAt(0).performClick();
		assertEquals("채팅", main.getTitle().toString());
		assertEquals(View.GONE, ads.getVisibility());

		// A new intent with a "tab" extra must switch the running activity to that tab.
		c.newIntent(new Intent(c.get(), MainActivity.class).putExtra("tab", "market"));
		assertEquals("market", ((TabHost) c.get().findViewById(android.R.id.tabhost)).getCurrentTabTag());
	}

	@Test
	public void noticeFillsTheSettingsOffersTheUpdateAndAFailedLoginToasts() {
		// The notice announces version 205, and the test expects that to bring up the update
		// dialog checked at the end.
		StubServers.backend().latestVersion = 205;
		// Login answers plain text instead of its usual reply, so the login fails and the error
		// toast is expected.
		StubServers.backend().register("login", c -> "점검 중입니다.");
		UserPrefs prefs = UserPrefs.getInstance(RuntimeEnvironment.getApplication());
		prefs.setAgreed(true);
		ChatSocket.pattern = null; // statics outlive a test: start from nothing
		// The backend's defaults are non-zero, so zeroing these first proves that the values
		// checked below came from this notice.
		ChatConfig.messagePoint = ChatConfig.talkEventPoint = ChatConfig.talkPageSize = 0;
		Robolectric.buildActivity(MainActivity.class).setup();
		TestSupport.waitFor(() -> "접속 중 오류가 발생하였습니다.2".equals(ShadowToast.getTextOfLatestToast()) && ChatSocket.pattern != null);
		TestSupport.waitFor(() -> ChatConfig.messagePoint == StubServers.backend().messagePoint);
		assertEquals(StubServers.backend().talkEventPoint, ChatConfig.talkEventPoint);
		assertEquals(StubServers.backend().talkPageSize, ChatConfig.talkPageSize);
		// The backend serves paths under img/, which is why profile images resolve against its
		// base URL.
		assertEquals(StubServers.baseUrl() + "img/profile/", ChatConfig.profileImageUrl);
		// The pattern built from the notice must match the test's abusive phrase but not an
		// ordinary greeting.
		assertTrue(ChatSocket.pattern.matcher("이 병신아").find());
		assertFalse(ChatSocket.pattern.matcher("안녕하세요").find());
		assertFalse(prefs.getChatNotice().isEmpty());
		assertEquals("업데이트 알림", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void aNoticeRequestThatFailsEndsItsDialogAndTheLoginGoesOn() {
		StubServers.backend().register("notice", c -> {
			throw new IllegalStateException("notice down"); // answered 500: no notice
		});
		User me = StubServers.backend().newUser("quiet-phone");
		TestSupport.device("quiet-phone");
		UserPrefs prefs = UserPrefs.getInstance(RuntimeEnvironment.getApplication());
		prefs.setAgreed(true);
		prefs.setNickname("조용");
		prefs.setAge(30);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.waitFor(() -> me.id.equals(prefs.getUserId()));
		assertFalse(main.isFinishing());
		// The progress dialog opened for the notice must be closed even though the request failed.
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing));
	}

	@Test
	public void startGateRefusesEmulatorsAndPhonesWithoutAutofocus() {
		UserPrefs.getInstance(RuntimeEnvironment.getApplication()).setAgreed(true);
		// An emulator build fingerprint must produce error code 1.
		ShadowBuild.setFingerprint("generic/sdk_gphone64_arm64/emu64a:14/UE1A/1:userdebug/dev-keys");
		assertRefused("오류가 발생하여 종료됩니다.(오류코드:1)");

		// The second case expects code 3, so phone() is called again before autofocus is switched
		// off, to keep the emulator fingerprint from tripping the check first.
		TestSupport.phone();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, false);
		assertRefused("오류가 발생하여 종료됩니다.(오류코드:3)");
	}

	/**
	 * Each call builds a fresh MainActivity and expects it to finish immediately with the given
	 * toast.
	 */
	private void assertRefused(String toast) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(main.isFinishing());
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}
}
