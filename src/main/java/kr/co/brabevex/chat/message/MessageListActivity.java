/*
 * Lists chat conversations kept in a local SQLite chatList table, optionally only those whose
 * target is marked as a friend, and opens a MessageActivity for a tapped conversation. While the
 * activity is resumed, refreshHandler repeats every 3 seconds: it has ChatMessenger receive
 * messages for the user, then refreshList rereads the table and merges the rows into the adapter's
 * items by target id. Delete-all and mark-all-read go through confirmation dialogs and then
 * refresh at once. initViews opens the database last and sets ready, and onDestroy closes it.
 */
package kr.co.brabevex.chat.message;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import kr.co.brabevex.chat.R;
import kr.co.brabevex.chat.chatstore.ChatMessenger;
import kr.co.brabevex.chat.chatstore.MemoDbHelper;
import kr.co.brabevex.chat.common.BaseActivity;
import kr.co.brabevex.chat.common.billing.DeviceUtils;
import kr.co.brabevex.chat.common.session.UserPrefs;
import kr.co.brabevex.chat.message.adapter.MessageListAdapter;
import kr.co.brabevex.chat.message.model.MessageListItem;

public class MessageListActivity extends BaseActivity {
	/**
	 * The activity is its own Context for dialogs, the adapter, ChatMessenger and the database
	 * helper.
	 */
	private Context context = this;
	private UserPrefs session = UserPrefs.getInstance(context);

    /**
     * Set when the launching intent has a "GCM" extra, whatever its value; it shows the title bar
     * with the close icon and makes back finish directly.
     */
    private boolean fromGcm = false;
    /**
     * Becomes true only after initViews has opened the database; until then refreshHandler does
     * nothing but reschedule itself.
     */
    private boolean ready = false;
    /**
     * Toggled by friendToggleButton; it chooses which query refreshList runs and which empty-list
     * text it shows.
     */
    private boolean friendsOnly = false;
	
	private ListView messageList;
    private MessageListAdapter adapter;
    private TextView headerText;

    private Button friendToggleButton;
    private Button deleteAllButton;
    private Button confirmAllButton;
	
	private MemoDbHelper dbHelper;
	private SQLiteDatabase database;

    private LinearLayout titleLayout;
    private ImageView closeImage;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        DeviceUtils.setSecureFlag(this);
		setContentView(R.layout.activity_message_list);

        initViews();
    }

	private void initViews() {
        if (getIntent().hasExtra("GCM"))
            fromGcm = true;

        titleLayout = (LinearLayout) findViewById(R.id.title_ll);
        closeImage = (ImageView) findViewById(R.id.close_iv);
        deleteAllButton = (Button) findViewById(R.id.delete_all_btn);
        confirmAllButton = (Button) findViewById(R.id.confirm_all_btn);
        friendToggleButton = (Button) findViewById(R.id.friend_toggle_btn);
        messageList = (ListView) findViewById(R.id.message_list_lv);

        if (fromGcm) {
            titleLayout.setVisibility(View.VISIBLE);
        }

        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageListActivity.this.finish();
            }
        });

        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = "모두삭제";
                String content = "모든 쪽지를 삭제하시겠습니까?\n쪽지를 삭제하면 상대방에게도 삭제됩니다.";

                View dialogView = View.inflate(context, R.layout.popup_alert, null);
                TextView tvTitle = (TextView) dialogView.findViewById(R.id.popup_title);
                TextView tvContent = (TextView) dialogView.findViewById(R.id.popup_content);
                tvTitle.setText(title);
                tvContent.setText(content);

                // Confirming calls deleteNonFriendChats for the user's id with the session token,
                // then refreshes at once instead of waiting up to 3 seconds for the handler.
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setView(dialogView)
                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                new ChatMessenger(context, session.getToken()).deleteNonFriendChats(session.getUserId());
                                refreshList();
                            }
                        })
                        .setNegativeButton("취소", null);

                AlertDialog alert = builder.create();
                // show() has to come before the padding line below, because the inflated view has
                // no parent until the shown dialog installs it.
                alert.show();

                ((View) dialogView.getParent()).setPadding(0, 0, 0, 0);
            }
        });

        confirmAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = "모두읽음";
                String content = "모든 쪽지를 읽음처리 하시겠습니까?";

                View dialogView = View.inflate(context, R.layout.popup_alert, null);
                TextView tvTitle = (TextView) dialogView.findViewById(R.id.popup_title);
                TextView tvContent = (TextView) dialogView.findViewById(R.id.popup_content);
                tvTitle.setText(title);
                tvContent.setText(content);

                // Same dialog pattern as delete-all; confirming calls markAllRead and refreshes
                // right away.
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setView(dialogView)
                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                new ChatMessenger(context, session.getToken()).markAllRead();
                                refreshList();
                            }
                        })
                        .setNegativeButton("취소", null);

                AlertDialog alert = builder.create();
                alert.show();

                ((View) dialogView.getParent()).setPadding(0, 0, 0, 0);
            }
        });

        friendToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press flips the filter, colors the label orange when it is on and gray when
                // it is off, and reloads the list with the matching query.
                friendsOnly = !friendsOnly;
                String color = "#6E6E6E";

                if (friendsOnly)
                    color = "#FF6600";

                friendToggleButton.setTextColor(Color.parseColor(color));
                refreshList();
            }
        });

        // The header row holds the empty-list text; it stays in the list, and refreshList shows or
        // hides it.
        View listHeader = View.inflate(this, R.layout.list_header, null);
        headerText = (TextView) listHeader.findViewById(R.id.header_tv);
        messageList.addHeaderView(listHeader);

		// Starts with an empty item list, which refreshList fills by adding to getItems() in
		// place.
		adapter = new MessageListAdapter(context, null);
		messageList.setAdapter(adapter);

		messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // getItemAtPosition counts the header view, so position 0 is the header and
                    // the chats start at 1.
                    MessageListItem selectedChat = (MessageListItem) messageList.getItemAtPosition(position);

                    // Joins target id, nickname, gender, age and distance with "///", e.g. "u1",
                    // "kim", "M", age 30 and "2km" give "u1///kim///M///30///2km".
                    String targetInfo = selectedChat.targetId + "///"
                            + selectedChat.nickname + "///"
                            + selectedChat.gender + "///"
                            + DeviceUtils.ageFromBirthYear(selectedChat.birthYear) + "///"
                            + selectedChat.distance;

                    Intent intent = new Intent(context, MessageActivity.class);
                    intent.putExtra("targetInfo", targetInfo);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
		});
		
		// The database stays open for the activity's whole life and is closed through the helper
		// in onDestroy.
		dbHelper = new MemoDbHelper(context);
		database = dbHelper.getWritableDatabase();

        ready = true;
	}
	
	@SuppressWarnings("all")
	private void refreshList() {
		Cursor c;

        // Both queries order by unread count, then by newest regDate; the friends-only query keeps
        // only rows whose targetid appears in friend with type 'friend'.
        if (friendsOnly)
            c = database.rawQuery("select *" +
                    " from chatList" +
                    " where targetid in (select targetid from friend where type='friend')" +
                    " order by unConfirmCnt desc, regDate desc", null);
        else
            c = database.query("chatList", null, null, null, null, null, "unConfirmCnt desc, regDate desc");
				
		// The count is read first and the cursor is stepped once per row, so an empty result skips
		// the loop and only the header text is updated.
		int recordCount = c.getCount();
		c.moveToFirst();

		ArrayList<String> idList = new ArrayList<String>();
		
		for (int i = 0; i<recordCount; i++) {
			String targetId = c.getString(c.getColumnIndex("targetid"));
			String targetNickname = c.getString(c.getColumnIndex("targetNickname"));
            String targetGender = c.getString(c.getColumnIndex("targetSex"));
            int targetBirthYear = c.getInt(c.getColumnIndex("targetBirthYear"));
			String distance = c.getString(c.getColumnIndex("distance"));
			int unConfirmCnt = c.getInt(c.getColumnIndex("unConfirmCnt"));
			String msg = c.getString(c.getColumnIndex("msg"));
			String regDate = c.getString(c.getColumnIndex("regDate"));

            idList.add(targetId);
            // Rows are matched to existing items by target id and updated in place, so fields the
            // adapter stored on an item, such as photo check results, survive each 3-second
            // refresh; only ids not yet in the list get a new item.
            int index = adapter.getItems().indexOfId(targetId);
            MessageListItem item;

            if (index != -1) {
                item = adapter.getItems().get(index);
            } else {
                item = new MessageListItem();
            }
            
            item.targetId = targetId;
            item.nickname = targetNickname;
            item.gender = targetGender;
            item.birthYear = targetBirthYear;
            item.distance = distance;
            item.unreadCount = unConfirmCnt;
            item.lastMessage = msg;
            item.sentTime = regDate;

            if (index == -1) {
                adapter.getItems().add(item);
            }

			c.moveToNext();
		}
		
		c.close();

        // idList holds every target id read in this pass and goes to keepOnly before the adapter
        // is notified; the adapter's notifyDataSetChanged also calls sortItems.
        adapter.getItems().keepOnly(idList);
		adapter.notifyDataSetChanged();

        // With no items, the header explains the empty list: friends-only mode shows a no-friends
        // message, and otherwise a no-messages message.
        if (adapter.getCount() == 0) {
            headerText.setVisibility(View.VISIBLE);
            if (friendsOnly)
                headerText.setText("아직 친구가 없습니다.\n\n친구로 등록한 사람의 쪽지는\n쪽지 전체 삭제시에 삭제되지 않습니다.");
            else
                headerText.setText("다른 사람과 주고 받은 쪽지가 없습니다.\n\n채팅, 토크, 주변 메뉴에서 쪽지를 보내면\n쪽지 친구가 생깁니다.");
        } else {
            headerText.setVisibility(View.GONE);
        }
	}


    @Override
    public void onBackPressed() {
        // When opened from an intent with the "GCM" extra, back just finishes; otherwise the
        // default back handling runs.
        if (fromGcm) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
	protected void onResume() {
		super.onResume();
        // Starts the refresh loop at once; setMessageTarget(0) is called on every resume.
        refreshHandler.sendEmptyMessage(0);
        session.setMessageTarget(0);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
        // Removing the what-0 messages stops the loop, because each handleMessage only reposts
        // itself.
        refreshHandler.removeMessages(0);
	}

	@Override
	protected void onDestroy() {
		dbHelper.close();
		super.onDestroy();
	}
	
	/**
	 * Self-rescheduling poller: each message receives new messages, rereads the list and queues
	 * the next run 3000 ms later, so one pending message keeps the loop going from onResume to
	 * onPause.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

            if (ready) {
                new ChatMessenger(context, session.getToken()).receiveMessages(session.getUserId());
                refreshList();
            }
			
			// Rescheduling happens even when not ready, so the loop keeps going until onPause
			// removes it.
			refreshHandler.sendEmptyMessageDelayed(0, 3000);
		}
	};
}
