/*
 * Tests the around tab. Two other users are placed at fixed coordinates in the backend, and
 * AroundActivity is started from the intent in MainActivity's tab spec. It is started first with
 * ChatConfig.latitude set to -1 to get the no-location header, then the latitude is restored and
 * the activity is paused and resumed so that it loads the list. A tap on the nearest row must open
 * MessageActivity with that user's title.
 */
package kr.co.brabevex.chat.around;

import static kr.co.brabevex.chat.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import kr.co.brabevex.chat.ChatConfig;
import kr.co.brabevex.chat.R;
import kr.co.brabevex.chat.TestSupport;
import kr.co.brabevex.chat.message.MessageActivity;
import kr.co.brabevex.chat.stub.StubServers;
import kr.co.brabevex.chat.stub.User;
import kr.co.brabevex.chat.ui.MainActivity;

/** The around tab: the users near the phone, nearest first; a tap opens a conversation. */
@RunWith(RobolectricTestRunner.class)
public class AroundTest {

	@Test
	public void listsNearestFirstAndOpensConversation() {
		TestSupport.phone();
		MainActivity main = TestSupport.loginAs("dev-a", "철수", "남", 25).get();
		// The far user is at 37.40, 127.10 and the near user at 37.57, 126.98; their distances
		// from the phone's location are checked as 0.4km and 21.4km.
		at(other("dev-far", "멀리", "남", 31), 37.40, 127.10);
		at(other("dev-near", "가까이", "여", 22), 37.57, 126.98);
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		Intent tab = shadowOf(shadowOf(tabs).getSpecByTag("around")).getContentAsIntent();

		// The real latitude is kept so it can be restored once the no-location header has been
		// checked.
		double lat = ChatConfig.latitude;
		ChatConfig.latitude = -1;
		ActivityController<AroundActivity> c = Robolectric.buildActivity(AroundActivity.class, tab).setup();
		TextView header = (TextView) c.get().findViewById(R.id.header_tv);
		assertTrue(header.getText().toString().contains("위치정보를 받아오지 못하였습니다"));

		ChatConfig.latitude = lat;
		// The resume after the latitude is restored is what makes the activity load the list and
		// hide the header.
		c.pause().resume();
		ListView lv = (ListView) c.get().findViewById(R.id.around_lv);
		// There are three rows for two users: the users are at positions 1 and 2, sorted nearest
		// first.
		waitFor(() -> lv.getAdapter().getCount() == 3);
		assertEquals(View.GONE, header.getVisibility());
		Map<?, ?> near = (Map<?, ?>) lv.getItemAtPosition(1), far = (Map<?, ?>) lv.getItemAtPosition(2);
		assertEquals("가까이 여22", near.get("nickname") + " " + near.get("profile"));
		assertEquals("멀리 남31", far.get("nickname") + " " + far.get("profile"));
		assertEquals("0.4km 21.4km", near.get("distance") + " " + far.get("distance"));

		// A click at position 1 picks the near user; the conversation title joins the nickname,
		// the sex and age plus "세", and the distance.
		lv.performItemClick(null, 1, 0);
		Intent open = shadowOf(c.get()).getNextStartedActivity();
		MessageActivity conv = Robolectric.buildActivity(MessageActivity.class, open).setup().get();
		assertEquals("가까이 여22세 0.4km", ((TextView) conv.findViewById(R.id.title)).getText().toString());
	}

	/**
	 * Creates a backend user for the device and sets the fields the around list shows; placement
	 * is done separately by at.
	 */
	static User other(String device, String nickname, String sex, int age) {
		User u = StubServers.backend().newUser(device);
		u.nickname = nickname;
		u.sex = sex;
		u.age = age;
		return u;
	}

	static void at(User u, double lat, double lon) {
		u.latitude = lat;
		u.longitude = lon;
	}
}
