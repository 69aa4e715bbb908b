/*
 * Checks the point-charge screen against the billing service stub and the stub backend. login()
 * creates a logged-in user with a set balance and clears earlier toasts; open() builds
 * ChargeActivity and waits until billing is ready and the balance label is filled. One test covers
 * the balance, the notice page, a purchase that ends unpaid and the two free-charge buttons. The
 * other seeds an owned purchase and checks that it is neither sent to the backend nor consumed.
 */
package kr.co.brabevex.chat.ui;

import static kr.co.brabevex.chat.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.atomic.AtomicInteger;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import kr.co.brabevex.chat.R;
import kr.co.brabevex.chat.TestSupport;
import kr.co.brabevex.chat.common.session.UserPrefs;
import kr.co.brabevex.chat.stub.StubServers;
import kr.co.brabevex.chat.stub.User;
import kr.co.brabevex.chat.stub.billing.BillingServiceStub;

/** The charge screen: balance, purchase flows over the billing stand-in, offerwalls, an unsigned owned purchase refused. */
@RunWith(RobolectricTestRunner.class)
public class ChargeTest {
	/**
	 * The package under which the billing stub files purchases.
	 */
	static final String PKG = "kr.co.brabevex.chat";

	@Test
	public void balanceShownAndPurchaseFlowEndsUnpaid() {
		User u = login("dev-c", 250);
		ChargeActivity charge = open();
		assertEquals("250 P", ((TextView) charge.findViewById(R.id.point)).getText().toString());
		// The notice page comes from the stub server's base URL with a version query.
		assertTrue(shadowOf((WebView) charge.findViewById(R.id.webView)).getLastLoadedUrl().startsWith(StubServers.baseUrl() + "webview/chargeNotice.php?version="));
		charge.findViewById(R.id.point_1000_pay).performClick();
		// Runs the purchase flow's pending main-thread work before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getLatestToast()); // cancelled (-1005): no message
		// The backend balance is unchanged after the cancel.
		assertEquals(250, u.point);

		charge.findViewById(R.id.freeCharge1).performClick();
		// The first free-charge button opens a dialog with this title; it is dismissed so the next
		// check sees a new dialog.
		assertEquals("무료충전소", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		charge.findViewById(R.id.freeCharge2).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void ownedPurchaseWithoutTheStoresSignatureIsNotCredited() throws Exception {
		User u = login("dev-d", 100);
		AtomicInteger payments = new AtomicInteger();
		// Counts every call to this backend action; returning null lets the backend's usual
		// handler answer.
		StubServers.backend().register("googlePay", c -> {
			payments.incrementAndGet();
			return null; // the stand-in's own answer follows
		});
		// An owned purchase for this user, present before the screen queries its inventory.
		BillingServiceStub.addOwnedPurchase(PKG, "point_5000", u.id);
		ChargeActivity charge = open();
		// A fixed one-second wait, since nothing marks the end of the inventory handling.
		long end = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > end); // the inventory has come and gone
		assertEquals(0, payments.get());
		assertEquals("100 P", ((TextView) charge.findViewById(R.id.point)).getText().toString());
		// Neither the label nor the backend balance moved from 100.
		assertEquals(100, u.point);
		assertEquals(1, BillingServiceStub.getPurchases(PKG).size()); // not consumed
	}

	static User login(String device, int points) {
		TestSupport.phone();
		TestSupport.loginAs(device, "충전맨", "남", 28);
		User u = StubServers.backend().findByDevice(device);
		// The balance is set after login so the user already exists on the backend.
		u.point = points;
		// Clears toasts from login so the cancel check starts empty.
		ShadowToast.reset();
		return u;
	}

	static ChargeActivity open() {
		ChargeActivity charge = Robolectric.buildActivity(ChargeActivity.class).setup().get();
		// Waits for both billing setup and the balance reply, whose label ends in " P".
		waitFor(() -> charge.billingReady && ((TextView) charge.findViewById(R.id.point)).getText().toString().endsWith(" P"));
		return charge;
	}
}
