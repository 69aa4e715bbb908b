/*
 * Shows one conversation between the signed-in user and one other user, parsed from the
 * "targetInfo" intent extra, and keeps it current by polling. While the activity is resumed,
 * messageHandler runs every 3 seconds: it asks ChatMessenger to receive messages, reads this
 * pair's rows from the local chat table, and rebuilds the shared messages list with date separator
 * rows and pending markers. ChatAdapter then renders that list in five view types. Sending text,
 * sending photos, reporting and deleting each go through a fresh ChatMessenger, and text sends and
 * deletes pull the next poll forward to 500 ms. Gallery and camera picks are decoded at 360x360,
 * rotated by their stored orientation, written as PNG into the cache directory, and sent as photo
 * messages.
 */
package kr.co.brabevex.chat.message;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import kr.co.brabevex.chat.ChatConfig;
import kr.co.brabevex.chat.R;
import kr.co.brabevex.chat.chatstore.ChatMessenger;
import kr.co.brabevex.chat.chatstore.ChatSocket;
import kr.co.brabevex.chat.chatstore.FriendManager;
import kr.co.brabevex.chat.chatstore.MemoDbHelper;
import kr.co.brabevex.chat.common.PhotoActivity;
import kr.co.brabevex.chat.common.manager.ImageCache;
import kr.co.brabevex.chat.common.billing.DeviceUtils;
import kr.co.brabevex.chat.common.billing.FileUtil;
import kr.co.brabevex.chat.common.billing.ImageUtils;
import kr.co.brabevex.chat.common.billing.TimeFormatter;
import kr.co.brabevex.chat.common.session.Callback;
import kr.co.brabevex.chat.common.session.UserPrefs;
import kr.co.brabevex.chat.profile.photo.PhotoInfo;
import kr.co.brabevex.chat.profile.task.PhotoCheckTask;

public class MessageActivity extends Activity {
	/**
	 * The adapter holds this same list instance, so the handler updates the screen by clearing and
	 * refilling it and then calling notifyDataSetChanged.
	 */
	ArrayList<ChatMessage> messages;
	ListView chatList;
	EditText messageInput;
	Button sendButton;
	ImageButton menuButton;
	Button reportButton;
	Button deleteButton;

	ChatAdapter adapter;

	/*
	 * database
	 */
	private MemoDbHelper chatDbHelper;
	/**
	 * Opened writable in onCreate before the first poll can run in onResume; the helper that owns
	 * it is closed in onDestroy.
	 */
	private SQLiteDatabase database;

	private Context context = this;
	/**
	 * Resolved at field initialisation with the activity itself as context, so it is available
	 * before onCreate runs.
	 */
	private UserPrefs session = UserPrefs.getInstance(context);
	String sessionToken = "";
	String userId = "";
	String userName = "";
	String userGender = "";
	int userAge = 0;

	/**
	 * Built in onCreate as userId///nickname///sex///age and handed to setMyInfo on every
	 * ChatMessenger this screen creates.
	 */
	String chatKey = ""; // 내 정보 Key

	int targetUserId = 0;
	String targetName = "";
	String targetGender = "";
	String targetAge = "";
	String targetRegion = "";
	/**
	 * Raw "///"-separated extra; onCreate parses fields 0 to 4 from it, and the whole string is
	 * passed unchanged to setTargetInfo.
	 */
	String targetInfo = "";

	/**
	 * idx of the last row read during the latest rebuild; it stays 0 until a rebuild reads at
	 * least one row, and that 0 selects the true flag passed to markAsRead.
	 */
	int lastMessageIdx = 0;

	/**
	 * Day key (first 10 chars of regDate) of the last separator row added, compared against each
	 * row to decide whether a new separator is needed.
	 */
	String lastDate = "";
	/**
	 * Number of separator rows in messages, so messages.size() minus this equals the number of
	 * database rows last shown.
	 */
	int dateRowCount = 0;
	/**
	 * Own rows whose regDate starts with "0" are counted here as pending; any nonzero value forces
	 * a full rebuild on the next poll so their state is refreshed.
	 */
	int unsentCount = 0;

	/**
	 * Both request codes lead to sendPickedImage; only the source of the image path differs.
	 */
	private final int galleryRequestCode = 1;
	private final int cameraRequestCode = 2;
	AlertDialog popupDialog;
	/**
	 * Set when the camera is launched and cleared when the gallery is launched; a non-null value
	 * takes priority over the result intent, and every terminal load callback deletes the file and
	 * nulls this field.
	 */
	private File captureFile;

	private ImageLoader imageLoader;
	/**
	 * Exact scaling with memory and disk caching off, so each picked file is decoded fresh rather
	 * than served from an earlier load.
	 */
	private DisplayImageOptions displayOptions;

	/**
	 * Friend status wins over blocked status, and neither gives an empty label; called from
	 * onCreate and after every friend or block action in the menu so the header matches
	 * FriendManager.
	 */
	private void updateFriendStatus() {
		String friend = "";
		if (FriendManager.isFriend(Integer.toString(targetUserId))) {
			friend = "♥친구";
		} else {
			if (FriendManager.isBlocked(Integer.toString(targetUserId))) {
				friend = "※차단";
			} else {
				friend = "";
			}
		}
		TextView t = (TextView) findViewById(R.id.friend);
		t.setText(friend);
	}

	/**
	 * The camera writes its shot into captureFile through EXTRA_OUTPUT, so that path is used
	 * first; otherwise the gallery result URI is turned into a file path by FileUtil, and a null
	 * path ends with an error toast.
	 */
	private void sendPickedImage(final Intent data) {
		String imagePath = null;
		if (captureFile != null) {
			imagePath = captureFile.getAbsolutePath();
		} else if (data.getData() != null) {
			imagePath = FileUtil.getPath(context, data.getData());
		}

		if (imagePath != null) {
			// Target size of 360x360, combined with the EXACTLY scale type in displayOptions,
			// which limits the bitmap that gets written and sent.
			final ImageSize imageSize = new ImageSize(360, 360);
			imageLoader.loadImage("file://" + imagePath, imageSize, displayOptions, new SimpleImageLoadingListener() {
				ProgressDialog progressDialog;

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					super.onLoadingStarted(imageUri, view);
					progressDialog = new ProgressDialog(context);
					progressDialog.setMessage("Loading..");
					progressDialog.setCancelable(false);
					progressDialog.show();
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
					super.onLoadingComplete(imageUri, view, loadedImage);
					// The cache file name is derived from the source URI, so picking the same file
					// again reuses the same name; any existing file is deleted and recreated
					// before it is written.
					HashCodeFileNameGenerator namer = new HashCodeFileNameGenerator();
					final String fileName = namer.generate(imageUri);
					try {
						File dst = new File(context.getCacheDir(), fileName);
						if (dst.exists())
							dst.delete();
						dst.createNewFile();
						final int orientation = ImageUtils.getOrientation(new File(Uri.parse(imageUri).getPath()));

						FileOutputStream out = new FileOutputStream(dst);
						ImageUtils.applyOrientation(loadedImage, orientation)
								.compress(Bitmap.CompressFormat.PNG, 80, out);
						out.close();

						// Sends the cache copy, not the source file; photo sends do not pull the
						// poll forward.
						sendPhotoMessage(dst.getAbsolutePath());
					} catch (Exception e) {
						// Any failure while writing or sending only shows a toast; the capture
						// cleanup and dialog dismissal below still run.
						Toast.makeText(context, "이미지를 불러오는 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
					}
					// The capture file is deleted here and in the failed and cancelled callbacks,
					// so a later gallery pick cannot fall back to a stale shot.
					if (captureFile != null) {
						captureFile.delete();
						captureFile = null;
					}
					progressDialog.dismiss();
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason error) {
					super.onLoadingFailed(imageUri, view, error);
					if (captureFile != null) {
						captureFile.delete();
						captureFile = null;
					}
					progressDialog.dismiss();
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					super.onLoadingCancelled(imageUri, view);
					if (captureFile != null) {
						captureFile.delete();
						captureFile = null;
					}
					progressDialog.dismiss();
				}
			});
		} else {
			Toast.makeText(context, "이미지를 불러오는 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Builds a confirmation popup naming the other user; only the positive button acts, sending a
	 * reportChat with both user infos, while cancel just closes.
	 */
	private void showReportDialog() {
		TextView titleText = null;
		TextView contentText = null;
		View v = View.inflate(context, R.layout.popup_alert, null);
		titleText = (TextView) v.findViewById(R.id.popup_title);
		contentText = (TextView) v.findViewById(R.id.popup_content);

		titleText.setText("부적합 내용 신고");
		contentText.setText("상대방:" + targetName + "\n\n신고를 하면 상대방과의 대화 내용 전체가 운영자에게 제출되어 7일간 보관되며 " +
				"경찰청에서 요청 시 신고자료로 제출될 수 있습니다.\n\n" +
				"허위 신고로 확인될 경우 처벌 대상이 될 수 있사오니 신중하여 주시기 바랍니다.");

		// The notice text is long, so it is set to 18sp inside the shared popup_alert layout.
		contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

		AlertDialog.Builder ab = new AlertDialog.Builder(context);
		ab.setView(v);

		ab.setPositiveButton("신고하기", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				ChatMessenger cm = new ChatMessenger(context, sessionToken);
				cm.setMyInfo(chatKey);
				cm.setTargetInfo(targetInfo);
				cm.reportChat();
			}
		});

		ab.setNegativeButton("취소하기", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// 취소
			}
		});

		AlertDialog reportDialog = ab.create();
		reportDialog.show();

		((View) v.getParent()).setPadding(0, 0, 0, 0);
	}

	/**
	 * Clears the input before sending, then replaces any pending poll with one in 500 ms so the
	 * new message shows sooner than the 3-second cycle; removing first keeps a single
	 * self-rescheduling poll chain.
	 */
	public void sendTextMessage(String str) {
		messageInput.setText("");

		ChatMessenger cm = new ChatMessenger(context, sessionToken);
		cm.setMyInfo(chatKey);
		cm.setTargetInfo(targetInfo);
		cm.setMessageContent("text", str);
		cm.sendMessage();

		messageHandler.removeMessages(0);
		messageHandler.sendEmptyMessageDelayed(0, 500);
	}

	/**
	 * The same local path goes in as both message content and photo path for
	 * ChatMessenger.sendPhoto.
	 */
	public void sendPhotoMessage(String photoPath) {
		ChatMessenger cm = new ChatMessenger(context, sessionToken);
		cm.setMyInfo(chatKey);
		cm.setTargetInfo(targetInfo);
		cm.setMessageContent("photo", photoPath);
		cm.setPhotoPath(photoPath);
		cm.sendPhoto();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK is ignored, which leaves captureFile set after a
		// cancelled camera shot; the gallery handler clears it for that reason.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case galleryRequestCode:
				case cameraRequestCode:
					sendPickedImage(data);
					break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, and the secure flag is
		// applied here as the layout is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		DeviceUtils.setSecureFlag(this);
		setContentView(R.layout.activity_message);

		Intent intent = getIntent();
		targetInfo = intent.getStringExtra("targetInfo"); // 친구 정보 획득
		// Needs at least five fields with a numeric first one; for example
		// "42///name///F///30///region" gives targetUserId 42 and the title "name 여30세 region".
		String[] target = targetInfo.split("///");

		/*
		 * 내 계정의 정보 획득
		 */
		sessionToken = session.getToken();
		userId = session.getUserId();
		userName = session.getNickname();
		userGender = session.getSex();
		userAge = session.getAge();
		// chatKey joins this user's fields with the same "///" separator used by targetInfo.
		chatKey = userId + "///" + userName + "///" + userGender + "///" + userAge;

		/*
		 * 내부 DB 셋팅
		 */
		chatDbHelper = new MemoDbHelper(context);
		// Opened before the target fields are parsed; the poll that queries it starts only in
		// onResume.
		database = chatDbHelper.getWritableDatabase();

		targetUserId = Integer.parseInt(target[0]); // 상대방ID
		targetName = target[1]; // 상대방 이름
		targetGender = target[2]; // 상대방 sex
		targetAge = target[3]; // 상대방 age
		targetRegion = target[4]; // 상대방 region

		/*
		 * 타이틀바 설정
		 */
		TextView title = (TextView) findViewById(R.id.title);
		// Only "M" gets the male label; every other value, including an empty one, gets the female
		// label.
		if (targetGender.equals("M")) {
			title.setText(targetName + " 남" + targetAge + "세 " + targetRegion);
		} else {
			title.setText(targetName + " 여" + targetAge + "세 " + targetRegion);
		}

		updateFriendStatus();

		/*
		 * 신고하기 버튼
		 */
		reportButton = (Button) findViewById(R.id.report);
		reportButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showReportDialog();
			}
		});

		/*
		 * 삭제버튼
		 */
		deleteButton = (Button) findViewById(R.id.delete);
		// Confirming calls deleteChat for this pair, queues a quick poll, and closes the screen
		// right away.
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				TextView titleText = null;
				TextView contentText = null;
				LinearLayout v = (LinearLayout) View.inflate(context, R.layout.popup_alert, null);
				titleText = (TextView) v.findViewById(R.id.popup_title);
				contentText = (TextView) v.findViewById(R.id.popup_content);

				titleText.setText("삭제");
				contentText.setText("쪽지를 삭제하시겠습니까?\n쪽지를 삭제하면 상대방에게도 삭제됩니다.");

				AlertDialog.Builder ab = new AlertDialog.Builder(context);
				ab.setView(v);

				ab.setNeutralButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						ChatMessenger cm = new ChatMessenger(context, sessionToken);
						cm.deleteChat(userId, "" + targetUserId); // 삭제 API

						messageHandler.removeMessages(0);
						messageHandler.sendEmptyMessageDelayed(0, 500);

						finish();
					}
				});

				ab.setNegativeButton("취소", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// 취소
					}
				});

				ab.create();
				ab.show();

				((View) v.getParent()).setPadding(0, 0, 0, 0);
			}
		});

		/*
		 * 채팅 리스트 셋팅
		 */
		chatList = (ListView) findViewById(R.id.chattingList);
		// The adapter is created over this same list, and the poll handler fills it later.
		messages = new ArrayList<ChatMessage>();
		adapter = new ChatAdapter(this, messages);
		chatList.setAdapter(adapter);

		menuButton = (ImageButton) findViewById(R.id.menu);
		// The popup is rebuilt on each tap, so the block and friend entries get labels and actions
		// from FriendManager's state at that moment; popupDialog is stored so the item handlers
		// can dismiss it.
		menuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				View menuView = View.inflate(context, R.layout.popup_message, null);
				AlertDialog.Builder ab = new AlertDialog.Builder(context);
				ab.setView(menuView);
				ab.create();
				popupDialog = ab.show();

				((View) menuView.getParent()).setPadding(0, 0, 0, 0);

				((LinearLayout) menuView.findViewById(R.id.pop_gallery)).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						popupDialog.dismiss();
						// a capture left over from a cancelled camera shot must not replace the picked image
						captureFile = null;
						Intent pickIntent = new Intent(Intent.ACTION_PICK);
						pickIntent.setType("image/*");
						startActivityForResult(pickIntent, galleryRequestCode);
					}
				});

				((LinearLayout) menuView.findViewById(R.id.pop_camera)).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						popupDialog.dismiss();

						// The shot goes to a fixed file under filesDir, so each capture overwrites
						// the last, and it is exposed to the camera app through FileProvider with
						// the authority package name + ".provider".
						final File folder = new File(getFilesDir(), "capture_image");
						if (!folder.exists())
							folder.mkdirs();
						captureFile = new File(folder, "capturedImage.jpg");

						Uri photoUri = FileProvider.getUriForFile(context, getPackageName() + ".provider", captureFile);
						Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
						startActivityForResult(cameraIntent, cameraRequestCode);
					}
				});

				// Children 1 and 2 of the entry are its title and description text views; this
				// branch offers unblocking and the else branch offers blocking.
				LinearLayout popBlock = (LinearLayout) menuView.findViewById(R.id.pop_block);
				if (FriendManager.isBlocked(Integer.toString(targetUserId))) {
					((TextView) (popBlock.getChildAt(1))).setText("차단해제");
					((TextView) (popBlock.getChildAt(2))).setText("이 회원을 차단 해제합니다.");
					popBlock.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							popupDialog.dismiss();
							// FriendManager returns a message to show; an empty string means no
							// toast, and the header is refreshed either way.
							String resultMsg = FriendManager.removeBlock(context, Integer.toString(targetUserId));
							if (resultMsg.length() > 0) {
								Toast.makeText(context, resultMsg, Toast.LENGTH_SHORT).show();
							}

							updateFriendStatus();
						}
					});
				} else {
					((TextView) (popBlock.getChildAt(1))).setText("차단하기");
					((TextView) (popBlock.getChildAt(2))).setText("이 회원을 차단합니다.\n어플 삭제시에 해제됩니다.");
					popBlock.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							popupDialog.dismiss();
							String resultMsg = FriendManager.addBlock(context, Integer.toString(targetUserId));
							if (resultMsg.length() > 0) {
								Toast.makeText(context, resultMsg, Toast.LENGTH_SHORT).show();
							}

							updateFriendStatus();
						}
					});
				}

				((LinearLayout) menuView.findViewById(R.id.pop_report)).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						popupDialog.dismiss();
						showReportDialog();
					}
				});

				// Same pattern as the block entry: friend removal when already a friend, otherwise
				// adding as a friend, with the header refreshed after either.
				LinearLayout popFriend = (LinearLayout) menuView.findViewById(R.id.pop_friend);
				if (FriendManager.isFriend(Integer.toString(targetUserId))) {
					((TextView) (popFriend.getChildAt(1))).setText("친구삭제");
					((TextView) (popFriend.getChildAt(2))).setText("이 회원을 친구에서 삭제합니다.");
					popFriend.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							popupDialog.dismiss();
							String resultMsg = FriendManager.removeFriend(context, Integer.toString(targetUserId));
							if (resultMsg.length() > 0) {
								Toast.makeText(context, resultMsg, Toast.LENGTH_SHORT).show();
							}

							updateFriendStatus();
						}
					});
				} else {
					((TextView) (popFriend.getChildAt(1))).setText("친구등록");
					((TextView) (popFriend.getChildAt(2))).setText("이 회원을 친구로 등록합니다.\n친구 쪽지는 삭제되지 않습니다.");
					popFriend.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							popupDialog.dismiss();
							String resultMsg = FriendManager.addFriend(context, Integer.toString(targetUserId));
							if (resultMsg.length() > 0) {
								Toast.makeText(context, resultMsg, Toast.LENGTH_SHORT).show();
							}

							updateFriendStatus();
						}
					});
				}
			}
		});

		/*
		 * 메시지 입력창 셋팅
		 */
		messageInput = (EditText) findViewById(R.id.edit_text_out);
		messageInput.setFocusableInTouchMode(true);
		messageInput.requestFocus();
		// Enter on key-down triggers the send button's full checks, and returning false in both
		// cases leaves the key event unconsumed.
		messageInput.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
					sendButton.performClick();
					return false;
				} else {
					return false;
				}
			}
		});

		/*
		 * 전송 버튼
		 */
		sendButton = (Button) findViewById(R.id.button_send);
		// ChatSocket.status decides the outcome: "ok" allows sending, "noe" shows the restriction
		// end time from restrictedUntil, "nok" reports not logged in, and any other value does
		// nothing.
		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (ChatSocket.status.equals("ok")) {
					if (messageInput.getText().toString().equals("")) { // 쪽지가 비었는지 체크
						Toast.makeText(context, "메세지를 입력해주세요.", Toast.LENGTH_SHORT).show();
					} else { // 메시지가 있으면 전송
						// The limit counts String length, so 500 characters are sent and 501 are
						// rejected with a toast.
						if (messageInput.getText().toString().length() <= 500) {
							sendTextMessage(messageInput.getText().toString());
						} else {
							Toast.makeText(context, "쪽지는 500자 이내로 쓸 수 있습니다.", Toast.LENGTH_SHORT).show();
						}
					}
				} else if (ChatSocket.status.equals("noe")) {
					Toast.makeText(context, "일시적으로 이용이 제한되었습니다.(" + ChatSocket.restrictedUntil + "까지)", Toast.LENGTH_SHORT).show();
				} else if (ChatSocket.status.equals("nok")) {
					Toast.makeText(context, "로그인 되지 않았습니다.", Toast.LENGTH_SHORT).show();
				}
			}
		});

		/*
		 * 상대방 메시지 사진 가시 여부, 사진 날짜값 획득
		 */
		PhotoCheckTask pct = new PhotoCheckTask(context, Integer.toString(targetUserId), new Callback<PhotoCheckTask>() {
			@Override
			public void accept(PhotoCheckTask t) {
				if (t.isSuccess()) {
					adapter.setPhotoVisible(t.getPhotoYN());
					adapter.setProfileVisible(t.getPhotoConfirmYN());
					adapter.setPhotoDate(t.getPhotoDate());
					adapter.notifyDataSetChanged();
				}
			}
		});
		pct.execute();

		/*
		 * ImageLoader 셋팅
		 */
		imageLoader = ImageLoader.getInstance();
		// The image loader is a process-wide singleton, so it is set up only if nothing has set it
		// up yet.
		if (!imageLoader.isInited()) {
			DeviceUtils.initImageLoader(context);
		}
		displayOptions = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY)
				.resetViewBeforeLoading(false)
				.delayBeforeLoading(0)
				.cacheInMemory(false)
				.cacheOnDisk(false)
				.build();
		// Drops bitmaps held in memory by earlier screens each time this activity is created.
		imageLoader.clearMemoryCache();
	}

	@Override
	protected void onDestroy() {
		chatDbHelper.close();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removing what 0 stops the self-rescheduling poll while hidden, and the session message
		// target is set back to 0.
		messageHandler.removeMessages(0);
		session.setMessageTarget(0);
	}

	/*
	 * OnResume
	 */
	protected void onResume() {
		super.onResume();
		// Polls at once on every resume and records this conversation's user id as the session
		// message target.
		messageHandler.sendEmptyMessage(0);
		session.setMessageTarget(targetUserId);
	}

	/*
	 * Handler (채팅 읽어오기 핸들러 )
	 */
	@SuppressLint("HandlerLeak")
	Handler messageHandler = new Handler() {

		// Each poll receives messages, reloads this pair's rows, rebuilds the list only when
		// needed, and always schedules the next poll.
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				/*
				 * DB에서 쪽지함 불러옴
				 */
				ChatMessenger cm = new ChatMessenger(context, sessionToken);
				cm.receiveMessages(userId);

				// Matches rows in either direction with the other user, in ascending idx order, so
				// the list reads oldest to newest.
				String query = "select * from chat where userid='" + targetUserId + "' or targetid='" + targetUserId + "' order by idx asc";
				Cursor cursor = database.rawQuery(query, null);

				int size = messages.size();
				int count = cursor.getCount();

				/* 읽어온 정보와 저장되었던 정보의 갯수가 다르면 리스트뷰 초기화 */
				if (size != count + dateRowCount || unsentCount != 0) {
					cursor.moveToFirst();

					messages.clear();
					dateRowCount = 0;
					unsentCount = 0;
					for (int i = 0; i < count; ++i) {
						lastMessageIdx = cursor.getInt(cursor.getColumnIndex("idx"));
						String uId = cursor.getString(cursor.getColumnIndex("userid"));
						String msgText = cursor.getString(cursor.getColumnIndex("msg"));
						String msgType = cursor.getString(cursor.getColumnIndex("msgType"));
						String time = cursor.getString(cursor.getColumnIndex("regDate"));

						String currentDate;
						// The first 10 characters of regDate serve as the day key; a regDate
						// shorter than 10 characters falls back to a fixed default day.
						try {
							currentDate = time.substring(0, 10);
						} catch (Exception e) {
							currentDate = "2013-12-01";
						}
						TimeFormatter tf = new TimeFormatter(time);

						// Because && binds tighter than ||, the first row always gets a separator,
						// and later rows get one only when the day changes and regDate does not
						// start with "0", so pending rows never open a new day.
						if (i == 0 || (!lastDate.equals(currentDate)) && (!time.substring(0, 1).equals("0"))) {
							String formatted = tf.formatDate();
							try {
								lastDate = time.substring(0, 10);
							} catch (Exception e) {
								lastDate = "2013-12-01";
							}
							messages.add(new ChatMessage(0, "", "", formatted));
							dateRowCount++;
						}

						// Rows show a clock time, except own rows with a "0"-leading regDate,
						// which show "전송중.." and add to unsentCount.
						String formatted = tf.formatClock();
						if (uId.equals(userId)) { // 내가 쓴쪽지 일때
							if (time.substring(0, 1).equals("0")) {
								unsentCount++;
								formatted = "전송중..";
							}
							// View types 1 and 3 are own text and photo rows carrying the user's
							// gender; 2 and 4 are the other user's rows carrying targetGender.
							if (msgType.equals("photo")) {
								messages.add(new ChatMessage(3, userGender, msgText, formatted));
							} else {
								messages.add(new ChatMessage(1, userGender, msgText, formatted));
							}
						} else { // 상대방이 쓴쪽지 일때
							if (msgType.equals("photo")) {
								messages.add(new ChatMessage(4, targetGender, msgText, formatted));
							} else {
								messages.add(new ChatMessage(2, targetGender, msgText, formatted));
							}
						}

						cursor.moveToNext();
					}
					adapter.notifyDataSetChanged();
					// After a rebuild the view jumps to the last entry only when the row count
					// changed, not when pending rows alone forced the rebuild.
					if (size != count + dateRowCount) {
						chatList.setSelection(messages.size() - 1);
					}

					// markAsRead gets true when lastMessageIdx is still 0 and false once a rebuild
					// has read a row.
					ChatMessenger cm2 = new ChatMessenger(context, sessionToken);
					if (lastMessageIdx == 0) {
						cm2.markAsRead((targetUserId + ""), true);
					} else {
						cm2.markAsRead((targetUserId + ""), false);
					}
				}
				cursor.close();
				// Rescheduled after every poll, rebuilt or not; onPause and the quick-poll paths
				// remove this pending message.
				messageHandler.sendEmptyMessageDelayed(0, 3000);
			}
		}
	};

	/*
	 * 채팅 어뎁터
	 */
	class ChatAdapter extends BaseAdapter {
		LayoutInflater inflater;
		ArrayList<ChatMessage> chatMessages;

		/**
		 * Defaults stay in place until PhotoCheckTask succeeds; with photoVisible "N" the received
		 * rows show the gender avatar.
		 */
		private String photoVisible = "N";
		private String profileVisible = "N";
		private String photoDate = "";
		private ImageLoader imageLoader;
		private DisplayImageOptions displayOptions;

		public ChatAdapter(Context context, ArrayList<ChatMessage> messages) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			chatMessages = messages;

			// The empty placeholder drawable is decoded once here and stored in the shared
			// ImageCache.
			ImageCache.INSTANCE.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.empty));

			/*
			 * ImageLoader 셋팅
			 */
			imageLoader = ImageLoader.getInstance();
			if (!imageLoader.isInited()) {
				DeviceUtils.initImageLoader(context);
			}
			// Unlike the activity's loading options, these show the empty placeholder while
			// loading, for a missing URI and on failure, and cache thumbnails in memory and on
			// disk.
			displayOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.empty)
					.showImageForEmptyUri(R.drawable.empty)
					.showImageOnFail(R.drawable.empty)
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
					.resetViewBeforeLoading(true)
					.delayBeforeLoading(0)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.build();
		}

		/**
		 * Five types, 0 to 4, match ChatMessage.viewType, and getItemViewType returns that value
		 * as is, so a recycled convertView always has the right layout for its type.
		 */
		public int getViewTypeCount() {
			return 5;
		}

		public ChatMessage getMessage(int position) {
			return chatMessages.get(position);
		}

		/*
		 * 상대방이 보낸 메시지의 사진 여부 셋팅
		 */
		public void setPhotoVisible(String photoYN) {
			photoVisible = photoYN;
		}

		/*
		 * 상대방 프로필 사진 가시여부 셋팅
		 */
		public void setProfileVisible(String profileYN) {
			profileVisible = profileYN;
		}

		/*
		 * 상대방 프로필 사진 날짜 셋팅
		 */
		public void setPhotoDate(String date) {
			photoDate = date;
		}

		@Override
		public int getCount() {
			return chatMessages.size();
		}

		@Override
		public Object getItem(int position) {
			return getMessage(position);

		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return chatMessages.get(position).viewType;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ChatMessage chatMessage = getMessage(position);
			final int type = getItemViewType(position);
			View view = convertView;
			int layout = 0;
			// Inflation happens only when no recycled view is given; recycled views keep their
			// layout and are only rebound.
			if (view == null) {
				switch (type) {
					case 1: {
						layout = R.layout.item_message_send;
						break;
					}
					case 2: {
						layout = R.layout.item_message_receive;
						break;
					}
					case 3: {
						layout = R.layout.item_message_send_photo;
						break;
					}
					case 4: {
						layout = R.layout.item_message_receive_photo;
						break;
					}
					case 0: {
						layout = R.layout.item_message_date;
						break;
					}
				}
				view = inflater.inflate(layout, parent, false);
			}

			((TextView) view.findViewById(R.id.reg_date_tv)).setText(chatMessage.date);

			// Received rows choose an avatar by gender; the profile thumbnail loads only when both
			// flags are "Y", a "Y" photo flag with a non-"Y" profile flag hides the avatar and
			// shows the check label, and otherwise the avatar shows.
			if (type == 2 || type == 4) {
				ImageView profile = (ImageView) view.findViewById(R.id.profile_photo_iv);
				TextView check = (TextView) view.findViewById(R.id.photo_check_tv);

				if (chatMessage.gender.equals("M")) {
					profile.setImageResource(R.drawable.avatar_m_s);
				} else {
					profile.setImageResource(R.drawable.avatar_f_s);
				}

				if (photoVisible.equals("Y")) {
					if (profileVisible.equals("Y")) {
						PhotoInfo pi = new PhotoInfo();
						pi.buildPhotoUrl(Integer.toString(targetUserId), photoDate);
						final String url = pi.photoUrl;
						imageLoader.displayImage(url + "&type=thumbNail", profile, displayOptions, new SimpleImageLoadingListener() {
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								super.onLoadingComplete(imageUri, view, loadedImage);
								// The tap handler is attached only after the thumbnail loads, and
								// it opens PhotoActivity with the URL without the thumbnail
								// suffix.
								view.setOnClickListener(new OnClickListener() {
									public void onClick(View view) {
										Intent detailIntent = new Intent(context, PhotoActivity.class);
										detailIntent.putExtra("url", url);
										context.startActivity(detailIntent);
									}
								});
							}
						});

						profile.setVisibility(View.VISIBLE);
						check.setVisibility(View.GONE);
					} else {
						profile.setVisibility(View.GONE);
						check.setVisibility(View.VISIBLE);
					}
				} else {
					profile.setVisibility(View.VISIBLE);
					check.setVisibility(View.GONE);
				}
			}

			// Only text rows have a message field to fill; date rows get just the separator text
			// set above.
			if (type == 1 || type == 2) {
				((TextView) view.findViewById(R.id.message_tv)).setText(chatMessage.content);
			}

			// Photo rows load their thumbnail from a URL built from the message content, with the
			// same load-then-attach tap handling as the profile image.
			if (type == 3 || type == 4) {
				ImageView image = (ImageView) view.findViewById(R.id.photo_iv);
				// The photo URL is ChatConfig.chatImageUrl followed by the message content in single-line
				// Base64. The tap handler opens the full image without the "&type=thumbNail"
				// suffix.
				final String url = ChatConfig.chatImageUrl + Base64.encodeToString(chatMessage.content.getBytes(), Base64.DEFAULT).replace("\n", "");
				imageLoader.displayImage(url + "&type=thumbNail", image, displayOptions, new SimpleImageLoadingListener() {
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						view.setOnClickListener(new OnClickListener() {
							public void onClick(View view) {
								Intent detailIntent = new Intent(context, PhotoActivity.class);
								detailIntent.putExtra("url", url);
								context.startActivity(detailIntent);
							}
						});
					}
				});
			}
			return view;
		}
	}

	/*
	 * 메시지 오브젝트 Type (1:보낸 쪽지 - 텍스트 ,2:받은 쪽지 - 텍스트 ,3:보낸 쪽지 - 이미지 ,4:받은 쪽지 - 이미지)
	 */
	class ChatMessage {
		/**
		 * 0 marks a date separator row, in addition to the four message types listed above; for
		 * those rows gender and content are empty.
		 */
		int viewType;
		String gender;
		String content;
		/**
		 * Holds the formatted day for separator rows and the clock text or pending label for
		 * message rows.
		 */
		String date;

		ChatMessage(int type, String gen, String msg, String day) {
			viewType = type;
			gender = gen;
			content = msg;
			date = day;
		}
	}
}
