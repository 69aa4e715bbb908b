package kr.co.brabevex.chat.common.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import kr.co.brabevex.chat.stub.billing.BillingServiceStub;

/**
 * The app's in-app billing helper over the store's billing service (BillingServiceStub stands in for
 * it). Every listener is called on the main thread.
 */
public class BillingHelper {

	public interface SetupListener {
		void onSetupFinished(BillingResult result);
	}

	public interface InventoryListener {
		void onInventory(BillingResult result, Inventory inventory);
	}

	public interface PurchaseListener {
		void onPurchaseFinished(BillingResult result, Purchase purchase);
	}

	public interface ConsumeListener {
		void onConsumeFinished(Purchase purchase, BillingResult result);
	}

	private Context context;
	private String publicKey;
	private boolean debug = false;
	private String tag = "BillingHelper";
	private boolean disposed = false;
	/**
	 * Main-looper handler: every listener runs on the main thread, whichever thread called in.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private int requestCode = -1;
	private PurchaseListener purchaseListener;

	public BillingHelper(Context context, String publicKey) {
		this.context = context.getApplicationContext();
		this.publicKey = publicKey;
	}

	/** The store signs each purchase's data with SHA1withRSA: it must verify against the app's key (X.509 RSA, Base64). */
	private boolean verify(Purchase purchase) {
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
			signature.update(purchase.getPayInfo().getBytes("UTF-8"));
			return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
		} catch (Exception e) {
			log("signature: " + e);
			return false;
		}
	}

	public void enableDebugLogging(boolean enable, String tag) {
		this.debug = enable;
		this.tag = tag;
	}

	private void log(String msg) {
		if (debug) Log.d(tag, msg);
	}

	/**
	 * Results are always delivered later through the handler. After dispose() any queued callback
	 * is dropped, so its listener is never called.
	 */
	private void post(Runnable r) {
		handler.post(new Runnable() {
			public void run() {
				if (!disposed) r.run();
			}
		});
	}

	public void startSetup(final SetupListener listener) {
		int response = BillingServiceStub.isBillingSupported(context.getPackageName());
		log("setup: " + response);
		// Only response 0 counts as setup success. Any other code is passed on with "Billing
		// unavailable."
		final BillingResult result = new BillingResult(response, response == 0 ? "Setup successful." : "Billing unavailable.");
		post(new Runnable() {
			public void run() {
				listener.onSetupFinished(result);
			}
		});
	}

	public void queryInventory(final InventoryListener listener) {
		final Inventory inventory = new Inventory();
		BillingResult result = new BillingResult(0, "Inventory refresh successful.");
		try {
			for (String[] p : BillingServiceStub.getPurchases(context.getPackageName())) {
				Purchase purchase = new Purchase(p[0], p[1]);
				// A purchase whose signature fails is left out silently and the result stays 0. If
				// a row does not parse, the result becomes -1002, but the purchases added before
				// it stay.
				if (verify(purchase)) inventory.addPurchase(purchase);
			}
		} catch (Exception e) {
			result = new BillingResult(-1002, "Bad response received");
		}
		final BillingResult res = result;
		post(new Runnable() {
			public void run() {
				listener.onInventory(res, inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener, String extraData) {
		// Remembered so handleActivityResult can match the answer. A second launch before the
		// first is answered replaces the pending listener.
		this.requestCode = requestCode;
		this.purchaseListener = listener;
		int response = BillingServiceStub.buy(context.getPackageName(), sku, extraData);
		log("buy " + sku + ": " + response);
		// USER_CANCELED takes the same path as 0, which reports -1005. Any other code fails at
		// once, and the listener is cleared before the failure is posted.
		if (response != 0 && response != BillingServiceStub.USER_CANCELED) {
			final BillingResult result = new BillingResult(response, "Unable to buy item (response: " + response + ")");
			this.purchaseListener = null;
			post(new Runnable() {
				public void run() {
					listener.onPurchaseFinished(result, null);
				}
			});
			return;
		}
		// the purchase screen closed without payment
		post(new Runnable() {
			public void run() {
				// Reads the field when the runnable runs, so the code always matches the pending
				// launch.
				handleActivityResult(BillingHelper.this.requestCode, Activity.RESULT_CANCELED, null);
			}
		});
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// False when the code differs or nothing is pending (already answered, failed launch or
		// disposed), so the caller can handle the result itself.
		if (requestCode != this.requestCode || purchaseListener == null) return false;
		PurchaseListener listener = purchaseListener;
		// Cleared before the call, so each launch is answered at most once, even if the listener
		// starts another purchase.
		purchaseListener = null;
		Purchase purchase = null;
		BillingResult result;
		if (resultCode == Activity.RESULT_OK && data != null) {
			try {
				purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
				result = new BillingResult(0, "Success");
				if (!verify(purchase)) {
					purchase = null;
					result = new BillingResult(-1003, "Signature verification failed.");
				}
			} catch (Exception e) {
				result = new BillingResult(-1002, "Failed to parse purchase data.");
			}
		} else {
			result = new BillingResult(-1005, "User canceled.");
		}
		// Called directly, not posted: it runs on the caller's thread.
		listener.onPurchaseFinished(result, purchase);
		return true;
	}

	public void consume(final Purchase purchase, final ConsumeListener listener) {
		int response = BillingServiceStub.consumePurchase(context.getPackageName(), purchase.getToken());
		// Any non-zero store code is passed on unchanged.
		final BillingResult result = new BillingResult(response, response == 0 ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
		post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	public void dispose() {
		// Cannot be undone. Later results on this helper are never delivered.
		disposed = true;
		purchaseListener = null;
	}
}
