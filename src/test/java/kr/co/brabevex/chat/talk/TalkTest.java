/*
 * Exercises the talk board against the stub backend with a page size of 2. setUp logs in as one
 * user, posts a talk for a second user by sending the encrypted multipart request the app itself
 * would send, then builds the talk tab's activity from the TabHost and waits for that one talk.
 * Tests post through write(), which goes from the list to TalkWriteActivity and hands its result
 * back. They then check paging, the photo viewer, the "my" filter, the row actions, the distance
 * filter without a location, input refusals and the info page's link handling. TalkActions.posts
 * and reports record what reached the backend.
 */
package kr.co.brabevex.chat.talk;

import static kr.co.brabevex.chat.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.network.http.MultipartUploader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import kr.co.brabevex.chat.ChatConfig;
import kr.co.brabevex.chat.R;
import kr.co.brabevex.chat.TestSupport;
import kr.co.brabevex.chat.common.PhotoActivity;
import kr.co.brabevex.chat.common.billing.Crypto;
import kr.co.brabevex.chat.stub.Backend;
import kr.co.brabevex.chat.stub.StubServers;
import kr.co.brabevex.chat.stub.TalkActions;
import kr.co.brabevex.chat.stub.User;
import kr.co.brabevex.chat.talk.adapter.TalkAdapter;
import kr.co.brabevex.chat.ui.MainActivity;

/** The talk tab against the stand-in: pages of 2, another user's talk already on the board. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TalkTest {
	/**
	 * The second user, whose talk and memos the tests inspect.
	 */
	User other;
	TalkActivity talk;
	/**
	 * The adapter behind the list's header/footer wrapper, where talks are counted.
	 */
	TalkAdapter adapter;

	@Before
	public void setUp() throws Exception {
		TestSupport.phone();
		// With two talks per page, three talks span two pages, which the footer test relies on.
		StubServers.backend().talkPageSize = 2;
		other = StubServers.backend().newUser("dev-b");
		other.nickname = "영희";
		other.sex = "여";
		other.age = 23;
		// The main activity serves as the uploader's context and holds the tab host the talk
		// screen is taken from.
		MainActivity main = TestSupport.loginAs("dev-a", "철수", "남", 25).get();
		// what another user's phone sends
		MultipartUploader up = new MultipartUploader(main);
		up.setUrl(ChatConfig.chatUrl);
		up.setMultipart(true);
		// The JSON is encrypted with the other user's token, encoded and sent as "v", with that
		// user's id alongside as "t".
		up.addParam("v", Crypto.encode(new Crypto(other.token).encrypt(new JSONObject().put("action", "talk")
				.put("actionType", "write").put("userid", other.id).put("content", "영희의 토크").toString())));
		up.addParam("t", other.id);
		// The count wait at the end of setUp confirms this post arrived.
		up.execute();
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		// The talk tab's own content intent, so the activity starts the way the tab would start
		// it.
		Intent intent = shadowOf(shadowOf(tabs).getSpecByTag("talk")).getContentAsIntent();
		talk = Robolectric.buildActivity(TalkActivity.class, intent).setup().get();
		ListView lv = (ListView) talk.findViewById(R.id.talk_lv);
		// The list has header/footer views, so its adapter is a HeaderViewListAdapter and the talk
		// adapter sits inside it.
		adapter = (TalkAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		// One row: only the other user's talk exists so far.
		waitFor(() -> adapter.getCount() == 1);
	}

	@Test
	public void writesTalksAndPagesThroughAllAndMy() throws Exception {
		File pic = new File(talk.getCacheDir(), "pick.png");
		Files.write(pic.toPath(), Backend.placeholderPng());
		// The first talk carries a picture and the second does not; the "my" check relies on that
		// order.
		write("사진 있는 토크", pic);
		write("두번째 토크", null);
		ListView lv = (ListView) talk.findViewById(R.id.talk_lv);
		// The footer is the wrapper's last item, and its button is taken from that view.
		View footer = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).findViewById(R.id.footer_btn);
		// After two writes the first page holds the two newest talks, newest first, and the footer
		// shows because an older talk remains.
		waitFor(() -> adapter.getCount() == 2 && adapter.getTalk(0).content.equals("두번째 토크")
				&& footer.getVisibility() == View.VISIBLE);
		footer.performClick(); // the next page starts below the last id
		// The third talk is appended and the footer hides once nothing older is left.
		waitFor(() -> adapter.getCount() == 3 && footer.getVisibility() == View.GONE);
		assertEquals("영희의 토크", adapter.getTalk(2).content);

		// Row 1 is the talk with the picture.
		View row = adapter.getView(1, null, lv);
		View photo = row.findViewById(R.id.photo_iv);
		waitFor(photo::hasOnClickListeners); // the thumbnail came from the talk picture prefix
		photo.performClick();
		Intent shown = shadowOf(talk).getNextStartedActivity();
		assertEquals(PhotoActivity.class.getName(), shown.getComponent().getClassName());
		// The viewer's URL is the talk image prefix plus that talk's id.
		assertEquals(ChatConfig.talkImageUrl + adapter.getTalk(1).id, shown.getStringExtra("url"));

		talk.findViewById(R.id.category_my).performClick();
		// Only this user's two talks remain, oldest last, so row 1 is the one with the picture.
		waitFor(() -> adapter.getCount() == 2 && adapter.getTalk(1).content.equals("사진 있는 토크"));
	}

	@Test
	public void rowsDeleteOwnTalkAndSendToAnother() throws Exception {
		write("지울 토크", null);
		waitFor(() -> adapter.getCount() == 2);
		ListView lv = (ListView) talk.findViewById(R.id.talk_lv);
		// Row 0 is this user's own talk, whose action is a delete to be confirmed.
		adapter.getView(0, null, lv).findViewById(R.id.action_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Both checks are needed: the row leaves the list, and the post store keeps only the other
		// user's talk.
		waitFor(() -> adapter.getCount() == 1 && TalkActions.posts.size() == 1);

		// Row 0 is now the other user's talk, whose action opens a popup for a memo.
		adapter.getView(0, null, lv).findViewById(R.id.action_btn).performClick();
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) popup.findViewById(R.id.message)).setText("안녕하세요");
		popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The memo arrives in the other user's memo list.
		waitFor(() -> other.memos.size() == 1);

		adapter.getView(0, null, lv).findViewById(R.id.action_btn).performClick();
		popup = ShadowAlertDialog.getLatestAlertDialog();
		// Switching the popup to its report category makes the same message box send a report.
		popup.findViewById(R.id.category_report_tv).performClick();
		((TextView) popup.findViewById(R.id.message)).setText("광고글");
		popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> TalkActions.reports.size() == 1);
		// The report targets the talk's author, not the reporter.
		assertEquals(other.id, TalkActions.reports.get(0).getString("targetid"));
		waitFor(() -> "신고가 접수되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void distanceCategoryWithoutALocationShowsTheLocationText() {
		// Both coordinates are set to -1 as the "no location" state for this test.
		ChatConfig.latitude = ChatConfig.longitude = -1;
		talk.findViewById(R.id.category_5km).performClick();
		// Nothing is loaded for the 5 km filter; the header carries the explanation instead.
		assertEquals(0, adapter.getCount());
		assertTrue(((TextView) talk.findViewById(R.id.header_tv)).getText().toString().contains("위치정보를 받아오지 못하였습니다"));
	}

	@Test
	public void refusesEmptyAndBannedText() {
		// Built without an intent, so there is no prefilled text.
		TalkWriteActivity w = Robolectric.buildActivity(TalkWriteActivity.class).setup().get();
		w.findViewById(R.id.submit_btn).performClick();
		// An empty submit breaks the 1 to 200 character rule.
		assertEquals("내용의 길이는 1~200자 입니다.", ShadowToast.getTextOfLatestToast());
		((TextView) w.findViewById(R.id.content_et)).setText("이 병신아");
		w.findViewById(R.id.submit_btn).performClick();
		// Banned words are refused with a separate message.
		assertEquals("부적합 내용입니다.", ShadowToast.getTextOfLatestToast());
		// The form stays open, and the store still holds only setUp's talk.
		assertTrue(!w.isFinishing() && TalkActions.posts.size() == 1);
	}

	@Test
	public void infoPageKeepsWebLinksAndDropsSchemesNoAppTakes() {
		TalkWriteActivity w = Robolectric.buildActivity(TalkWriteActivity.class).setup().get();
		WebView web = (WebView) w.findViewById(R.id.info_wv);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A site link returns false, so the WebView loads it itself and no activity is started.
		assertFalse(client.shouldOverrideUrlLoading(web, ChatConfig.chatUrl + "webview/more.php"));
		assertNull(shadowOf(w).getNextStartedActivity());
		// From here startActivity fails for intents that no activity resolves.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// Even with no app to take the scheme, the client still reports the URL as handled.
		assertTrue(client.shouldOverrideUrlLoading(web, "nosuchapp://open"));
	}

	/** the write bar, the form (prefilled with the last talk), then back to the list */
	private void write(String text, File pic) {
		// The latest post by this user, or "" if there is none; the form is expected to be
		// prefilled with it.
		String before = TalkActions.posts.stream().filter(p -> !p.userId.equals(other.id)).reduce((a, b) -> b)
				.map(p -> p.content).orElse("");
		talk.findViewById(R.id.write_ll).performClick();
		IntentForResult started = shadowOf(talk).getNextStartedActivityForResult();
		TalkWriteActivity w = Robolectric.buildActivity(TalkWriteActivity.class, started.intent).setup().get();
		TextView content = (TextView) w.findViewById(R.id.content_et);
		// The prefill arrives asynchronously, so the form is waited on before its text is
		// replaced.
		waitFor(() -> content.getText().toString().equals(before));
		if (pic != null) {
			w.findViewById(R.id.attach_camera_btn).performClick(); // a shot given up first
			// The cancelled camera result must leave no attachment behind.
			shadowOf(w).receiveResult(shadowOf(w).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
			w.findViewById(R.id.attach_gallery_btn).performClick();
			shadowOf(w).receiveResult(shadowOf(w).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
					new Intent().setData(Uri.fromFile(pic)));
			TextView attached = (TextView) w.findViewById(R.id.attach_photo_tv);
			// The label change marks the gallery picture as taken.
			waitFor(() -> attached.getText().toString().equals("사진첨부: 첨부됨"));
		}
		content.setText(text);
		// The post count before submitting; the new post is expected at this index.
		int count = TalkActions.posts.size();
		w.findViewById(R.id.submit_btn).performClick();
		waitFor(w::isFinishing);
		assertEquals(count + 1, TalkActions.posts.size());
		// The stored post has a photo exactly when a picture was given.
		assertEquals(pic != null, TalkActions.posts.get(count).hasPhoto);
		// Passes the form's result code back to the list so it can react to the new post.
		shadowOf(talk).receiveResult(started.intent, shadowOf(w).getResultCode(), null);
	}
}
