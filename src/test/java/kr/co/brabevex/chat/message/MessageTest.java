/*
 * Tests the memo feature: the message list and conversation screens, ChatMessenger used directly,
 * and MemoDbHelper's schema upgrades. Other users' memos reach the memo server through post and
 * memo, which send requests encrypted with the sender's token, as another phone would. poll
 * advances the main looper by 500 ms each round, so the screens' timed refreshes run while it
 * waits. count reads row counts straight from memo.db through a new helper each time.
 */
package kr.co.brabevex.chat.message;

import static kr.co.brabevex.chat.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.network.http.MultipartUploader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import kr.co.brabevex.chat.ChatConfig;
import kr.co.brabevex.chat.R;
import kr.co.brabevex.chat.TestSupport;
import kr.co.brabevex.chat.chatstore.ChatMessenger;
import kr.co.brabevex.chat.chatstore.FriendManager;
import kr.co.brabevex.chat.chatstore.MemoDbHelper;
import kr.co.brabevex.chat.common.billing.Crypto;
import kr.co.brabevex.chat.message.dialog.MessageSendDialogs;
import kr.co.brabevex.chat.message.model.MessageListItem;
import kr.co.brabevex.chat.stub.Backend;
import kr.co.brabevex.chat.stub.MemoActions;
import kr.co.brabevex.chat.stub.StubServers;
import kr.co.brabevex.chat.stub.User;
import kr.co.brabevex.chat.ui.MainActivity;

/** The message tab: memos between users, kept in memo.db and carried by the stand-in memo server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageTest {
	/**
	 * Robolectric's application, used for ChatMessenger, memo.db and the cache dir.
	 */
	Application app = RuntimeEnvironment.getApplication();

	@Test
	public void memosArriveAreReadAndAnswered() throws Exception {
		TestSupport.phone();
		MainActivity main = TestSupport.loginAs("dev-a", "철수", "남", 25).get();
		User me = StubServers.backend().findByDevice("dev-a");
		// The user needs points to send replies and the photo.
		me.point = 100;
		User her = user("dev-b", "영희", 23), him = user("dev-c", "민수", 30);
		him.photo = Backend.placeholderPng(); // his row shows his profile photo, hers the avatar
		him.photoStatus = "Y";
		memo(him, me, "hi");
		Thread.sleep(1100); // regDate has whole seconds: hers is the newest
		memo(her, me, "안녕");
		memo(her, me, "뭐해?");
		MessageListActivity list = open(main, "message", MessageListActivity.class);
		ListView lv = (ListView) list.findViewById(R.id.message_list_lv);
		// There are three rows for two conversations, with the conversations from position 1; the
		// first of them is hers, with two unread memos.
		poll(() -> lv.getAdapter().getCount() == 3 && ((MessageListItem) lv.getItemAtPosition(1)).unreadCount == 2);
		MessageListItem top = (MessageListItem) lv.getItemAtPosition(1);
		assertEquals("영희 2 뭐해?", top.nickname + " " + top.unreadCount + " " + top.lastMessage);
		poll(() -> top.photoChecked && ((MessageListItem) lv.getItemAtPosition(2)).photoChecked); // photo checks done
		View row = lv.getAdapter().getView(2, null, lv), his = row.findViewById(R.id.photo_iv);
		poll(his::hasOnClickListeners); // his photo loaded: a tap opens it
		// Reusing his row for hers, which has no photo, must clear the photo's click listener.
		lv.getAdapter().getView(1, row, lv); // the row reused for hers
		assertFalse(his.hasOnClickListeners());
		TextView badge = (TextView) main.findViewById(R.id.cnt);
		poll(() -> "3".equals(badge.getText().toString())); // unread counts add up in MainActivity's badge

		lv.performItemClick(null, 1, 0);
		Intent talk = shadowOf(list).getNextStartedActivity();
		MessageActivity conv = Robolectric.buildActivity(MessageActivity.class, talk).setup().get();
		// The title ends with the "1km" distance that memo sends.
		assertEquals("영희 여23세 1km", ((TextView) conv.findViewById(R.id.title)).getText().toString());
		ListView rows = (ListView) conv.findViewById(R.id.chattingList);
		poll(() -> rows.getAdapter().getCount() == 3); // a date row and the two memos
		// Opening her conversation marks her two memos read, leaving his one memo unread.
		poll(() -> new ChatMessenger(app, me.token).getUnreadCount() == 1); // hers are read

		((TextView) conv.findViewById(R.id.edit_text_out)).setText("it's me");
		conv.findViewById(R.id.button_send).performClick();
		poll(() -> her.memos.size() == 1);
		assertEquals("it's me", her.memos.get(0).getString("msg")); // quotes survive

		File pic = new File(app.getCacheDir(), "gallery.png");
		Files.write(pic.toPath(), Backend.placeholderPng());
		AtomicBoolean refused = new AtomicBoolean();
		StubServers.backend().register("chat", c -> {
			// compareAndSet makes only the first sendPhoto fail, so the second attempt goes
			// through.
			if ("sendPhoto".equals(c.json.optString("actionType")) && refused.compareAndSet(false, true))
				throw new IllegalStateException("the first upload fails"); // answered 500
			return null;
		});
		menu(conv, R.id.pop_gallery);
		shadowOf(conv).receiveResult(shadowOf(conv).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
		// The failed upload must show the error toast and close the progress dialog.
		poll(() -> "메세지 발송 중 오류가 발생하였습니다.1".equals(ShadowToast.getTextOfLatestToast())
				&& !ShadowDialog.getLatestDialog().isShowing());
		menu(conv, R.id.pop_gallery); // sent again
		shadowOf(conv).receiveResult(shadowOf(conv).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
		poll(() -> her.memos.size() == 2);
		JSONObject photo = her.memos.get(1);
		assertEquals("photo", photo.getString("msgType"));
		// The server stores the picture under the Base64 of the memo's msg text.
		String name = Base64.getEncoder().encodeToString(photo.getString("msg").getBytes("UTF-8"));
		assertNotNull(StubServers.backend().getImage("chat", name)); // served at the chat picture prefix
		poll(() -> rows.getAdapter().getCount() == 5); // the reply and the picture bubble
	}

	@Test
	public void friendBlockReportAndDelete() throws Exception {
		TestSupport.phone();
		MainActivity main = TestSupport.loginAs("dev-a", "철수", "남", 25).get();
		User me = StubServers.backend().findByDevice("dev-a");
		User her = user("dev-b", "영희", 23);
		memo(her, me, "안녕");
		MessageListActivity list = open(main, "message", MessageListActivity.class);
		ListView lv = (ListView) list.findViewById(R.id.message_list_lv);
		// One conversation plus the extra row at position 0.
		poll(() -> lv.getAdapter().getCount() == 2);
		lv.performItemClick(null, 1, 0);
		MessageActivity conv = Robolectric.buildActivity(MessageActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		TextView status = (TextView) conv.findViewById(R.id.friend);

		// The friend and block menu items must update both the conversation's label and the list
		// row's label, read by badge.
		menu(conv, R.id.pop_friend);
		assertEquals("♥친구", status.getText().toString());
		assertEquals("♥친구", badge(lv));
		menu(conv, R.id.pop_block);
		assertEquals("※차단", status.getText().toString());
		assertEquals("※차단", badge(lv));

		memo(her, me, "왜 차단해?"); // a blocked sender's memo is fetched and skipped
		poll(() -> me.memos.isEmpty());
		// After the wait and one more looper round, the skipped memo has had time to be stored if
		// it was going to be; only the first memo's row must remain.
		Thread.sleep(500);
		poll(() -> true);
		assertEquals(1, count("chat"));

		menu(conv, R.id.pop_report);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		poll(() -> MemoActions.reports.size() == 1);
		// The report's msg is the URL-encoded conversation, one line per memo.
		assertEquals("상대방:안녕\n", URLDecoder.decode(MemoActions.reports.get(0).getString("msg"), "UTF-8"));

		conv.findViewById(R.id.delete).performClick();
		// The neutral button deletes the conversation: both local tables empty, her side gets a
		// delete memo with this user's id, and the list drops back to its one extra row.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		poll(() -> count("chatList") == 0 && count("chat") == 0);
		assertEquals("delete " + me.id, her.memos.get(0).getString("msgType") + " " + her.memos.get(0).getString("userid"));
		poll(() -> lv.getAdapter().getCount() == 1);
	}

	@Test
	public void messengerRules() throws Exception {
		TestSupport.phone();
		// Users are made through user, not through login; the sex that user picks makes the 19-
		// and 23-year-olds female.
		User me = user("dev-a", "철수", 25), kid = user("dev-k", "꼬마", 19), her = user("dev-b", "영희", 23), bro = user("dev-c", "형", 23);
		FriendManager.loadFriends(app);
		// The target info is id, nickname, sex, age and distance, joined by "///".
		String kidInfo = kid.id + "///꼬마///F///19///2km";

		// A memo to oneself; together with the next send it must leave no row in chat.
		send(me.id + "///철수///남///25", me.token, me.id + "///철수///M///25///0km", "text", "나에게");
		// 25 and 19 are six years apart with a minor, so the send is refused with a toast.
		send(me.id + "///철수///남///25", me.token, kidInfo, "Talk", "안녕");
		assertEquals("5살 이상 차이가 나는 미성년자에게는 쪽지를 보낼 수 없습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, count("chat")); // neither the self-send nor the refused memo leaves a row
		send(bro.id + "///형///남///23", bro.token, kidInfo, "Talk", "안녕"); // 4 years apart: allowed
		poll(() -> kid.memos.size() == 1);
		// The self-send never reached the server as a memo to this user.
		assertTrue(me.memos.isEmpty());

		FriendManager.addBlock(app, kid.id);
		memo(kid, me, "차단됨");
		memo(her, me, "하나");
		memo(her, me, "둘");
		// The blocked kid's memo is fetched but not stored.
		new ChatMessenger(app, me.token).receiveMessages(me.id);
		// bro's sent row and her two, both unread; the blocked kid's memo is skipped
		poll(() -> count("chat") == 3 && new ChatMessenger(app, me.token).getUnreadCount() == 2);

		// Her delete request targets this user, so the next receive wipes her conversation here.
		post(her, new JSONObject().put("actionType", "delete").put("targetid", me.id));
		new ChatMessenger(app, me.token).receiveMessages(me.id);
		poll(() -> count("chatList") == 1 && count("chat") == 1); // her conversation is wiped, bro's stays
	}

	@Test
	public void sendPopupShowsPerMessageCost() throws Exception {
		TestSupport.phone();
		MainActivity main = TestSupport.loginAs("dev-a", "철수", "남", 25).get();
		// Waits until the client's per-memo cost matches the backend's before the popup reads it.
		poll(() -> ChatConfig.messagePoint == StubServers.backend().messagePoint);
		User me = StubServers.backend().findByDevice("dev-a"), her = user("dev-b", "영희", 23);
		me.point = 100;
		MessageSendDialogs.showSendPopup(main, "영희", "Talk", me.token, me.id + "///철수///남///25", her.id + "///영희///F///23///3km");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String cost = ((TextView) d.findViewById(R.id.point)).getText().toString();
		// The cost line must start with the backend's messagePoint value followed by P.
		assertTrue(cost, cost.startsWith("* 건당 " + StubServers.backend().messagePoint + "P"));
		((TextView) d.findViewById(R.id.message)).setText("토크 보고 연락해요");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		poll(() -> her.memos.size() == 1);
		assertEquals("Talk 토크 보고 연락해요", her.memos.get(0).getString("msgType") + " " + her.memos.get(0).getString("msg"));
	}

	@Test
	public void memoDbOfVersionOneOrTwoUpgradesToThree() {
		// Builds a version-1 memo.db by hand with chat, memos and memor tables in their older
		// shapes.
		File f = app.getDatabasePath("memo.db");
		f.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(f, null);
		old.execSQL("CREATE TABLE chat (idx INTEGER PRIMARY KEY, userid TEXT, msg TEXT)");
		old.execSQL("CREATE TABLE memos (idx INTEGER PRIMARY KEY, msg TEXT)");
		old.execSQL("CREATE TABLE memor (idx INTEGER PRIMARY KEY, msg TEXT)");
		old.setVersion(1);
		old.close();
		// Opening the helper upgrades from version 1: afterwards there is a friend table, memor
		// has a flag column and chat has a confirmYN column.
		SQLiteDatabase db = new MemoDbHelper(app).getWritableDatabase();
		db.execSQL("INSERT INTO friend (type, targetid) VALUES ('friend', '7')");
		db.execSQL("INSERT INTO memor (msg, flag) VALUES ('old', 'receive')");
		db.execSQL("INSERT INTO chat (userid, confirmYN) VALUES ('7', 'Y')");
		// Dropping friend and setting version 2 checks that the upgrade from 2 creates the friend
		// table again.
		db.execSQL("DROP TABLE friend");
		db.setVersion(2);
		db.close();
		db = new MemoDbHelper(app).getWritableDatabase();
		db.execSQL("INSERT INTO friend (type, targetid) VALUES ('block', '8')");
		// The chat row survives the second upgrade.
		assertEquals(1, count("chat"));
		db.close();
	}

	/** starts a tab's screen from MainActivity's own tab spec */
	static <T extends Activity> T open(MainActivity main, String tag, Class<T> cls) {
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		Intent i = shadowOf(shadowOf(tabs).getSpecByTag(tag)).getContentAsIntent();
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** waits while the 3-second polls run */
	static void poll(BooleanSupplier c) {
		waitFor(() -> {
			// Advancing by 500 ms of looper time each round lets tasks posted on the main thread
			// with delays fire before the condition is checked.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return c.getAsBoolean();
		});
	}

	/**
	 * Opens the conversation's menu dialog and clicks one of its items.
	 */
	static void menu(MessageActivity conv, int item) {
		conv.findViewById(R.id.menu).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(item).performClick();
	}

	/**
	 * Reads the friend or block label from the list row at position 1.
	 */
	static String badge(ListView lv) {
		return ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.friend_tv)).getText().toString();
	}

	/**
	 * Uses a new helper and closes the database afterwards, so it also works after a test has
	 * closed its own handle.
	 */
	int count(String table) {
		SQLiteDatabase db = new MemoDbHelper(app).getReadableDatabase();
		android.database.Cursor c = db.rawQuery("SELECT count(*) FROM " + table, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		db.close();
		return n;
	}

	/**
	 * Drives ChatMessenger the way a send screen would: sender, target, type and text, then send.
	 */
	void send(String myInfo, String token, String targetInfo, String type, String text) {
		ChatMessenger cm = new ChatMessenger(app, token);
		cm.setMyInfo(myInfo);
		cm.setTargetInfo(targetInfo);
		cm.setMessageContent(type, text);
		cm.sendMessage();
	}

	/**
	 * Every user made here starts with 100 points; only ages 23 and 19 get the female value.
	 */
	public static User user(String device, String nickname, int age) {
		User u = StubServers.backend().newUser(device);
		u.nickname = nickname;
		u.sex = age == 23 || age == 19 ? "여" : "남";
		u.age = age;
		u.point = 100;
		return u;
	}

	/** what another user's phone sends to the memo server */
	static void post(User from, JSONObject json) throws Exception {
		MultipartUploader u = new MultipartUploader(RuntimeEnvironment.getApplication());
		u.setUrl(ChatConfig.memoUrl);
		u.setMultipart(true);
		// action "chat" and the sender's id are added to the given JSON before it is encrypted
		// with the sender's token; t carries the id in plain text.
		u.addParam("v", Crypto.encode(new Crypto(from.token).encrypt(json.put("action", "chat").put("userid", from.id).toString())));
		u.addParam("t", from.id);
		u.execute();
	}

	/**
	 * Sends a text memo as from; with YEAR y, birthYear is y - age + 1, so age 23 gives y - 22;
	 * the target's sex is always sent as "M" and the text is URL-encoded.
	 */
	public static void memo(User from, User to, String text) throws Exception {
		int year = Calendar.getInstance().get(Calendar.YEAR);
		post(from, new JSONObject().put("actionType", "send").put("nickname", from.nickname)
				.put("sex", from.sex.equals("남") ? "M" : "F").put("birthYear", year - from.age + 1)
				.put("targetid", to.id).put("targetNickname", to.nickname).put("targetSex", "M")
				.put("targetBirthYear", year - to.age + 1).put("distance", "1km").put("msgType", "text")
				.put("msg", URLEncoder.encode(text, "UTF-8")));
	}
}
