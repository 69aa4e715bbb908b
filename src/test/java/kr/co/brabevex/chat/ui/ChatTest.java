/*
 * Runs the chat tab end to end against the stub chat server on local port 8204 and its file server
 * on 8205. Peer is a second member talking to the server over a raw socket: messages are
 * "PREFIX:::body" strings, gathered by a reader thread and matched by await(). Tests go from
 * ChatEnterActivity (region and room spinners) to ChatListActivity to ChatActivity, a path
 * chatWith() wraps. They cover chatting, picture exchange, leaving with a log report, entry
 * refusals, the phone-call number handshake and the gift page. next() waits for and takes an
 * activity's next started intent, and rows() reads the message texts in list order.
 */
package kr.co.brabevex.chat.ui;

import static kr.co.brabevex.chat.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import kr.co.brabevex.chat.R;
import kr.co.brabevex.chat.TestSupport;
import kr.co.brabevex.chat.ChatConfig;
import kr.co.brabevex.chat.common.billing.DeviceUtils;
import kr.co.brabevex.chat.common.billing.StringCipher;
import kr.co.brabevex.chat.common.session.UserPrefs;
import kr.co.brabevex.chat.stub.ChatActions;
import kr.co.brabevex.chat.stub.ChatServer;
import kr.co.brabevex.chat.stub.StubServers;

/** The chat tab: rooms, entry, the member list, one-to-one chat with pictures, leaving; entry refusals. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest {

	@Test
	public void twoMembersMeetChatSwapPicturesAndLeave() throws Exception {
		TestSupport.phone();
		MainActivity main = TestSupport.loginAs("dev-a", "앱유저", "남", 25).get();
		String me = UserPrefs.getInstance(main).getUserId();
		Peer peer = new Peer("9001", "피어", "여", 23); // in region code 0 (position 1), room 1번

		ChatEnterActivity enter = Robolectric.buildActivity(ChatEnterActivity.class, tab(main)).setup().get();
		// Waits until the enter screen has set localCode below zero, the no-region state the test
		// starts from.
		waitFor(() -> enter.localCode < 0);
		select(enter, R.id.localspinner, 1);
		// The room list for the chosen region has six entries; position 1 is room 1번, where the
		// peer waits.
		waitFor(() -> enter.roomAdapter.getCount() == 6);
		select(enter, R.id.roomspinner, 1);
		// The peer is counted in the room.
		assertEquals("1번 : 1명", enter.roomAdapter.getItem(1).toString());
		ChatServer.roomSize = 1; // full: MAX, and the button is usable again
		enter.enterButton.performClick();
		waitFor(() -> "1번방 정원이 다 찼습니다.".equals(ShadowToast.getTextOfLatestToast()));
		// After the full-room refusal the button can be pressed again.
		assertTrue(enter.enterButton.isClickable());
		ChatServer.roomSize = 30;
		enter.enterButton.performClick();
		ChatListActivity list = Robolectric.buildActivity(ChatListActivity.class, next(enter)).setup().get();

		waitFor(() -> list.adapter.getCount() == 1);
		// The list row shows the peer's nickname, sex and age.
		assertTrue(list.adapter.getItem(0).startsWith("피어 (여23세)"));
		// The peer is told of the new member's id and profile, joined with "///".
		peer.await("UL:::" + me + "///앱유저///남///25///");
		shadowOf((ListView) list.findViewById(R.id.chat_list)).performItemClick(0);
		Intent started = next(list);
		peer.await("START:::" + me + "///앱유저///남///25///");
		assertEquals("피어(여23)", started.getStringExtra("partyName"));
		assertEquals("앱유저(남25)", started.getStringExtra("name"));
		// The chat screen takes the names from the extras checked above.
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, started).setup().get();

		((EditText) chat.findViewById(R.id.edit_text_out)).setText("안녕하세요");
		chat.findViewById(R.id.button_send).performClick();
		// The app's text reaches the peer as "TP:::", and the peer's reply goes out as "t:::".
		peer.await("TP:::안녕하세요");
		peer.send("t:::반가워요");
		waitFor(() -> rows(chat).contains("나: 안녕하세요") && rows(chat).contains("상대방: 반가워요"));

		// a gallery picture: loaded at 360, sent through the file server, fetched by the other side
		File picked = new File(chat.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			// 720×720, so the width check below shows the picture was loaded at 360.
			out.write(png(720, 720));
		}
		chat.findViewById(R.id.menu).performClick(); // a camera shot given up first
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.pop_camera).performClick();
		// Request code 2 is the camera, answered cancelled; code 1 below is the gallery.
		chat.onActivityResult(2, Activity.RESULT_CANCELED, null);
		chat.findViewById(R.id.menu).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.pop_gallery).performClick();
		chat.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// "FILE:::" is seven characters; the rest is the name stored on the file server.
		String name = peer.await("FILE:::").substring(7);
		assertEquals(360, ImageIO.read(new ByteArrayInputStream(download(name))).getWidth());
		waitFor(() -> rows(chat).contains("나: 사진을 전송했습니다."));

		// the other side's picture, shown at half size
		try (Socket s = new Socket("127.0.0.1", 8205)) {
			// Upload: "up:::name" as UTF, then the raw bytes; closing the socket ends the file.
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			out.writeUTF("up:::peer.png");
			out.write(png(200, 100));
		}
		// The app is told the name and fetches the picture itself.
		peer.send("file:::peer.png");
		waitFor(() -> rows(chat).contains("상대방: 사진을 전송했습니다."));
		// The row index in rows() doubles as the adapter position of the picture row.
		chat.adapter.getView(rows(chat).indexOf("상대방: 사진을 전송했습니다."), null, (ListView) chat.findViewById(R.id.in))
				.findViewById(R.id.fileview).performClick();
		ChatPhotoActivity photo = Robolectric.buildActivity(ChatPhotoActivity.class, next(chat)).setup().get();
		waitFor(() -> photo.photoView.getDrawable() != null);
		// 200 px wide, shown at half size: 100.
		assertEquals(100, photo.photoBitmap.getWidth());

		// the other side leaves; leaving then reports the chat log
		peer.send("f:::");
		waitFor(() -> rows(chat).contains("상대방: 대화방을 나갔습니다."));
		// Leaving asks for confirmation; confirming sends the log, whose "msg" field is
		// URL-encoded.
		chat.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ChatActions.reports.size() == 1);
		assertTrue(URLDecoder.decode(ChatActions.reports.get(0).getString("msg"), "UTF-8").contains("상대방: 반가워요"));
	}

	@Test
	public void entryRefusalsShowTheirToasts() throws Exception {
		TestSupport.phone();
		// Suspended for one day (86,400,000 ms) before login.
		StubServers.backend().newUser("dev-s").suspendedUntil = new Date(System.currentTimeMillis() + 86400000L);
		MainActivity main = TestSupport.loginAs("dev-s", "정지됨", "남", 30).get();
		ChatEnterActivity enter = Robolectric.buildActivity(ChatEnterActivity.class, tab(main)).setup().get();
		waitFor(() -> enter.localCode < 0);
		enter.enterButton.performClick();
		// Position 0 is still the unchosen region.
		assertEquals("지역을 선택하세요.", ShadowToast.getTextOfLatestToast());
		select(enter, R.id.localspinner, 15); // code 16: women only
		waitFor(() -> enter.roomAdapter.getCount() == 6);
		enter.enterButton.performClick();
		// A region alone is not enough; a room must be picked too.
		assertEquals("채팅방을 선택하세요.", ShadowToast.getTextOfLatestToast());
		select(enter, R.id.roomspinner, 1);
		enter.enterButton.performClick();
		// Region code 16 refuses this male user before the suspension is checked.
		assertEquals("여자만 입장가능한 방입니다.", ShadowToast.getTextOfLatestToast());
		select(enter, R.id.localspinner, 1);
		enter.enterButton.performClick();
		// With region 1 the suspension applies; the message ends with the end date, whose year
		// starts with "20".
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("일시적으로 이용이 제한되었습니다.(20"));
	}

	@Test
	public void phoneCallGetsAOneTimeNumberAndDials() throws Exception {
		TestSupport.phone();
		List<String> numberCalls = new CopyOnWriteArrayList<String>();
		// Records each call's actionType; returning null leaves the answer to ChatActions.
		StubServers.backend().register("050num", c -> {
			numberCalls.add(c.json.getString("actionType"));
			return null; // ChatActions answers
		});
		Peer peer = new Peer("9001", "피어", "여", 23);
		ActivityController<ChatActivity> controller = chatWith(peer, "dev-c");
		ChatActivity chat = controller.get();

		// the app user calls: the partner is asked
		chat.findViewById(R.id.menu).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.pop_call).performClick();
		// The neutral button places the call, which reaches the peer as "CQP:::".
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		peer.await("CQP:::");
		waitFor(() -> rows(chat).contains("알림: 상대방에게 폰팅 전화를 겁니다."));

		// the partner calls: the app takes a one-time number from the backend and hands it over
		peer.send("crq:::");
		// "CRD:::" is six characters; the rest must be "050" plus eight digits.
		assertTrue(peer.await("CRD:::").substring(6).matches("050[0-9]{8}"));
		assertTrue(rows(chat).contains("알림: 상대방이 폰팅 전화를 겁니다."));
		// The number was requested from the backend with "set".
		assertEquals("set", numberCalls.get(0));

		// the partner's number dials; anything else only shows a toast
		peer.send("crd:::05012345678");
		// A partner number dials at once with ACTION_CALL.
		Intent call = next(chat);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:05012345678", call.getDataString());
		peer.send("crd:::없음");
		// A partner reply that is not a number only gives this toast.
		waitFor(() -> "상대방 시스템 문제로 폰팅 불가능합니다.".equals(ShadowToast.getTextOfLatestToast()));

		// leaving the screen gives the number back
		controller.pause();
		// Pausing the screen returns the number with a second call, "unset".
		waitFor(() -> numberCalls.size() == 2);
		assertEquals("unset", numberCalls.get(1));
	}

	@Test
	public void giftPageSendsAGiftAndTheLogIsReportedAndSaved() throws Exception {
		TestSupport.phone();
		Peer peer = new Peer("9001", "피어", "여", 23);
		ChatActivity chat = chatWith(peer, "dev-g").get();

		// the partner's gift shows a gift row, whose button opens the gift page
		peer.send("gift:::");
		waitFor(() -> rows(chat).contains("알림: 상대방이 선물을 전송했습니다."));
		// The gift row's button opens the gift page.
		chat.adapter.getView(rows(chat).indexOf("알림: 상대방이 선물을 전송했습니다."), null, (ListView) chat.findViewById(R.id.in))
				.findViewById(R.id.gift_button).performClick();
		Intent page = next(chat);
		assertEquals("gift", page.getStringExtra("action"));
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class, page).setup().get();
		// The page URL carries the app's version code and the user id.
		assertEquals(ChatConfig.chatUrl + "webview/gift.php?version=" + DeviceUtils.getVersionCode(more) + "&userid="
				+ UserPrefs.getInstance(more).getUserId(), shadowOf(more.webView).getLastLoadedUrl());

		// the page's bridge call sends the gift
		Object bridge = shadowOf(more.webView).getJavascriptInterface("HybridApp");
		// Reflection reaches the bridge object's method; setAccessible covers a class that isn't
		// public.
		Method setMessage = bridge.getClass().getMethod("setMessage", String.class);
		setMessage.setAccessible(true);
		// "giftok" makes the app send "GIFTP:::", add a row and close the page.
		setMessage.invoke(bridge, "giftok");
		peer.await("GIFTP:::");
		waitFor(() -> rows(chat).contains("알림: 상대방에게 선물을 전송했습니다."));
		assertTrue(more.isFinishing());

		// the report button sends the log; the menu saves it to a file
		chat.findViewById(R.id.report).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ChatActions.reports.size() == 1);
		// The report button files the log under category "report6".
		assertEquals("report6", ChatActions.reports.get(0).getString("cate"));
		assertTrue(URLDecoder.decode(ChatActions.reports.get(0).getString("msg"), "UTF-8").contains("상대방에게 선물을 전송했습니다."));
		chat.findViewById(R.id.menu).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.pop_save).performClick();
		assertEquals("대화내용이 sdcard/ZulTalk폴더에 저장 되었습니다.", ShadowToast.getTextOfLatestToast());
		// The log is saved under the external storage folder "BrabeVex", and saved[0] is taken as
		// its only file.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "BrabeVex").listFiles();
		assertTrue(new String(Files.readAllBytes(saved[0].toPath()), "UTF-8").contains("상대방에게 선물을 전송했습니다."));
	}

	/** the app user enters room 1번 where the peer waits and pairs with it: the chat screen */
	static ActivityController<ChatActivity> chatWith(Peer peer, String deviceId) {
		MainActivity main = TestSupport.loginAs(deviceId, "앱유저", "남", 25).get();
		ChatEnterActivity enter = Robolectric.buildActivity(ChatEnterActivity.class, tab(main)).setup().get();
		waitFor(() -> enter.localCode < 0);
		select(enter, R.id.localspinner, 1);
		waitFor(() -> enter.roomAdapter.getCount() == 6);
		select(enter, R.id.roomspinner, 1);
		enter.enterButton.performClick();
		ChatListActivity list = Robolectric.buildActivity(ChatListActivity.class, next(enter)).setup().get();
		waitFor(() -> list.adapter.getCount() == 1);
		shadowOf((ListView) list.findViewById(R.id.chat_list)).performItemClick(0);
		Intent started = next(list);
		peer.await("START:::");
		// The controller is returned so a caller can drive lifecycle steps such as pause.
		return Robolectric.buildActivity(ChatActivity.class, started).setup();
	}

	static Intent tab(MainActivity main) {
		// The chat tab's own content intent, so the enter screen starts as the tab would start it.
		return shadowOf(shadowOf((TabHost) main.findViewById(android.R.id.tabhost)).getSpecByTag("chat")).getContentAsIntent();
	}

	/** the user's choice in a spinner, as its listener hears it */
	static void select(Activity a, int id, int position) {
		Spinner spinner = (Spinner) a.findViewById(id);
		// Calls the listener directly, with position also as the id and no view, just as the
		// user's choice reaches it.
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
	}

	static Intent next(Activity a) {
		// Peeks so the wait leaves the intent in the queue, then takes it.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	static List<String> rows(ChatActivity chat) {
		List<String> texts = new ArrayList<String>();
		for (ChatActivity.ChatMessage m : chat.messages)
			texts.add(m.text);
		return texts;
	}

	/**
	 * A blank RGB image of the given size, encoded as PNG.
	 */
	static byte[] png(int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	static byte[] download(String name) throws Exception {
		try (Socket s = new Socket("127.0.0.1", 8205)) {
			new DataOutputStream(s.getOutputStream()).writeUTF("down:::" + name);
			DataInputStream in = new DataInputStream(s.getInputStream());
			// Download: the server answers with the size as a UTF string, then the bytes until it
			// closes.
			int size = Integer.parseInt(in.readUTF());
			byte[] data = in.readAllBytes();
			// Reading to the end must give exactly the announced size.
			assertEquals(size, data.length);
			return data;
		}
	}

	/** the second member: a plain client of the chat server (ChatSocket holds one connection per process) */
	static class Peer {
		final DataOutputStream out;
		/**
		 * Read by the test thread while the reader thread appends, hence a copy-on-write list.
		 */
		final List<String> got = new CopyOnWriteArrayList<String>();

		Peer(String id, String nickname, String sex, int age) throws Exception {
			Socket s = new Socket("127.0.0.1", 8204);
			out = new DataOutputStream(s.getOutputStream());
			DataInputStream in = new DataInputStream(s.getInputStream());
			// Adds every UTF message until the stream fails or closes, which ends the thread
			// quietly.
			Thread reader = new Thread(() -> {
				try {
					while (true)
						got.add(in.readUTF());
				} catch (Exception e) {
				}
			});
			// A daemon thread does not keep the test JVM alive.
			reader.setDaemon(true);
			reader.start();
			// Key: each of the first ten digits is added to a running sum mod 10, and the
			// character at 10 plus that sum is appended; digits 3 then 4 give sums 3 and 7, taking
			// characters 13 and 17.
			String sd = await("SD:::").substring(5), ekey = "";
			for (int i = 0, x = 0; i < 10; i++) {
				x = (x + sd.charAt(i) - '0') % 10;
				ekey += sd.charAt(10 + x);
			}
			// The enter message, with the key and id, is passed through StringCipher before
			// sending.
			send(StringCipher.transform("simtalk.p01.Enter" + ekey + id));
			// The profile, with sex, age, coordinates, id, nickname and device among the
			// "///"-separated fields.
			send("n:::소개///" + sex + "///" + age + "///37.57///126.98///0///0///204///" + id + "///" + nickname + "///peer-device///");
			// Construction ends only once the server places the peer in room 1번.
			await("WELCOME:::1번");
		}

		void send(String message) throws Exception {
			out.writeUTF(message);
		}

		String await(String prefix) {
			// Messages are never removed, so a prefix already seen matches its first occurrence
			// again.
			waitFor(() -> find(prefix) != null);
			return find(prefix);
		}

		String find(String prefix) {
			for (String m : got)
				if (m.startsWith(prefix))
					return m;
			return null;
		}
	}
}
