/*
 * Runs one chat session with a single partner over the shared ChatSocket connection. Outgoing
 * text, exit, call and file notices are sent as prefixed packets, and every reply comes back
 * through messageHandler, which adds rows to the messages list that ChatAdapter draws. Photos are
 * picked or captured, scaled and re-encoded through ImageLoader, then streamed to the file server
 * by FileUploadThread, which reports progress to the same handler. Reports, call-number requests
 * and releases are built as JSON, encrypted with the session token and sent as a query string by
 * HttpPostThread. While the screen is paused, PingThread keeps the connection alive until the
 * running flag is set again.
 */
package kr.co.brabevex.chat.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentanix.adlib.AdlibActivity;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import kr.co.brabevex.chat.ChatConfig;
import kr.co.brabevex.chat.R;
import kr.co.brabevex.chat.chatstore.ChatSocket;
import kr.co.brabevex.chat.common.billing.Crypto;
import kr.co.brabevex.chat.common.billing.DeviceUtils;
import kr.co.brabevex.chat.common.billing.FileUtil;
import kr.co.brabevex.chat.common.billing.ImageUtils;
import kr.co.brabevex.chat.common.session.UserPrefs;
import kr.co.brabevex.chat.firebase.FCMRedirector;
import kr.co.brabevex.chat.message.dialog.MessageSendDialogs;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class ChatActivity extends AdlibActivity {
	Context context = this;
	String serverUrl = ChatConfig.chatUrl;
	String userId = "none";
	String targetId = "none";
	private TextView titleView;
	private Button sendButton, reportButton;
	private ListView chatListView;
	/**
	 * userInfo and targetInfo come from the launching intent; targetInfo is split on "///" in
	 * onCreate, and its first part becomes targetId.
	 */
	String userInfo, targetInfo, encKey, phoneNumber, mobile;
	String partyName, userName, partnerGender, myGender, localText;
	int sequence = 0;
	ProgressDialog progressDialog;
	/**
	 * Non-null only between tapping the camera option and finishing the image load; loadPicture
	 * reads from this file instead of the result intent while it is set.
	 */
	private File captureFile;
	/**
	 * Plain-text logs of this session's own and partner lines, one per line, filled by
	 * messageHandler and sent with the exit report once the partner has left.
	 */
	String sentLog = "", receivedLog = "";

	private EditText inputText;
	private Button sendTextButton;
	/**
	 * Shared empty buffer; sendMessage clears it and sets it as the input text, which empties the
	 * input field after each send.
	 */
	private StringBuffer inputBuffer;

	ArrayList<ChatMessage> messages;
	ChatAdapter adapter;
	/**
	 * False while paused; PingThread loops only while this stays false, so onResume and onDestroy
	 * end the ping loop by setting it to true.
	 */
	boolean running;
	UserPrefs settings;
	/**
	 * Never filled here, so each HttpPostThread posts an empty form body and all request data
	 * travels in the URL query.
	 */
	ArrayList<NameValuePair> postParams;
	/**
	 * partnerLeft decides whether leaving sends a report; callRegistered marks that this side
	 * holds a call number that onPause must release.
	 */
	boolean partnerLeft, callRegistered = false;
	private DisplayImageOptions displayOptions;
	private ImageLoader imageLoader;

	/**
	 * Resolves the source path from the camera capture file or from the picked URI, loads it
	 * scaled to 360 by 360, and hands the re-encoded result to FileUploadThread. A missing path
	 * ends with a toast and no upload.
	 */
	private void loadPicture(Intent data) {
		String path = null;
		if (captureFile != null) {
			path = captureFile.getAbsolutePath();
		} else {
			if (data.getData() != null) {
				path = FileUtil.getPath(context, data.getData());
			}
		}
		if (path == null) {
			Toast.makeText(context, "이미지를 불러오는 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
			return;
		}
		// ImageScaleType.EXACTLY in displayOptions makes the loader scale the decoded bitmap to
		// this size, and caching is off, so each pick is decoded again.
		ImageSize targetSize = new ImageSize(360, 360);
		imageLoader.loadImage("file://" + path, targetSize, displayOptions, new SimpleImageLoadingListener() {
			// Created in onLoadingStarted; the cancel, fail and complete callbacks dismiss it, so
			// they assume the start callback came first.
			ProgressDialog progress;

			// Every terminal callback deletes the capture file and clears captureFile, so a later
			// gallery pick cannot reuse a stale camera shot.
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				super.onLoadingCancelled(imageUri, view);
				if (captureFile != null) {
					captureFile.delete();
					captureFile = null;
				}
				progress.dismiss();
			}

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				super.onLoadingStarted(imageUri, view);
				progress = new ProgressDialog(context);
				progress.setMessage("Loading..");
				progress.setCancelable(false);
				progress.show();
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				super.onLoadingFailed(imageUri, view, failReason);
				if (captureFile != null) {
					captureFile.delete();
					captureFile = null;
				}
				progress.dismiss();
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
				super.onLoadingComplete(imageUri, view, loadedBitmap);
				// The cache file name is derived from the image URI, so loading the same path
				// again overwrites the previous cache file instead of adding a new one.
				String cacheName = new HashCodeFileNameGenerator().generate(imageUri);
				try {
					// 파일에 비트맵 캐시 생성
					File f = new File(context.getCacheDir(), cacheName);
					if (f.exists()) {
						f.delete();
					}
					f.createNewFile();
					// Rotates the bitmap by the orientation that ImageUtils reads from the source
					// file before it is encoded.
					loadedBitmap = ImageUtils.applyOrientation(loadedBitmap,
							ImageUtils.getOrientation(new File(Uri.parse(imageUri).getPath())));
					FileOutputStream out = new FileOutputStream(f);
					// PNG is lossless, so the quality argument has no effect and the upload is a
					// full PNG of the scaled bitmap.
					loadedBitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
					out.close();
					// The upload runs on its own thread and reports progress and failure back to
					// messageHandler.
					new FileUploadThread(f.getAbsolutePath()).start();
				} catch (Exception e) {
					messageHandler.obtainMessage(1, "사진전송실패").sendToTarget();
				}
				if (captureFile != null) {
					captureFile.delete();
					captureFile = null;
				}
				progress.dismiss();
			}
		});
	}

	/**
	 * Opens the send popup from MessageSendDialogs with the partner name, the session token and
	 * both info strings.
	 */
	private void sendMemo() {
		MessageSendDialogs.showSendPopup(context, partyName, "Chat", encKey, userInfo, targetInfo);
	}

	/**
	 * Shows a confirmation popup and, on confirm, sends an encrypted report that carries the local
	 * text and the whole visible chat log.
	 */
	private void reportUser() {
		View popup = View.inflate(context, R.layout.popup_alert, null);
		TextView title = (TextView) popup.findViewById(R.id.popup_title);
		TextView msg = (TextView) popup.findViewById(R.id.popup_content);
		title.setText("부적합 내용 신고");
		msg.setText("상대방:" + partyName + "\n\n신고를 하면 상대방과의 대화 내용 전체가 운영자에게 제출되어 7일간 보관되며 경찰청에서 요청 시 신고자료로 제출될 " +
				"수 있습니다.\n\n허위 신고로 확인될 경우 처벌 대상이 될 수 있사오니 신중하여 주시기 바랍니다.");
		msg.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(popup).setPositiveButton(
				"신고하기", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// URL-encoding the log escapes quotes and line breaks, so the text
							// cannot break the hand-built JSON string below.
							String msg = URLEncoder.encode(localText + "\n" + buildChatLog(), "UTF-8");
							String json = "{\"action\":\"report\",\"actionType\":\"chat\",\"userid\":\"" + userId
									+ "\",\"targetid\":\"" + targetId + "\",\"msg\":\"" + msg + "\",\"cate\":\"report6\"}";
							// The JSON is encrypted with the session token and encoded; the server
							// receives it as the v parameter, with the user id in plain form as t.
							String v = Crypto.encode(new Crypto(encKey).encrypt(json));
							String url = serverUrl + "?v=" + v + "&t=" + userId;
							// messageWhat 4 has no branch in messageHandler, so the server reply
							// is read and dropped.
							new HttpPostThread(url, 4).start();
							Toast.makeText(ChatActivity.this, "신고 되었습니다.", Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							Toast.makeText(ChatActivity.this, "신고 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
						}
					}
				})
				.setNegativeButton("취소하기", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.create();
		// Padding is cleared after show because the popup view has a parent only once the dialog
		// has attached it.
		builder.show();
		((View) popup.getParent()).setPadding(0, 0, 0, 0);
	}

	/**
	 * Joins the text of every row in the adapter, headers and notices included, one per line; an
	 * empty list gives an empty string.
	 */
	String buildChatLog() {
		String content = "";
		for (int i = 0; i < adapter.getCount(); i++) {
			content += (adapter.getMessage(i).text + "\n");
		}
		return content;
	}

	/**
	 * Sends on a key event with action id 0 and only on key release, so one Enter press sends
	 * once; returning true consumes every editor action.
	 */
	private TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == KeyEvent.KEYCODE_UNKNOWN && event.getAction() == KeyEvent.ACTION_UP) {
				String message = v.getText().toString();
				if (message.length() > 0) {
					sendMessage("t:::" + message);
				}
			}
			return true;
		}
	};

	/**
	 * Drops any message that matches the server-supplied filter pattern, with a toast, before it
	 * reaches the socket; sent messages clear the input field.
	 */
	public void sendMessage(String msg) {
		if (ChatSocket.pattern != null) {
			if (ChatSocket.pattern.matcher(msg).find()) {
				Toast.makeText(this, "부적합 내용입니다.", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		ChatSocket.send(msg);
		inputBuffer.setLength(0);
		inputText.setText(inputBuffer);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker or camera returns here with captureFile still set, which is why the
		// gallery option clears it.
		if (resultCode != RESULT_OK)
			return;
		try {
			// Request 1 is the gallery, 2 the camera, and 3 a ready file path passed as the "path"
			// extra, which is uploaded without re-encoding.
			switch (requestCode) {
			case 1:
			case 2:
				loadPicture(data);
				break;
			case 3:
				String filePath = data.getStringExtra("path");
				new FileUploadThread(filePath).start();
				break;
			default:
				break;
			}
			// The dialog is shown before the upload reports progress; messageHandler closes it on
			// reaching 100 percent or on failure.
			progressDialog.setMessage("사진 전송중..");
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
			messageHandler.obtainMessage(1, "사진전송실패").sendToTarget();
		}
	}

	/**
	 * Asks for confirmation to leave; on yes, it sends the exit report if the partner already
	 * left, then sends the exit packet and closes the screen.
	 */
	@Override
	public void onBackPressed() {
		LinearLayout popup = (LinearLayout) View.inflate(ChatActivity.this, R.layout.popup_alert, null);
		TextView title = (TextView) popup.findViewById(R.id.popup_title);
		TextView msg = (TextView) popup.findViewById(R.id.popup_content);
		title.setText("대화종료");
		msg.setText("대화를 종료 하시겠습니까?");
		AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
		builder.setView(popup);
		builder.setPositiveButton("예", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Report failures are swallowed so that leaving is never blocked by an encoding or
				// encryption error.
				if (partnerLeft) {
					try {
						String content = URLEncoder.encode(localText + "\n " + buildChatLog(), "UTF-8");
						JSONObject jobj = new JSONObject();
						jobj.put("action", "report");
						jobj.put("actionType", "chat");
						jobj.put("userid", userId);
						jobj.put("targetid", targetId);
						jobj.put("msg", content);
						// Both per-side logs are URL-encoded separately from the combined log in
						// msg.
						jobj.put("sendLog", URLEncoder.encode(sentLog, "UTF-8"));
						jobj.put("receiveLog", URLEncoder.encode(receivedLog, "UTF-8"));
						String v = Crypto.encode(new Crypto(encKey).encrypt(jobj.toString()));

						String url = serverUrl + "?v=" + v + "&t=" + userId;
						new HttpPostThread(url, 4).start();
					} catch (Exception e) {
					}
				}
				// "f:::" tells the chat server this side has left; it passes through the same
				// filter as typed text.
				sendMessage("f:::");
				finish();
			}
		});
		builder.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create();
		builder.show();
		((View) popup.getParent()).setPadding(0, 0, 0, 0);
	}

	/**
	 * Reads the session from UserPrefs and the partner from intent extras, builds the UI and the
	 * menu actions, registers messageHandler with ChatSocket and seeds the list with header rows.
	 * The extras targetInfo, partyName and name must be present, since they are split and searched
	 * without null checks.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("채팅");
		// requestWindowFeature must run before setContentView, which is why it comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		DeviceUtils.setSecureFlag(this);
		setContentView(R.layout.activity_chat);

		settings = UserPrefs.getInstance(context);
		encKey = settings.getToken();
		userId = settings.getUserId();
		mobile = settings.getMobile();

		Intent intent = getIntent();
		userInfo = intent.getStringExtra("userInfo");
		targetInfo = intent.getStringExtra("targetInfo");
		partyName = intent.getStringExtra("partyName");
		String[] arInfo = targetInfo.split("///");
		targetId = arInfo[0];
		userName = intent.getStringExtra("name");
		localText = intent.getStringExtra("local");
		// Gender is read from the display name: a name containing "(남" gives "M", and any other
		// name gives "F".
		myGender = userName.indexOf("(남") != -1 ? "M" : "F";
		partnerGender = partyName.indexOf("(남") != -1 ? "M" : "F";

		postParams = new ArrayList<>();

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		titleView = (TextView) findViewById(R.id.title);
		try {
			// Needs at least five "///" parts; for "id7///a///b///c///d" the title is "a bc세 dkm",
			// and fewer parts throw and fall back to the name and gender.
			titleView.setText(String.format("%s %s%s%s %skm", arInfo[1], arInfo[2], arInfo[3], "세", arInfo[4]));
		} catch (Exception e) {
			titleView.setText(String.format("%s (%s)", partyName, partnerGender.equals("M") ? "남" : "여"));
		}

		sendButton = (Button) findViewById(R.id.send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMemo();
			}
		});
		reportButton = (Button) findViewById(R.id.report);
		reportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reportUser();
			}
		});
		chatListView = (ListView) findViewById(R.id.in);
		chatListView.setDivider(null);
		// The list object is shared with the adapter, so rows are added to messages and then
		// announced with notifyDataSetChanged.
		messages = new ArrayList<ChatMessage>();
		adapter = new ChatAdapter(this, messages);
		chatListView.setAdapter(adapter);

		inputText = (EditText) findViewById(R.id.edit_text_out);
		inputText.setOnEditorActionListener(editorListener);
		sendTextButton = (Button) findViewById(R.id.button_send);
		sendTextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String msg = ((TextView) findViewById(R.id.edit_text_out)).getText().toString();
				if (msg.length() > 0) {
					sendMessage("t:::" + msg);
				}
			}
		});

		ImageButton menu = (ImageButton) findViewById(R.id.menu);
		menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View popupView = View.inflate(ChatActivity.this, R.layout.popup_chat, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
				builder.setView(popupView);
				builder.create();
				final Dialog popup = builder.show();

				((View) popupView.getParent()).setPadding(0, 0, 0, 0);
				LinearLayout memo = (LinearLayout) popupView.findViewById(R.id.pop_memo);
				memo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendMemo();
					}
				});
				LinearLayout gallery = (LinearLayout) popupView.findViewById(R.id.pop_gallery);
				gallery.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popup.dismiss();
						// a capture left over from a cancelled camera shot must not replace the picked image
						captureFile = null;
						Intent intent = new Intent(Intent.ACTION_PICK);
						intent.setType("image/*");
						startActivityForResult(intent, 1);
					}
				});
				LinearLayout camera = (LinearLayout) popupView.findViewById(R.id.pop_camera);
				camera.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popup.dismiss();
						// The capture goes to a fixed file in app storage and is exposed to the
						// camera app through a FileProvider URI with the package name plus
						// ".provider" as its authority.
						File dir = new File(getFilesDir(), "capture_image");
						if (!dir.exists()) {
							dir.mkdirs();
						}
						captureFile = new File(dir, "capturedImage.jpg");
						Uri outputFileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", captureFile);
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
						startActivityForResult(intent, 2);
					}
				});
				LinearLayout call = (LinearLayout) popupView.findViewById(R.id.pop_call);
				call.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popup.dismiss();
						LinearLayout popup = (LinearLayout) View.inflate(ChatActivity.this, R.layout.popup_alert, null);
						TextView title = (TextView) popup.findViewById(R.id.popup_title);
						TextView msg = (TextView) popup.findViewById(R.id.popup_content);
						title.setText("폰팅");
						msg.setText("-일회용 전화번호로 상대방에게 전화를 겁니다.\n-요금은 별도 청구되지 않고 쓰고계신 요금제에서 나갑니다.");
						AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
						builder.setView(popup);
						builder.setNeutralButton("통화", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Starts the call exchange; the "CQ" and "CQP" replies that follow
								// are handled in messageHandler.
								sendMessage("crq:::");
							}
						});
						builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.create();
						builder.show();
						((View) popup.getParent()).setPadding(0, 0, 0, 0);
					}
				});
				LinearLayout save = (LinearLayout) popupView.findViewById(R.id.pop_save);
				save.setOnClickListener(new View.OnClickListener() {
					@Override
					@SuppressLint("SimpleDateFormat")
					public void onClick(View v) {
						popup.dismiss();
						// The file is named from the local time in the pattern yyyyMMdd_HHmmss, so
						// two saves within the same second overwrite each other.
						String today = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
						String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BrabeVex";
						File file = new File(path);
						if (!file.exists()) {
							file.mkdirs();
						}
						File saveFile = new File(path, today + ".txt");
						try {
							FileOutputStream fos = new FileOutputStream(saveFile);
							fos.write(buildChatLog().getBytes("UTF-8"));
							fos.close();
							Toast.makeText(ChatActivity.this, "대화내용이 sdcard/ZulTalk폴더에 저장 되었습니다.",
									Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							Toast.makeText(ChatActivity.this, "대화내용 저장실패.", Toast.LENGTH_SHORT).show();
						}
					}
				});
				LinearLayout report = (LinearLayout) popupView.findViewById(R.id.pop_report);
				report.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popup.dismiss();
						reportUser();
					}
				});
			}
		});

		// From here on, packets from the shared socket reach this screen's handler.
		ChatSocket.setHandler(messageHandler);

		inputBuffer = new StringBuffer("");

		// The first two rows show both names, coloured by the gender letters computed above.
		messages.add(new ChatMessage(0, "상대방: " + partyName, "", partnerGender));
		messages.add(new ChatMessage(0, "나: " + userName, "", myGender));
		// The notice row, type 3, is added only when the stored notice text is not blank.
		if (!settings.getChatNotice().trim().equals("")) {
			messages.add(new ChatMessage(3, "알림: " + settings.getChatNotice(), "", "N"));
		}
		messages.add(new ChatMessage(0, "알림: 오늘도 즐톡~ 하세요", "", "N"));

		adapter.notifyDataSetChanged();
		setAdlibKey("YOUR_ADLIB_KEY");    //-----[수익]-----
		setAdsContainer(R.id.eventtext);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

		imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited()) {
			DeviceUtils.initImageLoader(context);
		}
		// Memory and disk caching are both off for these options, so every photo is decoded fresh
		// from its file.
		displayOptions = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY).resetViewBeforeLoading(false).delayBeforeLoading(0).cacheInMemory(false).cacheOnDisk(false).build();
		imageLoader.clearMemoryCache();
	}

	/**
	 * Setting running ends any PingThread still waiting, and fromGcm is cleared; onPause leaves
	 * fromGcm unchanged.
	 */
	@Override
	protected void onDestroy() {
		running = true;
		FCMRedirector.fromGcm = false;
		super.onDestroy();
	}

	/**
	 * Starts a ping loop for the paused time and releases a call number that this side still
	 * holds.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		running = false;
		// A new PingThread starts on every pause; it exits on its first check after running
		// becomes true, which can be up to 240 seconds later.
		new PingThread().start();
		// Sends an "unset" request with the number received in the what 2 reply, then clears the
		// flag so it is released only once.
		if (callRegistered) {
			try {
				String json = "{\"action\":\"050num\",\"actionType\":\"unset\",\"mobile\":\"" + phoneNumber + "\"}";
				String v = Crypto.encode(new Crypto(encKey).encrypt(json));
				String url = serverUrl + "?v=" + v + "&t=" + userId;
				new HttpPostThread(url, 4).start();
				callRegistered = false;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * fromGcm stays true while this screen is in front; stopping the ping loop happens through
	 * running.
	 */
	@Override
	protected void onResume() {
		running = true;
		FCMRedirector.fromGcm = true;
		super.onResume();
	}

	/**
	 * One chat row: type picks the layout (0 text, 1 file, 2 gift, 3 notice, 4 send prompt),
	 * fileName is used only by type 1, and gender "M", "F" or "N" picks the text colour.
	 */
	class ChatMessage {
		int type;
		String text, fileName, gender;

		ChatMessage(int type, String text, String fileName, String gender) {
			this.type = type;
			this.text = text;
			this.fileName = fileName;
			this.gender = gender;
		}
	}

	/**
	 * Draws the rows of the shared messages list, with one layout for each of the five row types.
	 */
	class ChatAdapter extends BaseAdapter {
		LayoutInflater inflater;
		ArrayList<ChatMessage> messages;

		public ChatAdapter(Context context, ArrayList<ChatMessage> messages) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.messages = messages;
		}

		public ChatMessage getMessage(int position) {
			return messages.get(position);
		}

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return getMessage(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Together with getViewTypeCount returning 5, this makes the list recycle a view only into
		 * a row of the same type, so a recycled view always has the widgets its type expects.
		 */
		@Override
		public int getItemViewType(int position) {
			return messages.get(position).type;
		}

		@SuppressLint("CutPasteId")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Types outside 0 to 4 leave layout at 0, which is not a valid layout id to inflate.
			if (convertView == null) {
				int layout = 0;
				switch (messages.get(position).type) {
				case 0:
					layout = R.layout.item_chat_text;
					break;
				case 1:
					layout = R.layout.item_chat_file;
					break;
				case 2:
					layout = R.layout.item_chat_gift;
					break;
				case 3:
					layout = R.layout.item_chat_notice;
					break;
				case 4:
					layout = R.layout.item_chat_send;
					break;
				}
				convertView = inflater.inflate(layout, parent, false);
			}
			switch (messages.get(position).type) {
			case 0:
				TextView textTalk = (TextView) convertView.findViewById(R.id.talklayout);
				// "M" gives blue, "F" gives pink, and any other letter, such as "N" for notices,
				// gives orange; the same rule is repeated for each type.
				textTalk.setTextColor(Color.parseColor(messages.get(position).gender.equals("M") ? "#0052FE" :
						(messages.get(position).gender.equals("F") ? "#FC1EFD" : "#FF4900")));
				textTalk.setText(messages.get(position).text);
				break;
			case 1:
				TextView textFile = (TextView) convertView.findViewById(R.id.filedown);
				textFile.setTextColor(Color.parseColor(messages.get(position).gender.equals("M") ? "#0052FE" :
						(messages.get(position).gender.equals("F") ? "#FC1EFD" : "#FF4900")));
				textFile.setText(messages.get(position).text);
				Button filedown = (Button) convertView.findViewById(R.id.fileview);
				// Listeners are set on every bind, so a recycled button always acts on the row at
				// its current position.
				filedown.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ChatActivity.this, ChatPhotoActivity.class);
						intent.putExtra("filename", messages.get(position).fileName);
						startActivity(intent);
					}
				});
				break;
			case 2:
				TextView textGift = (TextView) convertView.findViewById(R.id.gift_text);
				textGift.setTextColor(Color.parseColor(messages.get(position).gender.equals("M") ? "#0052FE" :
						(messages.get(position).gender.equals("F") ? "#FC1EFD" : "#FF4900")));
				textGift.setText(messages.get(position).text);
				Button giftbutton = (Button) convertView.findViewById(R.id.gift_button);
				giftbutton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ChatActivity.this, MoreActivity.class);
						intent.putExtra("action", "gift");
						startActivity(intent);
					}
				});
				break;
			case 3:
				TextView textNotice = (TextView) convertView.findViewById(R.id.noticeMsg);
				textNotice.setTextColor(Color.parseColor(messages.get(position).gender.equals("M") ? "#0052FE" :
						(messages.get(position).gender.equals("F") ? "#FC1EFD" : "#FF4900")));
				textNotice.setText(messages.get(position).text);
				Button btnNotice = (Button) convertView.findViewById(R.id.noticeLink);
				btnNotice.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the notice link stored in UserPrefs with whatever app handles
						// ACTION_VIEW for that URI.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(settings.getChatNoticeUrl()));
						startActivity(intent);
					}
				});
				break;
			case 4:
				TextView text = (TextView) convertView.findViewById(R.id.talklayout);
				text.setTextColor(Color.parseColor(messages.get(position).gender.equals("M") ? "#0052FE" :
						(messages.get(position).gender.equals("F") ? "#FC1EFD" : "#FF4900")));
				text.setText(messages.get(position).text);
				Button sendChatting = (Button) convertView.findViewById(R.id.sendChatting);
				sendChatting.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendMemo();
					}
				});
				break;
			}
			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			return 5;
		}
	}

	/**
	 * Streams one local file to the file server over a raw socket, then announces the remote name
	 * on the chat socket. Progress and failure go to messageHandler as what 3 and what 1.
	 */
	class FileUploadThread extends Thread {
		float fileSize;
		String localPath, remoteName;

		FileUploadThread(String filePath) {
			File file = new File(filePath);
			fileSize = file.length();
			// For userId "u1", targetId "u2" and ".../abc.png", the remote name is
			// "u1_u2_abc.png".
			remoteName = userId + "_" + targetId + "_" + file.getName();
			localPath = filePath;
		}

		@Override
		public void run() {
			try {
				Socket socket = new Socket(ChatSocket.fileServerHost, 8205);
				OutputStream os = socket.getOutputStream();
				InputStream is = socket.getInputStream();
				DataOutputStream das = new DataOutputStream(os);
				// writeUTF sends a two-byte length and then the header; the file bytes follow with
				// no size, so closing the stream marks the end of the file.
				das.writeUTF("up:::" + remoteName);
				FileInputStream fis = new FileInputStream(new File(localPath));
				byte[] buffer = new byte[1024];
				int readCount;
				int totalSize = 0;
				while ((readCount = fis.read(buffer)) != -1) {
					os.write(buffer, 0, readCount);
					totalSize += readCount;
					// fileSize is a float, so this is percent of bytes sent: for a 2048-byte file,
					// the first 1024-byte chunk reports 50 and the second 100, which closes the
					// dialog. An empty file sends no progress.
					messageHandler.sendMessage(
							messageHandler.obtainMessage(3, "" + (int) (totalSize / fileSize * 100)));
				}
				fis.close();
				os.close();
				is.close();
				socket.close();
				// Sent only after a complete upload, so the partner is told about a file that is
				// already stored.
				ChatSocket.send("file:::" + remoteName);
			} catch (Exception e) {
				messageHandler.obtainMessage(1, "사진전송실패").sendToTarget();
			}
		}
	}

	// Keeps the chat connection alive while the screen is paused
	class PingThread extends Thread {
		@Override
		public void run() {
			// Checked after each sleep, so the loop ends on its first check after running becomes
			// true.
			while (!running) {
				ChatSocket.send("ping:::");
				try {
					// Sleeps 240000 ms, which is four minutes, between pings.
					Thread.sleep(240000);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Posts to a URL that already carries the encrypted request and passes the first line of the
	 * reply to messageHandler under the given what code.
	 */
	public class HttpPostThread extends Thread {
		String url;
		int messageWhat;

		HttpPostThread(String url, int messageWhat) {
			this.url = url;
			this.messageWhat = messageWhat;
		}

		@Override
		public void run() {
			String responseMsg;
			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost post = new HttpPost(url);
				post.setEntity(new UrlEncodedFormEntity(postParams));
				HttpResponse response = httpClient.execute(post);
				BufferedReader bufreader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				// Only the first line of the response body is read; a reply with no lines sends
				// nothing to the handler.
				responseMsg = bufreader.readLine();
				bufreader.close();
				if (responseMsg != null) {
					messageHandler.sendMessage(messageHandler.obtainMessage(messageWhat, responseMsg));
				}
			} catch (Exception e) {
			}
		}
	}

	// what: 0 = chat packet, 1 = failed photo send (toast text; closes the upload dialog), 2 = number request response,
	// 3 = upload progress
	@SuppressLint("HandlerLeak")
	Handler messageHandler = new Handler() {
		@Override
		@SuppressLint("MissingPermission")
		public void handleMessage(Message msg) {
			// Chat packets are "CODE:::payload"; only the first part after the separator is used,
			// so "TP:::a:::b" shows just "a".
			if (msg.what == 0) {
				String[] message = ((String) msg.obj).split(":::");
				// "T" is the server's echo of this side's own text, added as a "me" row and kept
				// in sentLog.
				if (message[0].equals("T")) {
					messages.add(new ChatMessage(0, "나: " + message[1], "", myGender));
					adapter.notifyDataSetChanged();
					try {
						sentLog += (message[1] + "\n");
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (message[0].equals("TP")) {
					// This exact partner text marks that the partner has left; it gets a type 4
					// row offering a memo and is not added to receivedLog.
					if (message[1].equals("대화방을 나갔습니다.")) {
						partnerLeft = true;
						messages.add(new ChatMessage(4, "상대방: " + message[1], "", partnerGender));
						adapter.notifyDataSetChanged();
					} else {
						messages.add(new ChatMessage(0, "상대방: " + message[1], "", partnerGender));
						adapter.notifyDataSetChanged();
						try {
							receivedLog += (message[1] + "\n");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					if (message[0].equals("FILE")) {
						messages.add(new ChatMessage(1, "상대방: 사진을 전송했습니다.", message[1], partnerGender));
						adapter.notifyDataSetChanged();
					} else if (message[0].equals("FILEME")) {
						messages.add(new ChatMessage(0, "나: 사진을 전송했습니다.", "", myGender));
						adapter.notifyDataSetChanged();
					} else if (message[0].equals("GIFTP")) {
						messages.add(new ChatMessage(2, "알림: 상대방이 선물을 전송했습니다.", "", "N"));
						adapter.notifyDataSetChanged();
					} else if (message[0].equals("GIFT")) {
						messages.add(new ChatMessage(2, "알림: 상대방에게 선물을 전송했습니다.", "", "N"));
						adapter.notifyDataSetChanged();
					} else if (message[0].equals("CQ")) {
						messages.add(new ChatMessage(0, "알림: 상대방에게 폰팅 전화를 겁니다.", "", "N"));
						adapter.notifyDataSetChanged();
					} else if (message[0].equals("CQP")) {
						try {
							// When "CQP" arrives, this side asks the server for a call number for
							// its own mobile number; the reply comes back as what 2.
							String json = "{\"action\":\"050num\",\"actionType\":\"set\",\"mobile\":\""
									+ URLEncoder.encode(mobile) + "\"}";
							String v = Crypto.encode(new Crypto(encKey).encrypt(json));
							String url = serverUrl + "?v=" + v + "&t=" + userId;
							new HttpPostThread(url, 2).start();

							messages.add(new ChatMessage(0, "알림: 상대방이 폰팅 전화를 겁니다.", "", "N"));
							adapter.notifyDataSetChanged();
						} catch (Exception e) {
						}
					} else if (message[0].equals("CRD")) {
						String phone = message[1];
						// The number is dialled only if it is all digits; for example, "12ab" is
						// rejected with a toast.
						if (Pattern.compile("[0-9]+", Pattern.CASE_INSENSITIVE).matcher(phone).matches()) {
							// ACTION_CALL dials at once without a confirmation screen, which needs
							// the call permission; hence the suppression on handleMessage.
							startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)));
						} else {
							Toast.makeText(ChatActivity.this, "상대방 시스템 문제로 폰팅 불가능합니다.", Toast.LENGTH_SHORT).show();
						}
					}
				}
			} else if (msg.what == 1) {
				String text = (String) msg.obj;
				Toast.makeText(ChatActivity.this, text, Toast.LENGTH_SHORT).show();
				// A failed upload also closes the progress dialog that onActivityResult opened.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} else if (msg.what == 2) {
				String result = msg.obj.toString();
				try {
					JSONObject obj = new JSONObject(result);
					// On success, the number is stored for release in onPause, sent to the partner
					// as "crd:::number", and marked as registered.
					if (obj.getString("result").equals("success")) {
						phoneNumber = obj.getString("number");
						ChatActivity.this.sendMessage("crd:::" + phoneNumber);
						callRegistered = true;
					}
				} catch (Exception e) {
				}
			} else if (msg.what == 3) {
				// Progress arrives as a string percent from FileUploadThread; the dialog closes
				// once it reaches 100 or more.
				int progress = Integer.parseInt((String) msg.obj);
				progressDialog.setProgress(progress);
				if (progress >= 100) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			}
		}
	};
}
