/*
 * Tests AndroidIAP's purchase flow through BillingService and BillingHelper. The test does the
 * host's work: it creates the started service and binds it to MarketBillingService. Unity messages
 * to the Store delegate record each purchase. CurrentPurchaseStatus is polled when StartIAP is
 * used without a delegate. The setup clears AndroidIAP's statics and BillingHelper.mService, so no
 * connection from an earlier test is reused.
 */
package com.valdelio.AndroidIAP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.MarketBillingService;
import com.valdelio.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AndroidIAPTest
{
	private Activity activity;
	private Application app;

	@Before
	public void reset()
	{
		ReflectionHelpers.setStaticField(AndroidIAP.class, "iapServiceSupported", false);
		ReflectionHelpers.setStaticField(AndroidIAP.class, "CurrentPurchaseDelegate", null);
		ReflectionHelpers.setStaticField(AndroidIAP.class, "tempProductID", null);
		AndroidIAP.iapServiceIsRunning = false;
		AndroidIAP.curActivity = null;
		BillingHelper.mService = null;
		app = RuntimeEnvironment.getApplication();
		activity = TestHost.launch().get();
		TestHost.unity();
	}

	/** Android's part: it creates the started BillingService and connects it to the market service. */
	private void hostStartsBillingService()
	{
		Intent bind = new Intent(BillingService.MARKET_BIND_ACTION).setPackage("com.android.vending");
		// Registers the binder that a bindService for the market intent receives, so
		// BillingService.onServiceConnected gets MarketBillingService's binder when the looper
		// idles.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", MarketBillingService.class.getName()), new MarketBillingService().onBind(bind));
		// Creates the service that StartIAP asked to start; its onCreate binds, and idle delivers
		// the connection.
		Robolectric.buildService(BillingService.class, shadowOf(app).getNextStartedService()).create();
		TestHost.idle();
	}

	@Test
	public void unpaidFailsPaidSucceedsThenServiceStops()
	{
		AndroidIAP.StartIAPWithDelegate(activity, "Store");
		hostStartsBillingService();
		assertTrue(AndroidIAP.IsIAPEnabled());
		assertTrue(AndroidIAP.IsIAPSupported());

		// The first purchase of gem fails because it is not yet paid; markPaid makes the second
		// one succeed.
		AndroidIAP.PurchaseIAPProduct("gem");
		TestHost.idle();
		MarketBillingService.markPaid("gem");
		AndroidIAP.PurchaseIAPProduct("gem");
		TestHost.idle();
		assertEquals(Arrays.asList("Store.IAPPurchasePurchasing(gem)", "Store.IAPPurchaseFailed(gem)",
				"Store.IAPPurchasePurchasing(gem)", "Store.IAPPurchaseSuccess(gem)"), TestHost.unity());

		// Stopping clears IsIAPEnabled and asks the system to stop BillingService.
		AndroidIAP.StopIAPService();
		assertFalse(AndroidIAP.IsIAPEnabled());
		assertEquals(BillingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void refusalCodesAndPolledStatus()
	{
		// Before StartIAP there is no service, so the purchase fails at once, without idling.
		AndroidIAP.PurchaseIAPProduct("early");
		assertEquals(AndroidIAP.PURCHASE_STATUS_PURCHASING_FAILED(), AndroidIAP.CurrentPurchaseStatus());

		AndroidIAP.StartIAP(activity);
		hostStartsBillingService();
		AndroidIAP.PurchaseIAPProduct("shield");
		TestHost.idle();
		assertEquals(AndroidIAP.PURCHASE_STATUS_PURCHASING_FAILED(), AndroidIAP.CurrentPurchaseStatus());
		// Reading the status a second time gives NONE, so a read resets it.
		assertEquals(AndroidIAP.PURCHASE_STATUS_NONE(), AndroidIAP.CurrentPurchaseStatus());

		// Feeds completion codes straight to the handler. A what of 1 is expected to read as
		// canceled; every other value, 42 included, reads as failed.
		for (int what : new int[] {C.ResponseCode.RESULT_USER_CANCELED.ordinal(), C.ResponseCode.RESULT_ITEM_UNAVAILABLE.ordinal(), 42})
		{
			AndroidIAP.mTransactionHandler.sendEmptyMessage(what);
			TestHost.idle();
			assertEquals(what == 1 ? AndroidIAP.PURCHASE_STATUS_PURCHASING_CANCELED() : AndroidIAP.PURCHASE_STATUS_PURCHASING_FAILED(),
					AndroidIAP.CurrentPurchaseStatus());
		}
	}

	@Test
	public void purchaseStringRoundTrip()
	{
		AndroidIAP.StartIAP(activity);
		// The string is stored in the billkeys preferences under purchase, and clearing it makes
		// PurchaseString return empty.
		AndroidIAP.SavePurchaseString("receipt-1");
		assertEquals("receipt-1", AndroidIAP.PurchaseString());
		assertEquals("receipt-1", app.getSharedPreferences("billkeys", 0).getString("purchase", null));
		AndroidIAP.ClearPurchaseString();
		assertEquals("", AndroidIAP.PurchaseString());
	}
}
