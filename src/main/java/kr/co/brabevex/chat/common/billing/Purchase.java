package kr.co.brabevex.chat.common.billing;

import org.json.JSONObject;

/**
 * One owned purchase: the store's purchase data (JSON with productId and purchaseToken) and its
 * signature.
 */
public class Purchase {
	private String payInfo;
	private String signature;
	private String sku;
	private String token;

	public Purchase(String payInfo, String signature) throws Exception {
		this.payInfo = payInfo;
		this.signature = signature;
		// Non-JSON purchase data throws. A missing productId or purchaseToken gives "" via
		// optString.
		JSONObject json = new JSONObject(payInfo);
		this.sku = json.optString("productId");
		this.token = json.optString("purchaseToken");
	}

	public String getPayInfo() {
		return payInfo;
	}

	public String getSignature() {
		return signature;
	}

	public String getSku() {
		return sku;
	}

	/**
	 * Package-private: the token is used by BillingHelper.consume.
	 */
	String getToken() {
		return token;
	}
}
