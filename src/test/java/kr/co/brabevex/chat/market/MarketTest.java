/*
 * Tests the market tab. setUp sets the backend page size to 2 and creates a second user, "other".
 * It posts other's "etc" item by sending an encrypted request as that user, then opens
 * MarketActivity from MainActivity's tab spec and waits for that one item. The helpers work as a
 * chain: form taps the write button, stores the resulting intent in started and fills
 * MarketWriteActivity; write sends the form, checks the toast and the stored post, then passes the
 * form's result back to the market screen; show taps a category and waits for a given row count.
 */
package kr.co.brabevex.chat.market;

import static kr.co.brabevex.chat.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import kr.co.brabevex.chat.ChatConfig;
import kr.co.brabevex.chat.R;
import kr.co.brabevex.chat.TestSupport;
import kr.co.brabevex.chat.common.PhotoActivity;
import kr.co.brabevex.chat.common.billing.Crypto;
import kr.co.brabevex.chat.market.adapter.MarketAdapter;
import kr.co.brabevex.chat.market.model.Market;
import kr.co.brabevex.chat.stub.Backend;
import kr.co.brabevex.chat.stub.MarketActions;
import kr.co.brabevex.chat.stub.StubServers;
import kr.co.brabevex.chat.stub.User;
import kr.co.brabevex.chat.ui.MainActivity;

/** The market tab against the stand-in: pages of 2, another user's "etc" post already on the board. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarketTest {
	/**
	 * The second user, whose post is on the board from setUp and who receives the memo and the
	 * report.
	 */
	User other;
	MarketActivity market;
	MarketAdapter adapter;
	/**
	 * The last write-button intent, set by form and read by write to return the form's result.
	 */
	IntentForResult started;

	@Before
	public void setUp() throws Exception {
		TestSupport.phone();
		// With pages of 2, the four posts in the all-category list need the footer to load the
		// second page.
		StubServers.backend().marketPageSize = 2;
		other = StubServers.backend().newUser("dev-b");
		other.nickname = "영희";
		other.sex = "여";
		other.age = 23;
		MainActivity main = TestSupport.loginAs("dev-a", "철수", "남", 25).get();
		StubServers.backend().findByDevice("dev-a").point = 100; // a memo costs points
		// what another user's phone sends
		String v = Crypto.encode(new Crypto(other.token).encrypt(new JSONObject().put("action", "market")
				.put("actionType", "write").put("userid", other.id).put("category", "etc")
				.put("content", URLEncoder.encode("영희의 물건", "UTF-8")).toString()));
		MultipartUploader up = new MultipartUploader(main);
		// v is the JSON request encrypted with other's token; t sends other's id alongside it.
		up.setUrl(ChatConfig.chatUrl + "?v=" + v + "&t=" + other.id);
		up.execute();
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		Intent intent = shadowOf(shadowOf(tabs).getSpecByTag("market")).getContentAsIntent();
		market = Robolectric.buildActivity(MarketActivity.class, intent).setup().get();
		ListView lv = (ListView) market.findViewById(R.id.marketListView);
		// The list view has a header or footer, so its adapter wraps the MarketAdapter; the tests
		// read rows from the unwrapped one.
		adapter = (MarketAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		waitFor(() -> adapter.getCount() == 1);
	}

	@Test
	public void writesInCategoriesAndPagesByOffset() throws Exception {
		// The placeholder PNG written to the cache dir is what the gallery result points at.
		File pic = new File(market.getCacheDir(), "pick.png");
		Files.write(pic.toPath(), Backend.placeholderPng());
		show(R.id.category_book_btn, 0);
		write("책 팝니다", null);
		write("책 또 팝니다", null);
		// The book tab shows only book posts: the two just written, with other's etc post left
		// out.
		waitFor(() -> adapter.getCount() == 2 && adapter.getItems().stream().allMatch(m -> m.category.equals("book")));
		show(R.id.category_mobile_btn, 0);
		write("폰 팝니다", pic);
		waitFor(() -> adapter.getCount() == 1 && adapter.getItems().get(0).category.equals("mobile"));

		ListView lv = (ListView) market.findViewById(R.id.marketListView);
		// The footer button is taken from the last row of the wrapping adapter, before the
		// all-category tab is shown.
		View footer = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).findViewById(R.id.footer_btn);
		market.findViewById(R.id.category_all_btn).performClick();
		// The first page is newest first: the phone post at 0, the second book post at 1, and the
		// footer is shown because more posts remain.
		waitFor(() -> adapter.getCount() == 2 && adapter.getItems().get(1).content.equals("책 또 팝니다")
				&& footer.getVisibility() == View.VISIBLE);
		footer.performClick(); // the next page from offset 2
		// From offset 2 the next page adds the first book post and, oldest of all, other's etc
		// post at index 3.
		waitFor(() -> adapter.getCount() == 4 && adapter.getItems().get(3).content.equals("영희의 물건"));
		Market phone = adapter.getItems().get(0);
		assertEquals("폰 팝니다", phone.content);

		View photo = adapter.getView(0, null, lv).findViewById(R.id.photo_iv);
		waitFor(photo::hasOnClickListeners); // loaded from the market picture prefix
		photo.performClick();
		Intent shown = shadowOf(market).getNextStartedActivity();
		assertEquals(PhotoActivity.class.getName(), shown.getComponent().getClassName());
		// The photo URL is ChatConfig.marketImageUrl followed by the post's photo name.
		assertEquals(ChatConfig.marketImageUrl + phone.photo, shown.getStringExtra("url"));
	}

	@Test
	public void rowsDeleteOwnPostAndSendToAnother() throws Exception {
		// The etc tab already shows other's post, so the count is 1 before writing.
		show(R.id.category_etc_btn, 1);
		write("지울 물건", null);
		waitFor(() -> adapter.getCount() == 2);
		ListView lv = (ListView) market.findViewById(R.id.marketListView);
		// Row 0 is the user's own newer post; its action button opens a confirm dialog, and the
		// positive button deletes the post from both the list and the server.
		adapter.getView(0, null, lv).findViewById(R.id.action_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> adapter.getCount() == 1 && MarketActions.posts.size() == 1);

		// Row 0 is now other's post, where the action button opens a memo popup; sending it uses
		// the points given in setUp.
		adapter.getView(0, null, lv).findViewById(R.id.action_btn).performClick();
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) popup.findViewById(R.id.message)).setText("아직 파시나요?");
		popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> other.memos.size() == 1);

		adapter.getView(0, null, lv).findViewById(R.id.action_btn).performClick();
		popup = ShadowAlertDialog.getLatestAlertDialog();
		// Tapping the report label turns the same popup into a report, whose targetid must be
		// other's id.
		popup.findViewById(R.id.category_report_tv).performClick();
		((TextView) popup.findViewById(R.id.message)).setText("사기");
		popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> MarketActions.reports.size() == 1);
		assertEquals(other.id, MarketActions.reports.get(0).getString("targetid"));
	}

	/** taps a category tab and waits for its list */
	private void show(int button, int count) {
		market.findViewById(button).performClick();
		waitFor(() -> adapter.getCount() == count);
	}

	@Test
	public void anEmptyReplyToAPostWithAPictureClosesTheSpinnerAndSaysSo() throws Exception {
		// The "market" handler answers write requests with an empty body and returns null for
		// every other action.
		StubServers.backend().register("market", c -> "write".equals(c.json.optString("actionType")) ? "" : null);
		File pic = new File(market.getCacheDir(), "pick.png");
		Files.write(pic.toPath(), Backend.placeholderPng());
		MarketWriteActivity w = form("폰 팝니다", pic);
		w.findViewById(R.id.bt_send).performClick();
		waitFor(() -> "전송 중 오류가 발생하였습니다.".equals(ShadowToast.getTextOfLatestToast()));
		// The error toast must come with the progress dialog closed and the form still open, so
		// the user can retry.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(w.isFinishing());
	}

	/** the write button (the shown category), the form (its last post prefilled), then back to the list */
	private void write(String text, File pic) {
		MarketWriteActivity w = form(text, pic);
		w.findViewById(R.id.bt_send).performClick();
		// The form finishes only after a successful send.
		waitFor(w::isFinishing);
		assertEquals("등록되었습니다.", ShadowToast.getTextOfLatestToast());
		// The stored post's hasPhoto must match whether a picture was attached.
		assertEquals(pic != null, MarketActions.posts.get(MarketActions.posts.size() - 1).hasPhoto);
		// Passing the form's result code and intent back to the market screen takes the place of
		// the system delivering it after the form finishes.
		shadowOf(market).receiveResult(started.intent, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
	}

	/** the form opened from the write button and filled in */
	private MarketWriteActivity form(String text, File pic) {
		market.findViewById(R.id.write_btn).performClick();
		// Stored so that write can later return the form's result to this request.
		started = shadowOf(market).getNextStartedActivityForResult();
		MarketWriteActivity w = Robolectric.buildActivity(MarketWriteActivity.class, started.intent).setup().get();
		String category = started.intent.getStringExtra("category");
		// The reduce keeps the last match, so before is this user's most recent post in the shown
		// category, or "" if there is none; the form is expected to prefill it.
		String before = MarketActions.posts.stream().filter(p -> p.userId.equals(w.userId) && p.category.equals(category))
				.reduce((a, b) -> b).map(p -> p.content).orElse("");
		TextView content = (TextView) w.findViewById(R.id.et_talk);
		waitFor(() -> content.getText().toString().equals(before));
		if (pic != null) {
			w.findViewById(R.id.bt_gallery).performClick();
			// Answers the form's gallery request with a file Uri to the picture, as a picker
			// would.
			shadowOf(w).receiveResult(shadowOf(w).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
					new Intent().setData(Uri.fromFile(pic)));
			TextView attached = (TextView) w.findViewById(R.id.tv_attach);
			waitFor(() -> attached.getText().toString().equals("사진첨부: 첨부됨"));
		}
		content.setText(text);
		return w;
	}
}
