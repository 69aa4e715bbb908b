package kr.co.brabevex.chat.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Pattern;

import kr.co.brabevex.chat.R;
import kr.co.brabevex.chat.ChatConfig;
import kr.co.brabevex.chat.chatstore.ChatMessenger;
import kr.co.brabevex.chat.chatstore.ChatSocket;
import kr.co.brabevex.chat.chatstore.FriendManager;
import kr.co.brabevex.chat.around.AroundActivity;
import kr.co.brabevex.chat.common.manager.AdManager;
import kr.co.brabevex.chat.common.session.Callback;
import kr.co.brabevex.chat.common.session.UserPrefs;
import kr.co.brabevex.chat.common.billing.DeviceUtils;
import kr.co.brabevex.chat.common.billing.Crypto;
import kr.co.brabevex.chat.common.billing.SecurityCheck;
import kr.co.brabevex.chat.firebase.token.FcmTokenFetcher;
import kr.co.brabevex.chat.market.MarketActivity;
import kr.co.brabevex.chat.message.MessageListActivity;
import kr.co.brabevex.chat.profile.ProfileActivity;
import kr.co.brabevex.chat.talk.TalkActivity;
import kr.co.brabevex.chat.talk.popup.PopupDialogs;
import com.network.http.MultipartUploader;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.json.JSONObject;

public class MainActivity extends TabActivity {
	private Context context = this;
	UserPrefs prefs;
	private boolean tabReselect = false;

	public static AdManager adManager;
	static View adsView;

	private TabHost tabHost;
	private String baseUrl = ChatConfig.chatUrl;
	public static String regId = "";

	public static Thread initThread = new Thread();
	LocationListener locationListener;
	private LocationManager locationManager;
	String token = "";
	private String pendingTab = null;

	/**
	 * A "tab" extra overrides any parked tab. The tag is applied at once if the tabs exist,
	 * otherwise kept in pendingTab until setupTabs calls this again.
	 */
	private void handleIntent(Intent intent) {
		try {
			String tab = pendingTab;
			if (intent.hasExtra("tab")) {
				tab = intent.getExtras().getString("tab");
			}
			if (tab != null) {
				if (tabHost != null) {
					tabHost.setCurrentTabByTag(tab);
					pendingTab = null;
				} else {
					pendingTab = tab;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setRegId(String id) {
		regId = id;
	}

	/**
	 * The notice fetch and login run only after an FCM token arrives. If Play Services is missing,
	 * neither runs during this launch.
	 */
	private void setupApp() {
		adsView = findViewById(R.id.ads);
		adManager.getAdController().setAdsContainer(R.id.ads);
		prefs = UserPrefs.getInstance(context);
		FriendManager.loadFriends(context);
		setupTabs();
		if (checkPlayServices()) {
			FcmTokenFetcher.getInstance().fetchToken(new Callback() {
				@Override
				public void accept(Object pushToken) {
					MainActivity.this.setRegId((String) pushToken);
					checkNotice();
					login();
				}
			});
		}
		refreshHandler.sendEmptyMessage(0);
	}

	@SuppressLint("InflateParams")
	private void setupTabs() {
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();

		View tab0 = LayoutInflater.from(tabHost.getContext()).inflate(R.layout.tab0, null);
		TabSpec spec0 = tabHost.newTabSpec("chat").setIndicator(tab0);
		Intent a0 = new Intent(this, ChatEnterActivity.class);
		a0.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		spec0.setContent(a0);
		tabHost.addTab(spec0);

		View tab1 = LayoutInflater.from(tabHost.getContext()).inflate(R.layout.tab1, null);
		TabSpec spec1 = tabHost.newTabSpec("talk").setIndicator(tab1);
		Intent a1 = new Intent(this, TalkActivity.class);
		a1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		spec1.setContent(a1);
		tabHost.addTab(spec1);

		View tab2 = LayoutInflater.from(tabHost.getContext()).inflate(R.layout.tab2, null);
		TabSpec spec2 = tabHost.newTabSpec("market").setIndicator(tab2);
		Intent a2 = new Intent(this, MarketActivity.class);
		a2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		spec2.setContent(a2);
		tabHost.addTab(spec2);

		View tab3 = LayoutInflater.from(tabHost.getContext()).inflate(R.layout.tab3, null);
		TabSpec spec3 = tabHost.newTabSpec("around").setIndicator(tab3);
		Intent a3 = new Intent(this, AroundActivity.class);
		spec3.setContent(a3);
		tabHost.addTab(spec3);

		View tab4 = LayoutInflater.from(tabHost.getContext()).inflate(R.layout.tab4, null);
		TabSpec spec4 = tabHost.newTabSpec("message").setIndicator(tab4);
		Intent a4 = new Intent(this, MessageListActivity.class);
		a4.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		spec4.setContent(a4);
		tabHost.addTab(spec4);

		View tab5 = LayoutInflater.from(tabHost.getContext()).inflate(R.layout.tab5, null);
		TabSpec spec5 = tabHost.newTabSpec("more").setIndicator(tab5);
		Intent a5 = new Intent(this, MoreActivity.class);
		a5.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		a5.putExtra("action", "more");
		spec5.setContent(a5);
		tabHost.addTab(spec5);
		setTitle("채팅");
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {

				// Tab indices are fixed by the order in setupTabs: 0 chat, 1 talk, 2 market, 3
				// around, 4 message, 5 more. Reordering tabs there breaks every index test in this
				// listener. The ad sequence starts on tabs 1 to 3 unless the change comes from a
				// reselect.
				if ((tabHost.getCurrentTab() == 1 || tabHost.getCurrentTab() == 2 || tabHost.getCurrentTab() == 3) && !tabReselect) {
					adManager.startAdSequence();
				} else {

					// A reselect passes through tab 5, where the flag stays true, and ends here on
					// tab 1 or 2. There the flag is cleared, so the reload shows no extra ad.
					if (tabHost.getCurrentTab() == 1 || tabHost.getCurrentTab() == 2) {
						tabReselect = false;
					}
				}
				// Tapping the already selected tab switches away and back to reload it
				if (tabHost.getCurrentTab() == 1) {
					// Listeners are rebound on every change because the click action depends on
					// whether this tab is currently selected. A custom click listener replaces the
					// widget's own switching, so the other branch must call setCurrentTab itself.
					tabHost.getTabWidget().getChildAt(1).setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							tabReselect = true;
							// For example, tapping talk while on talk sets the flag, then moves to
							// tab 5 and back to 1. That gives two onTabChanged calls, and neither
							// starts the ad sequence.
							tabHost.setCurrentTab(5);
							tabHost.setCurrentTab(1);
						}
					});
				} else {
					tabHost.getTabWidget().getChildAt(1).setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							tabReselect = false;
							tabHost.setCurrentTab(1);
						}
					});
				}
				if (tabHost.getCurrentTab() == 2) {
					tabHost.getTabWidget().getChildAt(2).setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							tabReselect = true;
							tabHost.setCurrentTab(5);
							tabHost.setCurrentTab(2);
						}
					});
				} else {
					tabHost.getTabWidget().getChildAt(2).setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							tabReselect = false;
							tabHost.setCurrentTab(2);
						}
					});
				}
				if (tabHost.getCurrentTab() == 4) {
					tabHost.getTabWidget().getChildAt(4).setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							// Unlike tabs 1 and 2, this reselect leaves tabReselect untouched. Tab
							// 4 never starts the ad sequence, so no flag is needed.
							tabHost.setCurrentTab(5);
							tabHost.setCurrentTab(4);
						}
					});
				} else {
					tabHost.getTabWidget().getChildAt(4).setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							tabHost.setCurrentTab(4);
						}
					});
				}
				String sTitle = "";
				switch (tabHost.getCurrentTab()) {
					case 0:
						sTitle = "채팅";
						break;
					case 1:
						sTitle = "토크";
						break;
					case 2:
						sTitle = "장터";
						break;
					case 3:
						sTitle = "주변";
						break;
					case 4:
						sTitle = "쪽지";
						break;
					case 5:
						sTitle = "더보기";
						break;
					default:
						sTitle = "즐톡";
				}

				setTitle(sTitle);
				// The banner shows on tabs 1 to 4, one more tab than the set that starts the ad
				// sequence.
				adsView.setVisibility(((tabHost.getCurrentTab() == 1) || (tabHost.getCurrentTab() == 2)
						|| (tabHost.getCurrentTab() == 3) || (tabHost.getCurrentTab() == 4)) ? View.VISIBLE : View.GONE
				);
			}
		});
		// Runs only after the tabs exist, so a "tab" extra from the launch intent can select one.
		// Earlier calls only park the value in pendingTab.
		handleIntent(getIntent());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DeviceUtils.setSecureFlag(this);
		setContentView(R.layout.activity_main);
		// adManager is assigned before any branch that may finish(), so onPause and onDestroy
		// always find it set.
		adManager = new AdManager(this);
		adManager.initAds();
		// && binds tighter than ||, so missing permissions only count on API 23 and later.
		// Declining the agreement always leads to PermissionActivity.
		if (!DeviceUtils.isAgreedAndPermitted(context) || !DeviceUtils.hasAllPermissions(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			startActivity(new Intent(context, PermissionActivity.class));
		} else if (DeviceUtils.isEmulator() || SecurityCheck.isTampered()) {
			Toast.makeText(context, "오류가 발생하여 종료됩니다.(오류코드:1)", Toast.LENGTH_SHORT).show();
		} else if (!DeviceUtils.hasAutoFocusCamera(context)) {
			Toast.makeText(context, "오류가 발생하여 종료됩니다.(오류코드:3)", Toast.LENGTH_SHORT).show();
		} else if (!DeviceUtils.isValidApp(context)) {
			Toast.makeText(context, "서비스 이용이 중지되었습니다.", Toast.LENGTH_SHORT).show();
		} else {
			setupApp();
			return;
		}
		finish();
	}

	private boolean checkPlayServices() {
		GoogleApiAvailability gmsAvailability = GoogleApiAvailability.getInstance();
		int resultCode = gmsAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			// A resolvable error shows the system dialog but still returns false. Token fetch and
			// login are skipped until the activity is created again.
			if (gmsAvailability.isUserResolvableError(resultCode))
				gmsAvailability.getErrorDialog(this, resultCode, 0).show();
			else {
				finish();
			}
			return false;
		}
		return true;
	}

	private void checkNotice() {
		new AsyncTask<Void, Void, String>() {
			ProgressDialog progressDialog;

			protected String fetchNotice(Void... params) {
				try {
					MultipartUploader multipartUploader = new MultipartUploader(context);
					multipartUploader.setUrl(baseUrl.replace("http://", "https://"));
					multipartUploader.setMultipart(true);
					multipartUploader.addParam("action", "notice");
					multipartUploader.addParam("app", "zultalkchat");
					multipartUploader.addParam("version", Integer.toString(DeviceUtils.getVersionCode(context)));
					multipartUploader.execute();
					return multipartUploader.getResponse();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			protected void onNoticeResult(String result) {
				try {
					// A null result from a failed fetch throws here and lands in the catch. The
					// progress dialog below is still dismissed.
					JSONObject json = new JSONObject(result);
					if (json.has("talkCnt")) {
						ChatConfig.talkPageSize = json.getInt("talkCnt");
					}
					if (json.has("marketCnt")) {
						ChatConfig.marketPageSize = json.getInt("marketCnt");
					}
					ChatConfig.profileImageUrl = json.optString("profileImgUrl", "");
					ChatConfig.talkImageUrl = json.optString("talkImgUrl", "");
					ChatConfig.marketImageUrl = json.optString("marketImgUrl", "");
					ChatConfig.chatImageUrl = json.optString("chatImgUrl", "");
					ChatConfig.messagePoint = json.optInt("messagePoint", 90);
					ChatConfig.talkEventPoint = json.optInt("talkEventPoint", 100);
					// adList, chatNoti, chatUrl and pattern are required. If one is missing, the
					// fields set before it stay applied and the rest are skipped.
					String[] ads = json.getString("adList").split(",");
					for (int i = 0; i < ads.length; i++) {
						adManager.addAdNetwork(ads[i]);
					}
					if (json.has("version") || json.has("packageName")) {
						// When version is absent it defaults to 204, which never prompts. An empty
						// or matching packageName also does not prompt.
						int version = json.optInt("version", 204);
						final String packageName = json.optString("packageName", context.getPackageName());
						if (204 < version || (!packageName.isEmpty() && !packageName.equals(context.getPackageName()))) {
							new AlertDialog.Builder(context).setCancelable(false)
									.setTitle("업데이트 알림").setMessage("업데이트 버전이 있습니다.").setPositiveButton("확인", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
										}
									}).setNegativeButton("취소", null).create().show();
						}
					}
					if (json.has("toast")) {
						Toast.makeText(context, json.getString("toast"), Toast.LENGTH_SHORT).show();
					}
					prefs.setChatNotice(json.getString("chatNoti"));
					prefs.setChatNoticeUrl(json.getString("chatUrl"));
					if (!prefs.isAgreed()) {
						prefs.setAgreed(json.optBoolean("isAgreeDefault", false));
					}
					ChatSocket.pattern = Pattern.compile(json.getString("pattern"), Pattern.CASE_INSENSITIVE);
				} catch (Exception e) {
					e.printStackTrace();
				}
				progressDialog.dismiss();
			}

			@Override
			protected String doInBackground(Void... params) {
				return fetchNotice(params);
			}

			@Override
			protected void onPostExecute(String result) {
				onNoticeResult(result);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage("서버에 접속 중입니다...");
				progressDialog.setCancelable(false);
				progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "취소", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancel(true);
						// Cancelling the notice fetch closes the whole activity. Cancelling login
						// below only stops the task.
						finish();
					}
				});
				progressDialog.show();
			}
		}.execute(null, null, null);
	}

	@SuppressLint("HandlerLeak")
	Handler refreshHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// Polling is held off while initThread runs, then repeats every 5000 ms. onPause
				// removes pending messages and onResume restarts them.
				if (initThread.isAlive()) {
					refreshHandler.sendEmptyMessageDelayed(0, 5000L);
					return;
				}
				// token stays empty until login succeeds, so early polls query with an empty
				// token.
				ChatMessenger cm = new ChatMessenger(context, token);
				int cnt = cm.getUnreadCount();

				LinearLayout cntWrap = (LinearLayout) findViewById(R.id.cntWrap);
				int padding = computeCntPadding();
				cntWrap.setPadding(padding, DeviceUtils.dpToPx(context, 6), 0, 0);

				TextView msgCnt = (TextView) findViewById(R.id.cnt);
				if (cnt == 0) {
					if (msgCnt.getVisibility() != View.GONE) {
						msgCnt.setVisibility(View.GONE);
					}
				} else {
					msgCnt.setVisibility(View.VISIBLE);
					msgCnt.setText(cnt + "");
				}

				refreshHandler.sendEmptyMessageDelayed(0, 5000L);
			}
		}
	};

	/**
	 * This assumes six tabs of equal width and places the badge at the middle of tab 4, the
	 * message tab. For example, at 1080 px: 1080/6 = 180, and 180*4 + 90 = 810.
	 */
	public int computeCntPadding() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int screenWidthPx = metrics.widthPixels;
		int tabWidthPx = screenWidthPx / 6;
		return tabWidthPx * 4 + tabWidthPx / 2;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adManager != null) {
			adManager.onDestroy();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		adManager.onPause();
		try {
			locationManager.removeUpdates(locationListener);
		} catch (Exception e) {
		}
		refreshHandler.removeMessages(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		adManager.onResume();
		updateLocation();
		refreshHandler.sendEmptyMessage(0);
	}

	public MainActivity() {
		// The listener is built in the constructor so it exists before onResume registers it and
		// before onPause removes it.
		locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {

				ChatConfig.latitude = location.getLatitude();
				ChatConfig.longitude = location.getLongitude();
			}

			@Override
			public void onProviderDisabled(String provider) {

			}

			@Override
			public void onProviderEnabled(String provider) {

			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {

			}
		};
	}

	@SuppressLint("MissingPermission")
	public void updateLocation() {
		Location loc = null;
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			// Network updates come at most every 30 s and 100 m. GPS, at 0 ms and 10 m, is used
			// only if the network request throws.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000, 100, locationListener);
			loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
			try {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 10, locationListener);
				loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			} catch (Exception e2) {
			}
		}
		// The last known fix seeds the coordinates until the listener delivers a new one. A null
		// fix leaves the previous values.
		if (loc != null) {

			ChatConfig.latitude = loc.getLatitude();

			ChatConfig.longitude = loc.getLongitude();
		}
	}

	public void login() {
		new AsyncTask<Void, Void, String>() {
			ProgressDialog progressDialog;

			@SuppressLint("MissingPermission")
			protected String doLogin(Void... params) {
				try {
					TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					String deviceId = null;
					try {
						deviceId = tm.getDeviceId();
					} catch (SecurityException e) {
						// Android 10 and later keep the device id from ordinary apps: ANDROID_ID below
					}
					String name = Build.PRODUCT;
					String operator = tm.getSimOperator();
					String mobile = tm.getLine1Number();
					String mobileCompany = "";
					int network = tm.getNetworkType();
					String country = tm.getNetworkCountryIso();
					if (deviceId == null) {
						deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
					}
					// These are substring checks taken in order, so an operator string matching
					// several codes gets the first match. An empty operator yields the literal
					// string "null".
					if (operator.contains("05")) {
						mobileCompany = "SKT";
					} else if (operator.contains("08") || operator.contains("02") || operator.contains("04")) {
						mobileCompany = "KTF";
					} else if (operator.contains("06")) {
						mobileCompany = "LG";
					} else {
						mobileCompany = "null";
					}
					// A missing line number falls back to the product name, so "mobile" is never
					// null in the payload.
					if (mobile == null) {
						mobile = Build.PRODUCT;
					}
					String email = DeviceUtils.getGoogleAccount(context);
					prefs.setMobile(mobile);
					ChatSocket.deviceId = deviceId;
					JSONObject json = new JSONObject();
					json.put("action", "login");
					json.put("deviceId", deviceId);
					json.put("mobile", mobile);
					json.put("email", email);
					json.put("network", network);
					json.put("country", country);
					json.put("device", name);
					json.put("mobileCompany", mobileCompany);
					json.put("latitude", ChatConfig.latitude);
					json.put("longitude", ChatConfig.longitude);
					json.put("version", DeviceUtils.getVersionCode(context));
					json.put("app", "zultalkchat");
					// The login payload is sent encrypted and Base64-encoded
					String original = json.toString();
					String key = "CHANGE_ME_32_BYTE_ENCRYPTION_KEY";
					Crypto crypto = new Crypto(key);
					byte[] encBytes = crypto.encrypt(original);
					String encStr = Crypto.encode(encBytes);
					MultipartUploader multipartUploader = new MultipartUploader(context);
					multipartUploader.setUrl(baseUrl.replace("http://", "https://"));
					multipartUploader.setMultipart(true);
					multipartUploader.addParam("v", encStr);
					// regId is sent as its own parameter, outside the encrypted payload.
					multipartUploader.addParam("regId", regId);
					multipartUploader.execute();
					return multipartUploader.getResponse();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			protected void onLoginResult(String result) {
				try {
					JSONObject json = new JSONObject(result);
					// userid, token, server, fileServer, status and xdate are required. If one is
					// missing, the error toast shows and the fields after it stay unset.
					String id = json.getString("userid");
					// Stored in the field so the unread-count poll uses the logged-in token.
					token = json.getString("token");
					ChatSocket.point = json.optInt("point", ChatSocket.point);
					prefs.setUserId(id);
					prefs.setToken(token);
					ChatSocket.serverHost = json.getString("server");
					ChatSocket.fileServerHost = json.getString("fileServer");
					ChatSocket.status = json.getString("status");
					ChatSocket.restrictedUntil = json.getString("xdate");
					ChatConfig.showExtraPayment = json.optBoolean("isShowExtraPayment", false);
					ChatMessenger cm = new ChatMessenger(context, token);
					cm.receiveMessages(id);
					if (json.has("toast")) {
						Toast.makeText(context, json.getString("toast"), Toast.LENGTH_SHORT).show();
					}
					// An age under 14 or an empty nickname sends the user to first-time profile
					// setup. Server nickname and intro are applied only to profiles that are
					// already complete.
					if (prefs.getAge() < 14 || prefs.getNickname().equals("")) {
						Intent i = new Intent(context, ProfileActivity.class);
						i.putExtra("action", "first");
						startActivity(i);
						// The dismiss is needed here because the return skips the one at the end.
						progressDialog.dismiss();
						finish();
						return;
					} else {
						if (json.has("nickname")) {
							prefs.setNickname(json.getString("nickname"));
						}
						if (json.has("intro")) {
							prefs.setIntro(json.getString("intro"));
						}
						if (json.optBoolean("isShowTalkEventDialog", false)) {

							PopupDialogs.showWritePrompt(context);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(context, "접속 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT).show();
				}
				progressDialog.dismiss();
			}

			@Override
			@SuppressLint("MissingPermission")
			protected String doInBackground(Void... params) {
				return doLogin(params);
			}

			@Override
			protected void onPostExecute(String result) {
				onLoginResult(result);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage("프로필 정보를 불러오는 중입니다..");
				progressDialog.setCancelable(false);
				progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "취소", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancel(true);
					}
				});
				progressDialog.show();
			}
		}.execute(null, null, null);
	}

}
