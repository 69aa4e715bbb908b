package kr.co.brabevex.chat.common.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's owned, not yet consumed purchases by product id.
 */
public class Inventory {
	private Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	void addPurchase(Purchase purchase) {
		// Keyed by product id: a later purchase of the same sku replaces the earlier one.
		purchases.put(purchase.getSku(), purchase);
	}

	/** null when the product is not owned */
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
