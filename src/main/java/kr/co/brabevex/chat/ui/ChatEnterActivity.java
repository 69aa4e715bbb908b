/*
 * Lets the user pick a chat region and a room, then asks the chat server to join that room.
 * Choosing a region maps the spinner position to a server region code and sends an "rl:::" request
 * through SendThread. Server replies reach messageHandler through ChatSocket once onResume
 * registers it: RL lines fill the room spinner, an SD line is answered with a derived key, and
 * WELCOME opens the chat list. The enter button checks the choices and sends an "n:::" join
 * message built from profile fields that onResume loads from UserPrefs, so onResume must run
 * before a click.
 */
package kr.co.brabevex.chat.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import kr.co.brabevex.chat.R;
import kr.co.brabevex.chat.ChatConfig;
import kr.co.brabevex.chat.chatstore.ChatSocket;
import kr.co.brabevex.chat.common.BaseActivity;
import kr.co.brabevex.chat.common.billing.DeviceUtils;
import kr.co.brabevex.chat.common.billing.StringCipher;
import kr.co.brabevex.chat.common.session.UserPrefs;

public class ChatEnterActivity extends BaseActivity {

	Context context = this;
	Spinner localSpinner;
	ArrayAdapter<CharSequence> localAdapter;
	ArrayAdapter<CharSequence> roomAdapter;
	Button enterButton;

	UserPrefs settings;
	int localCode;
	int selectedLocal;
	int roomIndex;
	int appVersion;

	String seedKey = "simtalk.p01.Enter";
	String userId = "none";
	String nickname;
	String gender;
	String intro;
	int age;


	/**
	 * Reads versionCode from the installed package, or keeps 204 if the lookup throws; the value
	 * is sent as a field of the join message.
	 */
	public int getVersionCode(Context context){
		int versionCode = 204;
		try {
			PackageInfo packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = packInfo.versionCode;
		} catch (Exception e) {}
		return versionCode;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DeviceUtils.setSecureFlag(this);
		setContentView(R.layout.activity_chat_enter);
		settings = UserPrefs.getInstance(context);

		appVersion = getVersionCode(context);


		localSpinner = (Spinner)this.findViewById(R.id.localspinner);
		localAdapter = ArrayAdapter.createFromResource(this, R.array.local, android.R.layout.simple_spinner_item);
		localAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		localSpinner.setAdapter(localAdapter);
		localSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions map to non-sequential server codes, e.g. position 3 gives 7 and
				// position 4 gives 2; position 0 gives -1 (no region), and any position above 16
				// keeps the previous code.
				switch(position) {
					case 0: localCode=-1; break;
					case 1: localCode=0; break;
					case 2: localCode=1; break;
					case 3: localCode=7; break;
					case 4: localCode=2; break;
					case 5: localCode=8; break;
					case 6: localCode=3; break;
					case 7: localCode=4; break;
					case 8: localCode=9; break;
					case 9: localCode=5; break;
					case 10: localCode=10; break;
					case 11: localCode=11; break;
					case 12: localCode=12; break;
					case 13: localCode=6; break;
					case 14: localCode=15; break;
					case 15: localCode=16; break;
					case 16: localCode=14; break;
				}
				// Saved so onResume can restore the same region.
				settings.setChatLocalPosition(position);
				// A real region resets the rooms to the single placeholder before requesting
				// counts; RL replies append after it, so the placeholder stays at index 0.
				if(localCode>=0) {
					roomAdapter.clear();
					roomAdapter.add("선택");
					(new SendThread("rl:::"+localCode)).start();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		Spinner roomSpinner = (Spinner)this.findViewById(R.id.roomspinner);
		roomAdapter = new RoomSpinnerAdapter(this, android.R.layout.simple_spinner_item);
		roomAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		roomAdapter.add("선택");
		roomSpinner.setAdapter(roomAdapter);

		roomSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The placeholder at position 0 yields -1, which the enter check rejects; position
				// 2 means server room 1.
				roomIndex=(position-1);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		enterButton = (Button)this.findViewById(R.id.enterbutton);
		enterButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String msg="";
				if(localCode<0) msg="지역을 선택하세요.";
				else if(roomIndex<0) msg="채팅방을 선택하세요.";
				else if(localCode==15&&gender.equals("여")) msg = "남자만 입장가능한 방입니다.";
				else if(localCode==16&&gender.equals("남")) msg = "여자만 입장가능한 방입니다.";
				else {
					// Only status "ok" sends the join; "nok" and "noe" show a toast, and any other
					// status returns with no feedback.
					if(ChatSocket.status.equals("ok")) {
						(new SendThread("n:::"+intro+"///"+gender+"///"+age+"///"+ChatConfig.latitude+"///"+ChatConfig.longitude+"///"
								+localCode+"///"+roomIndex+"///"+appVersion+"///"+userId+"///"+nickname+"///"+ChatSocket.deviceId+"///"+MainActivity.regId)).start();
						// Stays unclickable until a handler toast or onResume makes it clickable
						// again.
						enterButton.setClickable(false);
						MainActivity.adManager.setEnabled(true);
						return;
					}
					else if(ChatSocket.status.equals("nok")) msg="로그인 되지 않았습니다.";
					else if(ChatSocket.status.equals("noe")) msg="일시적으로 이용이 제한되었습니다."+"("+ChatSocket.restrictedUntil+"까지)";
					else return;
				}
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Created with the activity, so handleMessage runs on the main thread; what 0 carries a server
	 * line split on ":::", and what 9 carries plain text to show.
	 */
	@SuppressLint("HandlerLeak")
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String message = "";
			switch(msg.what) {
			case 0:
				String[] messages = msg.obj.toString().split(":::");
				if(messages[0].equals("SD")) { // 서버로부터 받는 첫번째 인증 메시지
					int x=0;
					// Each of the first ten digits is added mod 10 to pick the next character of
					// the remainder; digits 3,1,4 pick indexes 3, 4 and 8.
					String enkey = messages[1].substring(10);
					String ekey = "";
					for(int i=0; i<=9; i++) {
						int c = Integer.parseInt(String.valueOf(messages[1].charAt(i)));
						x=(x+c)%10;
						ekey+=enkey.charAt(x);
					}
					// Returns without a toast, leaving the button unclickable.
					ChatSocket.send(StringCipher.transform(seedKey+ekey+userId));
					return;
				}
				else if(messages[0].equals("WELCOME")) { // 서버로 부터 받는 접속 승인 메시지(내용은 방번호)
					// The button stays unclickable until onResume runs again on return.
					Intent chatEnter = new Intent(context, ChatListActivity.class);
					chatEnter.putExtra("room", messages[1]);
					startActivity(chatEnter);
					return;
				}
				else if(messages[0].equals("MSG")) message = messages[1]; // 서버로 부터 받는 메세지
				else if(messages[0].equals("MAX")) message = messages[1]+"방 정원이 다 찼습니다."; // 서버로 부터 받는 방 인원(정원)
				else if(messages[0].equals("RL")) { // 서버로 부터 받는 현재 각 방별 인원
					// Each entry ends in "N명" so RoomSpinnerAdapter can read the count back.
					roomAdapter.add(messages[1] + " : " + messages[2] + "명");
					roomAdapter.notifyDataSetChanged();
					return;
				}
				else return;
				// MSG and MAX reach the toast below, which also makes the button clickable again.
				break;
			case 9:
				message = msg.obj.toString();
				break;
			default:
				return;
			}
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			enterButton.setClickable(true);
		}
	};

	public class SendThread extends Thread {
		String message;
		SendThread(String message) {
			this.message = message;
		}
		@Override
		public void run() {
			// Polls every 300 ms until serverHost is non-empty, then sends off the UI thread
			// through a new ChatSocket.
			while(ChatSocket.serverHost.equals("")) {
				try {
					sleep(300);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			ChatSocket cs = new ChatSocket();
			cs.send(message);
		}
	}

	/** 방 이름옆에 (X명) 을 색상으로 표시하기 위한 스피너용 아답터 **/
	private class RoomSpinnerAdapter extends ArrayAdapter<CharSequence> {
		LayoutInflater inflater;
		public RoomSpinnerAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			if(convertView==null)
				convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
			// Reads the two characters before the trailing "명": "A : 12명" gives "12", "A : 5명"
			// gives "5"; the two-character placeholder makes substring throw, so it stays "0" and
			// is drawn black, while a count above zero is orange.
			String numberOf = "0";
			try {
				String roomInfo = roomAdapter.getItem(position).toString();
				numberOf = roomInfo.substring(roomInfo.length()-3, roomInfo.length()-1).trim();
			} catch (Exception e) {
				// 예외 방지를 위해 기본값(0)으로 처리
			}
			TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
			tv.setText(roomAdapter.getItem(position).toString());
			tv.setTextColor(Color.parseColor((Integer.parseInt(numberOf)>0)?"#ff6600":"#000000"));
			return convertView;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		settings.setChatTarget(0);
		// Re-registers this handler so replies come here again after returning from another
		// screen.
		ChatSocket.setHandler(messageHandler);
		enterButton.setClickable(true);
		// Profile values are reloaded on each resume, so the join message uses the current
		// settings.
		userId = settings.getUserId();
		nickname = settings.getNickname();
		gender = settings.getSex();
		age = settings.getAge();
		intro = settings.getIntro();
		selectedLocal = settings.getChatLocalPosition();
		// When the spinner reports this selection, the region listener sets localCode and, for a
		// real region, requests the room list.
		localSpinner.setSelection(selectedLocal);
	}

}
