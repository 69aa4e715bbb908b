/*
 * Shows the user's point balance and sells point packs through in-app billing, alongside two
 * free-charge ad walls and a notice web page. onCreate reads the token and user id, wires the
 * buttons, loads the notice and then starts billing setup. Successful setup sets billingReady,
 * which the purchase buttons check, and queries the inventory for unconsumed purchases. Each new
 * or recovered purchase goes through consumePurchase, which posts it encrypted to the server,
 * consumes it only after a success or duplicate reply, and reloads the balance. The balance also
 * reloads on every resume.
 */
package kr.co.brabevex.chat.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nextapps.naswall.NASWall;
import com.tnkfactory.ad.TnkSession;

import java.util.ArrayList;

import kr.co.brabevex.chat.R;
import kr.co.brabevex.chat.ChatConfig;
import kr.co.brabevex.chat.chatstore.ChatSocket;
import kr.co.brabevex.chat.common.session.UserPrefs;
import kr.co.brabevex.chat.common.billing.BillingHelper;
import kr.co.brabevex.chat.common.billing.BillingResult;
import kr.co.brabevex.chat.common.billing.Crypto;
import kr.co.brabevex.chat.common.billing.DeviceUtils;
import kr.co.brabevex.chat.common.billing.Inventory;
import kr.co.brabevex.chat.common.billing.Purchase;
import kr.co.brabevex.chat.wv.CAndroid;
import kr.co.brabevex.chat.wv.webChromeClient;
import kr.co.brabevex.chat.wv.webViewClient;

import com.network.http.MultipartUploader;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ChargeActivity extends Activity {

	/**
	 * Refers to the activity itself, so inner listeners can use it as a Context or cast it to
	 * Activity.
	 */
	Context context = this;
	String baseUrl = ChatConfig.chatUrl;
	/**
	 * Replaced in onCreate by the session token, which keys the Crypto used by both loadPoints and
	 * consumePurchase.
	 */
	String secretKey = "";
	String userId = "none";
	UserPrefs userSession;

	ArrayList<NameValuePair> postParams; // 서버 전송용 파라미터
	WebView webView;
	LinearLayout titleBar = null;
	TextView titleView = null;
	ImageView logoView = null;
	TextView pointView = null;
	Button point1000Button = null;
	Button point5000Button = null;
	Button point10000Button = null;
	Button point30000Button = null;
	Button freeCharge1Button = null;
	Button freeCharge2Button = null;

	/** 결제 관련 변수 선언 */
	BillingHelper billingHelper;
	/**
	 * Set only when billing setup succeeds; until then the purchase buttons do nothing and the
	 * response-7 inventory requery is skipped.
	 */
	boolean billingReady = false;
	/**
	 * Handed to BillingHelper when billing is set up in initBilling.
	 */
	String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0EDBY+Pr2hOkRdInClkfEr8OTc6sMs+Gbi8VAHn8gULMYusCbbKAFw/vLDtyXqZtvTJ8tBAhyA/3G0yc48/eQ7Bb3HoAC9CSkLr/BYwox8VgZQ0KGCD/YjJSvumjX7800aMvKvfTfBNr0YPnZUwIf6L+n3MfwUU6bC7AbKIQsEMFUecNVEVpqMIDih0D48m8uTyW/g49XheJecUkyuuFWUQtiSjCGP3stULrYiwROyG/trB6XQi+4uD2GsYFp6Vxj7Wbkgrkn5catz/UBsaGu87ePPuVBxkbMGSuqjugxRjeQuTBi+rbvME2VyISqi3skzb04eSnoaAyGSWu2W5eCwIDAQAB";

	/**
	 * 보유 상품 조회 결과를 받아 아직 소모되지 않은 결제를 처리하는 리스너
	 */
	BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {

		// Only the first unconsumed product is handled per call, checked in the order 1000, 5000,
		// 10000, 30000. Because silent consumption queries the inventory again, leftover purchases
		// are worked through one per round: with 5000 and 30000 both owned, 5000 goes first and
		// 30000 on the next query.
		@Override
		public void onInventory(final BillingResult result, final Inventory inventory) {

			// 상품정보 질의에 대한 응답을 처리하는 부분
			if (result.isSuccess()) { // 성공적으로 사용자 상품정보를 받아왔을 때
				// 아직 소모되지 않은 결제가 있으면 서버에 전달한 뒤 소모 처리
				if (inventory.getPurchase("point_1000") != null) {
					consumePurchase(inventory.getPurchase("point_1000"), true);
				} else if (inventory.getPurchase("point_5000") != null) {
					consumePurchase(inventory.getPurchase("point_5000"), true);
				} else if (inventory.getPurchase("point_10000") != null) {
					consumePurchase(inventory.getPurchase("point_10000"), true);
				} else if (inventory.getPurchase("point_30000") != null) {
					consumePurchase(inventory.getPurchase("point_30000"), true);
				}
			}
		}
	};

	/**
	 * 인앱 결제결과를 받기 위한 핸들러 (결제창에서 되돌아온후 결제 결과를 알기 위한 핸들러)
	 */
	BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {

		/**
		 * 결제가 완료 되었을때 호출됨
		 * 
		 * 결제 결과와 결제정보가 들어옴
		 */
		@Override
		public void onPurchaseFinished(final BillingResult result, final Purchase purchase) {
			if (result.isSuccess()) { // 결제 성공한 경우
				// With silent false, a server refusal shows an error toast and no inventory
				// requery follows consumption.
				consumePurchase(purchase, false);
			} else {
				// 이미 보유한 상품(응답 7)이면 보유 상품을 다시 조회
				if (billingReady) {
					if (result.getResponse() == 7) {
						billingHelper.queryInventory(inventoryListener);
					}
				}
				// 결제 취소(-1005)가 아닌경우 결제 오류에 따른 메세지 출력
				if (result.getResponse() != -1005) {
					Toast.makeText(context, "결제가 이루어지지 않았습니다. 잠시 후 다시 시도해주세요.\n" + result.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	/**
	 * 포인트 조회
	 */
	private void loadPoints() {

		// The request URL is built in onPreExecute on the UI thread and read later in
		// doInBackground. If building it throws, requestUrl stays empty, the post fails inside the
		// catch, and response is left null for onPostExecute.
		new AsyncTask<Void, Void, Void>() {
			String requestUrl = "";
			HttpResponse response = null;
			String responseBody = "";

			@Override
			protected Void doInBackground(Void... params) {
				try {
					HttpClient httpClient = new DefaultHttpClient();

					HttpPost httpPost = new HttpPost(requestUrl);

					response = httpClient.execute(httpPost);

				} catch (Exception e) {
					// 응답이 없으면 onPostExecute에서 오류를 알림
				}

				return null;
			}

			@Override
			protected void onPreExecute() {
				try {
					// The JSON is encrypted with the session token and encoded, then sent as the v
					// query parameter alongside the plain user id as t.
					String json = "{\"action\":\"point\",\"userid\":\"" + userId + "\"}";

					Crypto crypto = new Crypto(secretKey);
					String encoded = Crypto.encode(crypto.encrypt(json));

					requestUrl = baseUrl + "?v=" + encoded + "&t=" + userId;

					super.onPreExecute();
				} catch (Exception e) {
					Toast.makeText(ChargeActivity.this, "포인트를 불러오는 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				JSONObject responseJson;

				try {
					// A null response from a failed request throws here and lands in the catch
					// below, so a network failure shows the same toast as an unreadable reply.
					responseBody = EntityUtils.toString(response.getEntity());

					responseJson = new JSONObject(responseBody);

					if (responseJson.getString("result").equals("success")) {
						int point = responseJson.getInt("point");

						// On success the balance is shown, for example a point value of 1200 as
						// "1200 P", and also stored in the static ChatSocket.point.
						pointView.setText(point + " P");

						ChatSocket.point = point;
					} else {
						// Any other result string is shown to the user exactly as the server sent
						// it.
						Toast.makeText(ChargeActivity.this, responseJson.getString("result"), Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					Toast.makeText(ChargeActivity.this, "포인트를 불러오는 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
				}
			}

		}.execute(null, null, null);
	}

	/**
	 * 결제 정보를 서버로 전달하고, 서버가 처리하면 구글 쪽에서 소모 처리한다.
	 * 
	 * @param purchase
	 *            결제 정보
	 * @param silent
	 *            보유 상품 조회로 찾은 미소모 결제이면 true (서버 오류 메세지를 띄우지 않고, 소모 후 보유 상품을 다시 조회)
	 */
	private void consumePurchase(final Purchase purchase, final boolean silent) {
		// A null purchase ends here, with no server call and no balance reload.
		if (purchase == null) {
			return;
		}

		final String payInfo = purchase.getPayInfo();
		final String signature = purchase.getSignature();

		new AsyncTask<Void, Void, String>() {
			/**
			 * 결제 정보를 암호화해 서버로 전송하고 서버 응답을 돌려준다.
			 */
			@Override
			protected String doInBackground(Void... arg0) {
				try {
					JSONObject data = new JSONObject();
					data.put("action", "googlePay");
					data.put("payInfo", payInfo);

					// 암호화한 결제 정보는 "v" 파라미터로 전송됨
					String v = data.toString();

					Crypto crypto = new Crypto(secretKey);
					// The encryption matches loadPoints: the session token keys Crypto, and the
					// encoded ciphertext is posted multipart as v next to the plain user id and
					// the store signature.
					v = Crypto.encode(crypto.encrypt(v));

					MultipartUploader sender = new MultipartUploader(context);
					sender.setUrl(baseUrl);
					sender.setMultipart(true);

					sender.addParam("v", v);
					sender.addParam("t", userId);
					sender.addParam("signature", signature);

					sender.execute();
					// Any exception falls through to an empty string, which onPostExecute handles
					// like a server refusal.
					return sender.getResponse();

				} catch (Exception e) {
				}

				return "";
			}

			@Override
			protected void onPostExecute(final String result) {
				// Consumption starts only after the server accepts the payment, and duplicate
				// counts as accepted, so a purchase the server already recorded can still be
				// consumed. Any other reply leaves the purchase owned, and the next inventory
				// query hands it back to consumePurchase.
				if (result.equals("success") || result.equals("duplicate")) {
					// 서버 처리가 끝났으므로 소모 처리
					billingHelper.consume(purchase, new BillingHelper.ConsumeListener() {

						@Override
						public void onConsumeFinished(Purchase localPurchase, BillingResult result) {
							// Only recovered purchases get a toast and a requery; for a fresh
							// purchase the consume result is not reported.
							if (silent) {
								if (result.isSuccess()) {
									// Maps the product id to the label used in the toast; an
									// unrecognised sku leaves the label empty.
									String sku = localPurchase.getSku();
									String pointName = "";
									if (sku.equals("point_1000")) {
										pointName = "1000 포인트";
									} else if (sku.equals("point_5000")) {
										pointName = "5000 포인트";
									} else if (sku.equals("point_10000")) {
										pointName = "10000 포인트";
									} else if (sku.equals("point_30000")) {
										pointName = "30000 포인트";
									}
									Toast.makeText(context, "미지급된 " + pointName + "가 충전되었습니다.", Toast.LENGTH_SHORT).show();

								}
								// The inventory is queried again whether or not consumption
								// succeeded, which lets onInventory move on to the next owned
								// product.
								billingHelper.queryInventory(inventoryListener);
							}
						}
					});
				} else {
					if (!silent) {
						Toast.makeText(context, "결제 처리 중 오류가 발생하였습니다. 고객센터로 문의해 주세요.", Toast.LENGTH_SHORT).show();
					}
				}

				// Runs after every server reply, success or not, right after consume is started,
				// so the balance may be fetched before consumption finishes.
				loadPoints();
			}

		}.execute(null, null, null);
	}

	/**
	 * 인앱결제 초기화, 준비되면 보유 상품을 조회함
	 */
	private void initBilling() {
		// Setup is asynchronous; billingReady and the first inventory query wait for its listener.
		billingHelper = new BillingHelper(this, publicKey);
		billingHelper.enableDebugLogging(false, "IAB");

		billingHelper.startSetup(new BillingHelper.SetupListener() {
			@Override
			public void onSetupFinished(BillingResult result) {
				if (result.isSuccess()) {
					billingReady = true;
					billingHelper.queryInventory(inventoryListener);
				}
			}
		});
	}

	/**
	 * 결제 화면의 결과를 결제 도우미에 전달함
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results the helper reports as handled are not passed on; the purchase buttons launch
		// with request code 10001.
		if (!billingHelper.handleActivityResult(requestCode, resultCode, intent)) {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/* 액티비티 초기화 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		DeviceUtils.setSecureFlag(this);

		setContentView(R.layout.activity_charge);

		userSession = UserPrefs.getInstance(context);

		// Token and user id are read here, before any button or request can use them, since both
		// go into every server request.
		secretKey = userSession.getToken();

		userId = userSession.getUserId();

		postParams = new ArrayList<NameValuePair>(); // 서버 전송용 파라미터

		// 각 view 객체, 리스너 초기화
		titleBar = (LinearLayout) findViewById(R.id.titleBar);
		titleView = (TextView) findViewById(R.id.title);

		pointView = (TextView) findViewById(R.id.point);

		point1000Button = (Button) findViewById(R.id.point_1000_pay);
		point5000Button = (Button) findViewById(R.id.point_5000_pay);
		point10000Button = (Button) findViewById(R.id.point_10000_pay);
		point30000Button = (Button) findViewById(R.id.point_30000_pay);
		point1000Button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The same user check guards the four purchase buttons and both ad walls. The
				// purchase buttons also need billingReady and do nothing before it is set.
				if (userId.equals("") || userId == null) {
					Toast.makeText(context, "사용자 정보가 확인되지 않습니다.", Toast.LENGTH_SHORT).show();
				} else if (billingReady) {
					// 결제 화면을 띄움
					billingHelper.launchPurchaseFlow((Activity) context, "point_1000", 10001, purchaseListener,
							userId);
				}
			}

		});
		point5000Button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (userId.equals("") || userId == null) {
					Toast.makeText(context, "사용자 정보가 확인되지 않습니다.", Toast.LENGTH_SHORT).show();
				} else if (billingReady) {
					// 결제 화면을 띄움
					billingHelper.launchPurchaseFlow((Activity) context, "point_5000", 10001, purchaseListener,
							userId);
				}
			}

		});
		point10000Button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (userId.equals("") || userId == null) {
					Toast.makeText(context, "사용자 정보가 확인되지 않습니다.", Toast.LENGTH_SHORT).show();
				} else if (billingReady) {
					// 결제 화면을 띄움
					billingHelper.launchPurchaseFlow((Activity) context, "point_10000", 10001, purchaseListener,
							userId);
				}
			}

		});
		point30000Button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (userId.equals("") || userId == null) {
					Toast.makeText(context, "사용자 정보가 확인되지 않습니다.", Toast.LENGTH_SHORT).show();
				} else if (billingReady) {
					// 결제 화면을 띄움
					billingHelper.launchPurchaseFlow((Activity) context, "point_30000", 10001, purchaseListener,
							userId);
				}
			}

		});

		freeCharge1Button = (Button) findViewById(R.id.freeCharge1);
		freeCharge2Button = (Button) findViewById(R.id.freeCharge2);

		freeCharge1Button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (userId.equals("") || userId == null) {
					Toast.makeText(context, "사용자 정보가 확인되지 않습니다.", Toast.LENGTH_SHORT).show();
				}
				else {
					// 유저데이터 셋팅
					TnkSession.setUserName(ChargeActivity.this, userId);

					// 오프월 실행
					TnkSession.showAdList(ChargeActivity.this, "무료충전소");
				}
			}

		});

		freeCharge2Button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (userId.equals("") || userId == null) {
					Toast.makeText(context, "사용자 정보가 확인되지 않습니다.", Toast.LENGTH_SHORT).show();
				}
				else {
					// 오프월 실행
					NASWall.open((Activity) context, userId);
				}
			}

		});

		webView = (WebView) findViewById(R.id.webView);
		webView.setWebChromeClient(new webChromeClient(context));
		webView.setWebViewClient(new webViewClient(context));
		// Scripts on the loaded page reach CAndroid under the name android.
		webView.addJavascriptInterface(new CAndroid(context), "android");
		webView.setHorizontalScrollBarEnabled(false);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		// The app version code is sent as the version query parameter of the notice page.
		String version = String.valueOf(DeviceUtils.getVersionCode(ChargeActivity.this));
		webView.loadUrl(baseUrl + "webview/chargeNotice.php?version=" + version);

		// Billing starts last, after the buttons that its billingReady flag gates have been wired.
		initBilling(); // 인앱결제 관련 초기 셋팅
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (billingHelper != null) {
			// Releases the billing connection when the activity is destroyed.
			billingHelper.dispose();
			billingHelper = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the balance each time the screen comes back, for example after an ad wall or the
		// purchase screen closes.
		loadPoints();
	}
}
