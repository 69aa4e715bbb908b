/*
 * Lists the members of a chat room through ChatSocket messages: onResume() makes messageHandler
 * the socket's handler and sends "ul:::" with the room, each "UL:::" reply adds one member,
 * tapping a row sends "c:::" with that member's id, and a "START:::" reply opens ChatActivity
 * through startChat(). members holds the raw id///nickname///sex///age///distance strings, and
 * adapter holds the display text at the same index. The click handler reads members by the adapter
 * position, so the two lists must always be changed together.
 */
package kr.co.brabevex.chat.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import kr.co.brabevex.chat.R;
import kr.co.brabevex.chat.chatstore.ChatSocket;
import kr.co.brabevex.chat.common.billing.DeviceUtils;
import kr.co.brabevex.chat.common.session.UserPrefs;

/**
 * The members of the room the chat server let us into ("room" extra): each "UL" reply adds one
 * (id///nickname///sex///age///distance), tapping one sends c:::id, and "START" opens ChatActivity with
 * the partner the server paired us with.
 */
public class ChatListActivity extends Activity {
	Context context = this;
	UserPrefs settings;
	/**
	 * local is the region name from R.array.local at the saved chat position, then a space and the
	 * room; it is the screen title and goes to ChatActivity.
	 */
	String room, local;
	/**
	 * Raw member strings, index for index with the adapter's rows.
	 */
	ArrayList<String> members = new ArrayList<String>();
	ArrayAdapter<String> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DeviceUtils.setSecureFlag(this);
		setContentView(R.layout.activity_chat_list);
		settings = UserPrefs.getInstance(context);

		room = getIntent().getStringExtra("room");
		// A saved position outside the R.array.local range throws here.
		local = getResources().getStringArray(R.array.local)[settings.getChatLocalPosition()] + " " + room;
		((TextView) findViewById(R.id.chat_list_title)).setText(local);

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.chat_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The first field of the raw string is the member id.
				ChatSocket.send("c:::" + members.get(position).split("///")[0]);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Replies reach this screen while it is resumed; the list is asked for afresh each time.
		ChatSocket.setHandler(messageHandler);
		// Both lists are emptied together so their indexes stay aligned when the "UL" replies come
		// in again.
		members.clear();
		adapter.clear();
		ChatSocket.send("ul:::" + room);
	}

	void startChat(String targetInfo) {
		// targetInfo has the same id///nickname///sex///age form; with fewer than four fields the
		// target[3] access throws.
		String[] target = targetInfo.split("///");
		Intent intent = new Intent(context, ChatActivity.class);
		// Our own info goes out in the same ///-separated form, built from UserPrefs.
		intent.putExtra("userInfo", settings.getUserId() + "///" + settings.getNickname() + "///" + settings.getSex() + "///" + settings.getAge());
		intent.putExtra("targetInfo", targetInfo);
		// "7///민지///여///24///1.2" gives "민지(여24)".
		intent.putExtra("partyName", target[1] + "(" + target[2] + target[3] + ")");
		intent.putExtra("name", settings.getNickname() + "(" + settings.getSex() + settings.getAge() + ")");
		intent.putExtra("local", local);
		startActivity(intent);
	}

	@SuppressLint("HandlerLeak")
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A message whose what is not 0 is shown as a toast and not parsed.
			if (msg.what != 0) {
				Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				return;
			}
			// A "UL" or "START" text without ":::" has no message[1], so it throws.
			String[] message = msg.obj.toString().split(":::");
			if (message[0].equals("UL")) {
				String[] member = message[1].split("///");
				members.add(message[1]);
				// The row shows, for example, "민지 (여24세) 1.2km".
				adapter.add(member[1] + " (" + member[2] + member[3] + "세) " + member[4] + "km");
			} else if (message[0].equals("START")) {
				startChat(message[1]);
			}
		}
	};
}
