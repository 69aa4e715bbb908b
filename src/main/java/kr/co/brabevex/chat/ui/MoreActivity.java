/*
 * Serves several screens from one activity, chosen by the "action" intent extra: the "more" menu
 * strip, a guide with policy links, policy, warning, gift and notice pages, each loading a server
 * page into the WebView. Menu and guide buttons either open other activities or start new
 * instances of this same activity with a different action. Pages call back through the "HybridApp"
 * JavaScript bridge to show dialogs, close the screen, launch apps and refresh points. Withdrawal
 * sends an encrypted request in an AsyncTask and, on success, clears the session and restarts at
 * MainActivity. The userId and cryptKey loaded from UserPrefs in onCreate are shared by both
 * network requests and the bridge.
 */
package kr.co.brabevex.chat.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

import kr.co.brabevex.chat.ChatConfig;
import kr.co.brabevex.chat.R;
import kr.co.brabevex.chat.chatstore.ChatSocket;
import kr.co.brabevex.chat.common.BaseActivity;
import kr.co.brabevex.chat.common.billing.DeviceUtils;
import kr.co.brabevex.chat.common.session.UserPrefs;
import kr.co.brabevex.chat.profile.ProfileActivity;
import com.network.http.MultipartUploader;
import kr.co.brabevex.chat.common.billing.Crypto;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class MoreActivity extends BaseActivity {
	Context context = this;
	String baseUrl = ChatConfig.chatUrl;
	UserPrefs session;
	/**
	 * Session token, used as the Crypto key for both the withdrawal request and the point refresh.
	 */
	String cryptKey = "";
	String userId = "none";

	WebView webView;
	/**
	 * Read once in onCreate and checked again in onBackPressed; every caller must supply the
	 * "action" extra, since onCreate calls equals on it directly.
	 */
	String action;
	// title bar
	LinearLayout titleBarLayout = null;
	TextView titleText = null;
	ImageView closeButton = null;
	// more
	LinearLayout moreLayout = null;
	Button settingButton = null, chargeButton = null, informationButton = null, warningButton = null;
	// guide
	LinearLayout guideLayout = null;
	Button agreeButton1 = null, agreeButton2 = null, agreeButton3 = null, agreeButton4 = null, recommendButton = null, withdrawButton = null;


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so these two calls have to stay
		// above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		DeviceUtils.setSecureFlag(this);
		setContentView(R.layout.activity_more);
		session = UserPrefs.getInstance(context);
		cryptKey = session.getToken();
		userId = session.getUserId();
		
		// title bar
		titleBarLayout = (LinearLayout)findViewById(R.id.titleBar);
		titleText = (TextView)findViewById(R.id.title);
		closeButton = (ImageView)findViewById(R.id.close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// more
		moreLayout = (LinearLayout)findViewById(R.id.more);
		// Must run after moreLayout is looked up, because it replaces that view's layout params.
		adjustLayout();
		settingButton = (Button)findViewById(R.id.setting);
		chargeButton = (Button)findViewById(R.id.charge);
		informationButton = (Button)findViewById(R.id.information);
		warningButton = (Button)findViewById(R.id.warning);
			
		settingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MoreActivity.this, ProfileActivity.class);
				intent.putExtra("action", "profile");
				startActivity(intent);
			}
		});
		chargeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MoreActivity.this, ChargeActivity.class);
				startActivity(intent);
			}
		});
		informationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts a fresh instance of this activity on top of the current one; Back on that
				// instance finishes it and returns here.
				Intent intent = new Intent(MoreActivity.this, MoreActivity.class);
				intent.putExtra("action", "guide");
				startActivity(intent);
			}
		});
		warningButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MoreActivity.this, MoreActivity.class);
				intent.putExtra("action", "warning");
				startActivity(intent);
			}
		});

		guideLayout = (LinearLayout)findViewById(R.id.guideTop);
		agreeButton1 = (Button)findViewById(R.id.btn_agree1);
		agreeButton2 = (Button)findViewById(R.id.btn_agree2);
		agreeButton3 = (Button)findViewById(R.id.btn_agree3);
		agreeButton4 = (Button)findViewById(R.id.btn_agree4);
		recommendButton = (Button)findViewById(R.id.btn_recom);
		withdrawButton = (Button)findViewById(R.id.btn_withdraw);
		
		agreeButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MoreActivity.this, MoreActivity.class);
				intent.putExtra("action", "agree1");
				startActivity(intent);
			}
		});
		agreeButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MoreActivity.this, MoreActivity.class);
				intent.putExtra("action", "agree2");
				startActivity(intent);
			}
		});
		agreeButton3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MoreActivity.this, MoreActivity.class);
				intent.putExtra("action", "agree3");
				startActivity(intent);
			}
		});
		agreeButton4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MoreActivity.this, MoreActivity.class);
				intent.putExtra("action", "agree4");
				startActivity(intent);
			}
		});
		recommendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds the invite text with a store link keyed by this app's package name, so
				// the link follows the build's application id.
				DeviceUtils.shareToKakao(context, "즐톡으로 새로운 주변친구들을 만들어 보세요.\n" + "https://play.google.com/store/apps/details?id=" + getPackageName());
			}
		});
		withdrawButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Withdrawal starts only from the positive button; the negative button and outside
				// taps just close the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(context)
					.setTitle("회원탈퇴")
					.setMessage("정말로 탈퇴하시겠습니까?")
					.setCancelable(true)
	                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                		withdraw();
	                    }
	                })
	                .setNegativeButton("취소", new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    	dialog.cancel();
	                    }
	                });
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		
		// webview
		webView = (WebView)findViewById(R.id.webview);
		// Page scripts reach AndroidBridge under the name "HybridApp", so the server pages and
		// this name must match.
		webView.addJavascriptInterface(new AndroidBridge(), "HybridApp");
		webView.setVerticalScrollBarEnabled(false);
		webView.setBackgroundColor(Color.parseColor("#F7F7F0"));
		webView.setWebViewClient(new UrlWebViewClient());
		webView.setWebChromeClient(new JsDialogChromeClient());
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDatabasePath(this.getFilesDir().getParent() + "/databases/");
		webSettings.setDomStorageEnabled(true);
		// Replaces the default agent string entirely rather than appending to it.
		webSettings.setUserAgentString("androidXzultalk");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// setMixedContentMode and its constants exist only from API 21, hence the version
			// guard.
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		
		Intent intent = getIntent();
		action = intent.getStringExtra("action");
		// Only "more" hides the title bar and shows the menu strip, and only "guide" shows the
		// guide buttons. The "more" URL also carries userId and the socket status, and "gift"
		// carries userId; the other pages send only the version code.
		if (action.equals("more")) {
			titleBarLayout.setVisibility(View.GONE);
			moreLayout.setVisibility(View.VISIBLE);
			setTitle("더보기");
			titleText.setText("더보기");
			webView.loadUrl(baseUrl + "webview/more.php?version=" + DeviceUtils.getVersionCode(this) + "&userid=" + userId + "&status=" + ChatSocket.status);
		} else if (action.equals("guide")) {
			guideLayout.setVisibility(View.VISIBLE);
			setTitle("이용안내");
			titleText.setText("이용안내");
			webView.loadUrl(baseUrl + "webview/information.php?view=guide&version=" + DeviceUtils.getVersionCode(this));
		} else if (action.equals("agree1")) {
			setTitle("이용약관");
			titleText.setText("이용약관");
			webView.loadUrl(baseUrl + "webview/information.php?view=agreement&version=" + DeviceUtils.getVersionCode(this));
		} else if (action.equals("agree2")) {
			setTitle("위치기반서비스 이용약관");
			titleText.setText("위치기반서비스 이용약관");
			webView.loadUrl(baseUrl + "webview/information.php?view=location&version=" + DeviceUtils.getVersionCode(this));
		} else if (action.equals("agree3")) {
			setTitle("개인정보처리방침");
			titleText.setText("개인정보처리방침");
			webView.loadUrl(baseUrl + "webview/information.php?view=privacy&version=" + DeviceUtils.getVersionCode(this));
		} else if (action.equals("agree4")) {
			setTitle("개인정보수집이용");
			titleText.setText("개인정보수집이용");
			webView.loadUrl(baseUrl + "webview/information.php?view=collection&version=" + DeviceUtils.getVersionCode(this));
		} else if (action.equals("warning")) {
			setTitle("권고사항");
			titleText.setText("권고사항");
			webView.loadUrl(baseUrl + "webview/information.php?view=warning&version=" + DeviceUtils.getVersionCode(this));
		} else if (action.equals("gift")) {
			setTitle("선물하기");
			titleText.setText("선물하기");
			webView.loadUrl(baseUrl + "webview/gift.php?version=" + DeviceUtils.getVersionCode(this) + "&userid=" + userId);
		} else {
			String url = null;
			// Only "noticeView" sets a URL, taken from the caller's "url" extra.
			if (action.equals("noticeView")) {
				setTitle("공지사항");
				titleText.setText("공지사항");
				url = intent.getStringExtra("url");
			}
			webView.loadUrl(url);
		}
	}
	
	public void adjustLayout() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		// Height is width / 6 / 17 * 16 in integer steps, e.g. width 1080 gives 180, then 10 after
		// truncation, then 160 pixels. The blanks get width / 12 (90 for 1080) and a 1-pixel
		// bottom margin.
		moreLayout.setLayoutParams(new LinearLayout.LayoutParams(width, width / 6 / 17 * 16));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width / 12, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		params.setMargins(0, 0, 0, 1);
		findViewById(R.id.blank1).setLayoutParams(params);
		findViewById(R.id.blank2).setLayoutParams(params);
	}

	private void withdraw() {
		// onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker
		// thread, so the progress dialog is shown before the request and dismissed after it.
		new AsyncTask<Void, Void, String>() {
			private ProgressDialog progressDialog;
			@Override
		    @SuppressLint("InlinedApi") 
			protected void onPreExecute() {
				progressDialog = new ProgressDialog(context);
				progressDialog.setCancelable(false);
				progressDialog.setMessage("처리중입니다...");
				// An AlertDialog button click also dismisses the dialog, and cancel(true) makes
				// AsyncTask skip onPostExecute, so a cancelled withdrawal shows no result toast.
				progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "취소", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancel(true);
					}
				});
				progressDialog.show();
			}
			@Override
		    protected String doInBackground(Void... params) {
				String responseBody = null;
				try {
					JSONObject json = new JSONObject();
					json.put("action", "withdraw");
					json.put("actionType", "withdraw");
					json.put("userid", userId);
					// The JSON payload is encrypted with the session token and sent as "v", with
					// userId in clear as "t". The same v/t scheme is used by updatePoint.
					String v = Crypto.encode(new Crypto(cryptKey).encrypt(json.toString()));
					MultipartUploader multi = new MultipartUploader(context);
					multi.setUrl(baseUrl);
					multi.setMultipart(true);
					multi.addParam("v", v);
					multi.addParam("t", userId);
					multi.execute();
					responseBody =  multi.getResponse();
				} catch (Exception e) {
				}
				// Stays null when any step throws, since the catch block swallows the exception.
				return responseBody;
			}
			@Override
		    @SuppressLint("InlinedApi") 
			protected void onPostExecute(final String responseBody) {
				progressDialog.dismiss();
				try {
					// A null or non-JSON body throws here and falls through to the generic error
					// toast.
					JSONObject json = new JSONObject(responseBody);
					if (json.getString("result").equals("success")) {
						session.clear();
						Intent intent = new Intent(context, MainActivity.class);
						// FLAG_ACTIVITY_CLEAR_TASK needs API 11, so older devices just finish this
						// screen. Newer ones start MainActivity in a cleared task so Back cannot
						// return to screens of the removed account.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
							finish();
						} else {
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						}
						context.startActivity(intent);
						Toast.makeText(context, "회원 탈퇴처리 되었습니다.", Toast.LENGTH_SHORT).show();
					} else {
						// Prefers the server's "errorMsg" when present; otherwise it falls back to
						// the fixed message.
						String errorMsg = json.has("errorMsg") ? json.getString("errorMsg") : "회원 탈퇴 처리 중 오류가 발생하였습니다.";
						Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, "회원 탈퇴 처리 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute(null, null, null);
	}

	@Override
	public void onBackPressed() {
		// Any sub-screen simply finishes; only the "more" screen defers to the superclass's Back
		// handling.
		if (!action.equals("more")) {
			finish();
		} else {
			super.onBackPressed();
		}
	}
	
	private class AndroidBridge {
		@JavascriptInterface
		public void alert(String title, String msg) {
			LinearLayout popupView = (LinearLayout)View.inflate(context, R.layout.popup_alert, null);
			LinearLayout popupTitleWrap = (LinearLayout)popupView.findViewById(R.id.popup_titleWrap);
			TextView popupTitle = (TextView)popupView.findViewById(R.id.popup_title);
			TextView popupMsg = (TextView)popupView.findViewById(R.id.popup_content);

			// An empty title hides the whole title row rather than showing a blank one.
			if (title.length() > 0) {
				popupTitleWrap.setVisibility(View.VISIBLE);
				popupTitle.setText(title);
			} else {
				popupTitleWrap.setVisibility(View.GONE);
			}
			popupMsg.setText(msg);
			
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			alertDialog.setView(popupView);
			alertDialog.setNeutralButton("확인", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialog.create();
			alertDialog.show();
			((View)popupView.getParent()).setPadding(0, 0, 0, 0);
		}
		@JavascriptInterface
		public String getUserid() {
			return userId;
		}
		@JavascriptInterface
		public void setMessage(String message) {
			// "giftok" first sends "gift:::" over the chat socket; every message, matched or not,
			// then closes the screen.
			if (message.equals("giftok")) {
				ChatSocket.send("gift:::");
			}
			finish();
		}
		@JavascriptInterface
		public void close() {
			((Activity)context).finish();
		}
		@JavascriptInterface
		public void app(String name) {
			// Launches the package if installed; otherwise it opens its store page through the
			// market scheme, using the name as the package id.
			if (appCheck(name)) {
				appRun(name);
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + name));
				context.startActivity(intent);
			}
		}
		@JavascriptInterface
		public boolean appCheck(String name) {
			// Linear scan over all installed packages, matching the package name exactly.
			List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(PackageManager.GET_ACTIVITIES);		
			for (int i = 0; packages.size() > i; i++) {
				if (packages.get(i).packageName.equals(name)) {
					return true;
				}
			}
			return false;
		}
		@JavascriptInterface
		public void appRun(String name) {
			// getLaunchIntentForPackage returns null when the package has no launcher activity,
			// and then nothing starts.
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(name);
			if (intent != null) context.startActivity(intent);
		}
		@JavascriptInterface
		public void toast(String msg) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
		@JavascriptInterface
		public void updatePoint() {
			// Runs on its own thread so the script call returns at once. ChatSocket.point changes
			// only on a "success" result, and any failure leaves the old value in place.
			new Thread() {
				public void run() {
					try { 
						String jsonString = "{\"action\":\"point\",\"userid\":\"" + userId + "\"}";
						String v = Crypto.encode(new Crypto(cryptKey).encrypt(jsonString));
						// Sends the encrypted payload as query parameters on a POST with no body,
						// unlike withdraw, which sends them as multipart fields.
						String url = baseUrl + "?v=" + v + "&t=" + userId;
						HttpClient client = new DefaultHttpClient();
						HttpPost post = new HttpPost(url);
						HttpResponse serverResponse = client.execute(post);
						String response = EntityUtils.toString(serverResponse.getEntity());
						JSONObject json = new JSONObject(response);
						if (json.getString("result").equals("success")) {
							ChatSocket.point = json.getInt("point");
						}
					} catch (Exception e) {
					}
				}
			}.start();
		}
	}
	private class UrlWebViewClient extends WebViewClient {
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Replaces the failed page with an empty one in the same colour set on the WebView, so
			// no error page shows.
			view.loadData("<html><style>html{background-color:#f7f7f0}</style></html>", "text/html", "utf-8");
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView's own loading. Links on the service domain load
			// here, and every other link goes to another app through ACTION_VIEW.
			if (isServiceHost(url)) {
				view.loadUrl(url);
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
			return true;
		}
		private boolean isServiceHost(String url) {
			String host = Uri.parse(url).getHost();
			// URLs with no authority, such as tel: or mailto:, have a null host and are treated as
			// external.
			if (host == null) {
				return false;
			}
			// Locale.US keeps lowercasing the same on every device locale. A suffix with a leading
			// dot accepts subdomains but not hosts that merely end in the same letters.
			host = host.toLowerCase(Locale.US);
			return host.equals("chatservice.example") || host.endsWith(".chatservice.example");
		}
	}
	private class JsDialogChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			// Shows page alerts as native dialogs under the app name. confirm() releases the page
			// script, which stays blocked until the JsResult is answered.
			new AlertDialog.Builder(view.getContext()).setTitle(R.string.app_name).setMessage(message)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					}).setCancelable(true).create().show();
			return true;
		}
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			// OK answers the page's confirm() with true and Cancel with false. Returning true
			// tells the WebView this client has taken over the dialog.
			new AlertDialog.Builder(view.getContext()).setTitle(R.string.app_name).setMessage(message)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.cancel();
						}
					}).create().show();
			return true;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With WebView history present, Back closes the screen instead of stepping back through
		// pages. Without history, the key goes to the superclass, which leads to onBackPressed.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
