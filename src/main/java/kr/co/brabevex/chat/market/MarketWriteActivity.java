/*
 * Lets a user write a market post of up to 200 characters, pick a category, optionally attach a
 * gallery image, and send it to the chat server. onCreate builds the form, loads a notice page
 * into a WebView and calls loadUserContent, which fetches the user's own post and fills in its
 * category and text. Sending builds a JSON write request, encrypts it with the user's token into
 * the v query parameter, and posts it on a background thread, as a multipart upload when an image
 * is attached. Both threads reply through handler, which shows the server's result, may update
 * ChatSocket.point, and can finish with RESULT_OK and the category for the list screen.
 */
package kr.co.brabevex.chat.market;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.network.http.MultipartUploader;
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import kr.co.brabevex.chat.ChatConfig;
import kr.co.brabevex.chat.R;
import kr.co.brabevex.chat.chatstore.ChatSocket;
import kr.co.brabevex.chat.common.billing.Crypto;
import kr.co.brabevex.chat.common.billing.DeviceUtils;
import kr.co.brabevex.chat.common.billing.FileUtil;
import kr.co.brabevex.chat.common.billing.ImageUtils;
import kr.co.brabevex.chat.common.session.UserPrefs;
import kr.co.brabevex.chat.wv.CAndroid;
import kr.co.brabevex.chat.wv.webChromeClient;
import kr.co.brabevex.chat.wv.webViewClient;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketWriteActivity extends Activity {
	
	Context context = this;
	/**
	 * Base URL for both the write request and the myTalk request; the WebView page is loaded from
	 * under ChatConfig.chatUrl as well.
	 */
	String serverUrl = ChatConfig.chatUrl;
	LinearLayout titleBar = null;
	TextView titleView = null;
	ImageView closeButton = null;
	WebView webView;
	
	String userKey = "";
	String userId = "";
	
	UserPrefs userSession;
	private ProgressDialog progressDialog;
	private HashMap<String, RadioButton> categoryRadios;
	
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	
	/**
	 * Absolute path of the resized PNG in the cache dir; null until an image has loaded, and its
	 * value decides which thread the send button starts.
	 */
	private String attachedImagePath = null;
	private String nickname;
	/**
	 * Current category key; after updateCategoryRadios runs it always names one of the radios, and
	 * it is sent with both the write and myTalk requests.
	 */
	private String category = "";
	
	EditText contentEdit;
	private TextView attachLabel;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("장터");
		// Called before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		DeviceUtils.setSecureFlag(this);
		
		setContentView(R.layout.activity_market_write);

		// Accounts with status "noe" or "nok" may not post: the screen closes before any setup.
		if (ChatSocket.status.equals("noe")) {
			Toast.makeText(context, "일시적으로 이용이 제한되었습니다.(" + ChatSocket.restrictedUntil + "까지)", Toast.LENGTH_SHORT).show();
			finish();
			return;
		} else if (ChatSocket.status.equals("nok")) {
			Toast.makeText(context, "로그인 되지 않았습니다.", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		titleBar = (LinearLayout) findViewById(R.id.titleBar);
		titleView = (TextView) findViewById(R.id.title);
		closeButton = (ImageView) findViewById(R.id.close);

		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		userSession = UserPrefs.getInstance(context);
		userKey = userSession.getToken();
		userId = userSession.getUserId();

		// Combines sex, age and nickname from UserPrefs; for example, sex "남", age 25 and nickname
		// "abc" give "[남25세]abc". The same string is sent as the post's nickname.
		nickname = "[" + userSession.getSex() + userSession.getAge() + "세]"
				+ userSession.getNickname();

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("전송중..");

		contentEdit = (EditText) findViewById(R.id.et_talk);
		attachLabel = (TextView) findViewById(R.id.tv_attach);

		TextView name = (TextView) findViewById(R.id.tv_name);
		name.setText(nickname);
		// Only the exact value "남" gets the first color; any other sex value gets the second.
		name.setTextColor(Color.parseColor((userSession.getSex().equals("남")) ? "#0052FE"
				: "#FC1EFD"));

		categoryRadios = new HashMap<String, RadioButton>();
		categoryRadios.put("mobile",
				(RadioButton) findViewById(R.id.category_mobile_rb));
		categoryRadios.put("computer",
				(RadioButton) findViewById(R.id.category_computer_rb));
		categoryRadios.put("elecron",
				(RadioButton) findViewById(R.id.category_electron_rb));
		categoryRadios.put("luxury",
				(RadioButton) findViewById(R.id.category_luxury_rb));
		categoryRadios.put("fashion",
				(RadioButton) findViewById(R.id.category_fashion_rb));
		categoryRadios.put("coupon",
				(RadioButton) findViewById(R.id.category_coupon_rb));
		categoryRadios.put("living",
				(RadioButton) findViewById(R.id.category_living_rb));
		categoryRadios.put("beauty",
				(RadioButton) findViewById(R.id.category_beauty_rb));
		categoryRadios.put("book",
				(RadioButton) findViewById(R.id.category_book_rb));
		categoryRadios.put("game",
				(RadioButton) findViewById(R.id.category_game_rb));
		categoryRadios.put("etc", (RadioButton) findViewById(R.id.category_etc_rb));

		// Each listener sets category and then lets updateCategoryRadios check the matching radio
		// and uncheck all the others.
		for (Map.Entry<String, RadioButton> entry : categoryRadios.entrySet()) {
			final String categoryKey = entry.getKey();
			RadioButton btn = entry.getValue();
			
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					category = categoryKey;
					updateCategoryRadios();
				}
			});
		}
						
		
		Intent intent = getIntent();
		// Uses the category passed by MarketActivity, or "etc" when none is passed. "all" is not a
		// radio key, so updateCategoryRadios turns it into "etc".
		category = intent.hasExtra("category") ? intent
				.getStringExtra("category") : "etc";

		updateCategoryRadios();

		Button galleryBtn = (Button) findViewById(R.id.bt_gallery);
		galleryBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				// Request code 1 is what onActivityResult checks for the picked image.
				startActivityForResult(intent, 1);
			}
		});

		Button sendBtn = (Button) findViewById(R.id.bt_send);
		sendBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Normalises category first, so an unknown or empty key is sent as "etc".
				updateCategoryRadios();

				String editContent = contentEdit.getText().toString();
				// Quotes are doubled before the length check, so each ' counts twice toward the
				// 200 limit; "it's" is checked as 5 characters.
				editContent = editContent.replace("'", "''");

				if (category == null || category.equals("")) {
					Toast.makeText(MarketWriteActivity.this, "카테고리를 선택해주세요.",
							Toast.LENGTH_SHORT).show();
					return;
				}

				if (editContent.length() < 1 || editContent.length() > 200) {
					Toast.makeText(MarketWriteActivity.this, "내용의 길이는 1~200자 입니다.",
							Toast.LENGTH_SHORT).show();
					return;
				}

				// With no pattern set, no content filter applies; otherwise a match anywhere in
				// the text blocks sending.
				if (ChatSocket.pattern != null) {
					Matcher m = ChatSocket.pattern.matcher(editContent);
					if (m.find()) {
						Toast.makeText(MarketWriteActivity.this, "부적합 내용입니다.",
								Toast.LENGTH_SHORT).show();
						return;
					}
				}

				try {
					// Content and nickname are percent-encoded as UTF-8 before going into the
					// JSON, so the server receives encoded strings inside the encrypted payload.
					editContent = URLEncoder.encode(editContent, "UTF-8");
					String enNickname = URLEncoder.encode(nickname, "UTF-8");

					JSONObject jo = new JSONObject();
					jo.put("action", "market");
					jo.put("actionType", "write");
					jo.put("userid", userId);
					jo.put("nickname", enNickname);
					jo.put("category", category);
					jo.put("content", editContent);

					jo.put("latitude", ChatConfig.latitude);
					jo.put("longitude", ChatConfig.longitude);

					String jsonMessage = jo.toString();

					// The JSON is encrypted with a Crypto keyed by the user's token, then encoded
					// to text for v; t carries the user id as is.
					Crypto c = new Crypto(userKey);
					String cryptoStr = Crypto.encode(c.encrypt(jsonMessage));
					String requestUrl = serverUrl + "?v=" + cryptoStr + "&t=" + userId;
					
					
					// Both threads send to the same URL and report back to handler with what 0.
					if (attachedImagePath != null) {
						ImageUploadThread t = new ImageUploadThread(requestUrl,
								attachedImagePath);
						t.start();
					} else {
						HttpRequestThread t = new HttpRequestThread(requestUrl, 0);
						t.start();
					}

					// handler dismisses this dialog when the reply or an empty failure message
					// arrives.
					progressDialog.show();

				} catch (Exception e) {
					
				}
			}
		});

		// The notice page runs with JavaScript enabled and can call a CAndroid object exposed
		// under the name "android".
		webView = (WebView) findViewById(R.id.webView);
		webView.setWebChromeClient(new webChromeClient(context));
		webView.setWebViewClient(new webViewClient(context));
		webView.addJavascriptInterface(new CAndroid(context), "android");
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(ChatConfig.chatUrl + "webview/marketNotice.php");

		imageLoader = ImageLoader.getInstance();
	    // Initialises the shared loader only if it has not been initialised yet.
	    if (!imageLoader.isInited()) {
	    	DeviceUtils.initImageLoader(context);
		}
	    
		// No memory or disc caching, so each pick decodes the file again, scaled exactly to the
		// requested size.
		displayOptions = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY)
				.resetViewBeforeLoading(false)
				.delayBeforeLoading(0)
				.cacheInMemory(false)
				.cacheOnDisc(false)
				.build();
		
		imageLoader.clearMemoryCache();

		// Called after the radios exist, because its result handler calls updateCategoryRadios.
		loadUserContent();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == 1) {
			handleImageResult(data);
		}
	}

	@SuppressWarnings("deprecation")
	private void handleImageResult(Intent data) {
		// FileUtil.getPath turns the picked content URI into a file path; a missing URI or
		// unresolved path shows an error and keeps any earlier attachment.
		String filePath = null;
		if (data.getData() != null)
			filePath = FileUtil.getPath(context, data.getData());

		if (filePath == null) {
			Toast.makeText(context, "이미지를 불러오는 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// Decode target size; the saved PNG is written from this scaled bitmap, not from the
		// original file.
		ImageSize imageSize = new ImageSize(360, 360);

		// load image
		String imageUri = "file://" + filePath;
		imageLoader.loadImage(imageUri, imageSize, displayOptions,
				new SimpleImageLoadingListener() {

					// Created in onLoadingStarted and dismissed in the complete, failed and
					// cancelled callbacks.
					ProgressDialog dialog;

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						super.onLoadingStarted(imageUri, view);

						dialog = new ProgressDialog(context);
						dialog.setMessage("Loading..");
						dialog.setCancelable(false);
						dialog.show();
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						HashCodeFileNameGenerator namer = new HashCodeFileNameGenerator();
						// The cache file name is derived from the URI, so picking the same file
						// again deletes and rewrites the earlier copy.
						String fileName = namer.generate(imageUri);
						try {
							File f = new File(context.getCacheDir(), fileName);
							if (f.exists()) 
								f.delete();
							f.createNewFile();
							// Rotates the bitmap by the orientation ImageUtils reports for the
							// source file, so the saved image matches how the photo was taken.
							Bitmap bitmap = ImageUtils.applyOrientation(
									loadedImage, ImageUtils.getOrientation(new File(Uri.parse(imageUri).getPath())));

							OutputStream out = new FileOutputStream(f);
							
							// PNG is lossless, so Android ignores the quality value 80.
							bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
							out.close();
							
							// Set only after the file is fully written; from then on the send
							// button uses ImageUploadThread.
							attachedImagePath = f.getAbsolutePath();
							attachLabel.setText("사진첨부: 첨부됨");
						} catch (Exception e) {
							Toast.makeText(context, "이미지를 불러오는 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
						}
						dialog.dismiss();
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						super.onLoadingFailed(imageUri, view, failReason);
						dialog.dismiss();
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						super.onLoadingCancelled(imageUri, view);
						dialog.dismiss();
					}
				});
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				try {
					// String.valueOf turns the null obj of an empty failure message into "null",
					// which is not a JSON object, so parsing throws and the generic error toast
					// appears.
					JSONObject jo = new JSONObject(String.valueOf(msg.obj));

					// getString throws when "result" is missing, which skips the point update and
					// the close step below.
					String result = jo.getString("result");

					Toast.makeText(MarketWriteActivity.this, result, Toast.LENGTH_LONG).show();

					if (jo.has("point")) {
						// The server may send a new point balance, which is stored in the shared
						// ChatSocket field.
						ChatSocket.point = jo.getInt("point");
					}

					// Closes unless the server sends close false, with a missing close counting as
					// true. The returned category lets MarketActivity reload on it.
					if (!jo.has("close")
							|| (jo.has("close") && jo.getBoolean("close"))) {
						Intent intent = new Intent();
						intent.putExtra("category", category);
						setResult(RESULT_OK, intent);
						finish();
					}

				} catch (JSONException e) {
					Toast.makeText(MarketWriteActivity.this, "전송 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
				}

				// The progress dialog is dismissed on every reply; a failed request sends an empty
				// one.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				break;

			default:
				break;
			}
		}
	};

	/**
	 * POSTs to the URL and sends only the first line of the reply to the handler under the given
	 * what code; an empty reply or a failure sends no text.
	 */
	public class HttpRequestThread extends Thread {
		String url;
		int what;

		HttpRequestThread(String url, int what) {
			this.url = url;
			this.what = what;
		}

		public void run() {
			try {
				
				// The POST has no body; the whole payload travels in the URL query.
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(url);

				HttpResponse response = httpclient.execute(httppost);
				BufferedReader in = new BufferedReader(new InputStreamReader(
						response.getEntity().getContent()));

				// Only the first line is read, so a reply spread over several lines is cut off
				// after line one.
				String temp = in.readLine();
				in.close();

				handler.sendMessage(handler.obtainMessage(what, temp));
			} catch (Exception e) {
				handler.sendEmptyMessage(what);
			}
		}
	}
	
	/**
	 * Streams the cached image as one multipart part named uploadedfile to the same URL and
	 * forwards the first reply line to handler as what 0; any exception sends an empty what 0
	 * message instead.
	 */
	public class ImageUploadThread extends Thread {
		String path;
		String url;
		
		public ImageUploadThread(String requestUrl, String attachedImagePath) {
			path = attachedImagePath;
			url = requestUrl;
		}
		
		@Override
		public void run() {
			try {
				FileInputStream fileInputStream = new FileInputStream(path);
				URL connectURL = new URL(url);
				
				HttpURLConnection conn = (HttpURLConnection) connectURL.openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				
				conn.setRequestProperty("Connection", "Keep-Alive");
				// The boundary "*****" must match the delimiter lines written into the body below.
				conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "*****");
				
				DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
				outputStream.writeBytes("--" + "*****" + "\r\n");
				// The filename field carries the full cache path, not only the file name.
				outputStream.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\""
						+ path + "\"" + "\r\n");
				outputStream.writeBytes("\r\n");
				
				int bytesAvailable = fileInputStream.available();
				int maxBufferSize = 1024;
				// Reads in chunks of at most 1024 bytes, limited by available(), and writes what each
				// read returned. The loop ends when available() reaches 0 and the read returns 0.
				int bufferSize = Math.min(bytesAvailable, maxBufferSize);
				byte[] buffer = new byte[bufferSize];
				
				int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				
				while (bytesRead > 0) {
					outputStream.write(buffer, 0, bytesRead);
					
					bytesAvailable = fileInputStream.available();
					bufferSize = Math.min(bytesAvailable, maxBufferSize);
					bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				}
				
				// Ends the part data, then writes the closing delimiter with its trailing "--".
				outputStream.writeBytes("\r\n");
				outputStream.writeBytes("--" + "*****" + "--" + "\r\n");
				fileInputStream.close();
				outputStream.flush();
				
				// Reading the response completes the request; the reply line reaches handler
				// before the streams are closed.
				InputStream responseStream = conn.getInputStream();  
				
				BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(
						responseStream));  
				String temp = responseStreamReader.readLine();
				handler.sendMessage(handler.obtainMessage(0, temp));
				outputStream.close();
				responseStreamReader.close();
				conn.disconnect();
			} catch (Exception e) {
				handler.sendEmptyMessage(0);
			}
		}
	}

	private void updateCategoryRadios() {
		// A null, empty, "all" or unknown category becomes "etc", so afterwards exactly one radio
		// is checked.
		if (!categoryRadios.containsKey(category)) {
			category = "etc";
		}

		for (Map.Entry<String, RadioButton> entry : categoryRadios.entrySet()) {
			String categoryKey = entry.getKey();
			RadioButton btn = entry.getValue();
			btn.setChecked(categoryKey.equals(category));
		}
	}

	/* 내가 쓴글 불러오기 */
	public void loadUserContent() {
		
		// Fetches the user's own post for the current category as a myTalk request, encrypted the
		// same way as a write, but sent as multipart form fields v and t.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {

				String result = null;

				try {
					JSONObject jo = new JSONObject();
					jo.put("action", "market");
					jo.put("actionType", "myTalk"); 
					jo.put("userid", userId);
					jo.put("category", category);
					String jsonMessage = jo.toString();

					Crypto c = new Crypto(userKey);
					String cryptoStr = Crypto.encode(c.encrypt(jsonMessage));
					
					MultipartUploader multipartUploader = new MultipartUploader(context);
					multipartUploader.setUrl(serverUrl);
					multipartUploader.setMultipart(true);
					multipartUploader.addParam("v", cryptoStr);
					multipartUploader.addParam("t", userId);
					multipartUploader.execute();
					result = multipartUploader.getResponse();

				} catch (Exception e) {
				}

				// Stays null if anything above throws; onPostExecute then fails to parse it.
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				
				try {
					// A null result throws here and is caught, leaving the form unchanged.
					JSONObject jo = new JSONObject(result);

					String resultString = jo.getString("result");
					if (resultString.equals("success")) {
						// On success, the server's category and content replace the form's values,
						// including any text typed while the request ran.
						category = jo.getString("category");
						contentEdit.setText(jo.getString("content"));
					}
				} catch (Exception e) {
				}

				// Runs on every outcome, turning a server category with no radio into "etc".
				updateCategoryRadios();
			}
		};
		task.execute(null, null, null);
	}
}
