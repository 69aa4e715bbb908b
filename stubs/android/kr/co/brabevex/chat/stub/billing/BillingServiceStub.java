package kr.co.brabevex.chat.stub.billing;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the store's in-app billing service (Google Play billing), which BillingHelper talks to.
 * Setup always succeeds, the user owns nothing, and every purchase flow ends unpaid: the user cancelled
 * (response 1), or 7 when the item is already owned. Only a test's own call to addOwnedPurchase makes
 * an owned purchase; it can't carry the store's signature, so BillingHelper's check refuses it.
 */
public class BillingServiceStub {
	public static final int OK = 0, USER_CANCELED = 1, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	/** purchase token -> {purchase data JSON, signature, product id} */
	private static final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

	public static int isBillingSupported(String packageName) {
		// OK whatever the package; Play billing answers unavailable where billing is unsupported.
		return OK;
	}

	/** the purchase screen: nothing is ever paid here */
	public static synchronized int buy(String packageName, String sku, String payload) {
		for (String[] p : owned.values()) {
			if (p[2].equals(sku)) return ITEM_ALREADY_OWNED;
		}
		return USER_CANCELED;
	}

	/** each entry: {purchase data JSON, signature, product id} */
	public static synchronized List<String[]> getPurchases(String packageName) {
		return new ArrayList<String[]>(owned.values());
	}

	public static synchronized int consumePurchase(String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
	}

	/** For tests: the user owns an unconsumed purchase of sku; returns its purchase data. */
	public static synchronized String addOwnedPurchase(String packageName, String sku, String payload) throws Exception {
		String token = UUID.randomUUID().toString();
		JSONObject data = new JSONObject();
		data.put("orderId", "GPA.stub-" + token);
		data.put("packageName", packageName);
		data.put("productId", sku);
		data.put("purchaseTime", System.currentTimeMillis());
		data.put("purchaseState", 0);
		data.put("developerPayload", payload);
		data.put("purchaseToken", token);
		owned.put(token, new String[] { data.toString(), "stub-signature-" + token, sku });
		return data.toString();
	}
}
