/*
 * Exercises AndroidBilling through IabHelper. Each test launches AppNativeActivity with a billing
 * key, idles so setup finishes, and reads the Unity messages sent to the Store delegate. Purchases
 * go through buy, which answers the activity's purchase screen with a chosen result code.
 * IabHelper.markPaid decides whether a RESULT_OK answer becomes a purchase. The static billing
 * flags are reset first, so an earlier launch's state does not decide this one.
 */
package com.valdelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.billing.IabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class AndroidBillingTest
{
	private ActivityController<AppNativeActivity> app;

	@Before
	public void launchWithKey()
	{
		ReflectionHelpers.setStaticField(AndroidBilling.class, "sIsBillingSupported", false);
		ReflectionHelpers.setStaticField(AndroidBilling.class, "sIsUpdatingInventory", false);
		AndroidBilling.SetPurchaseDelegate("Store");
		TestHost.putBillingKey("test-key");
		app = TestHost.launch();
		TestHost.idle();
		// Drains the launch's Unity messages so each test compares only its own.
		TestHost.unity();
	}

	@After
	public void destroy()
	{
		app.pause().stop().destroy();
	}

	/** Buys through the purchase screen: the screen's result goes back to the activity. */
	private void buy(String sku, boolean autoConsume, int screenResult)
	{
		AndroidBilling.PurchaseProduct(sku, "", autoConsume);
		ShadowActivity screen = shadowOf(app.get());
		Intent started = screen.getNextStartedActivityForResult().intent;
		assertEquals(IabHelper.ACTION_PURCHASE, started.getAction());
		// Feeds the screen's result back as if the user had finished it; idle then runs the posted
		// callbacks that message Unity.
		screen.receiveResult(started, screenResult, new Intent());
		TestHost.idle();
	}

	@Test
	public void unpaidIsCanceledPaidIsBoughtAndConsumed()
	{
		// The random suffix keeps this product clear of any earlier markPaid.
		String gem = "gem-" + UUID.randomUUID();
		buy(gem, false, Activity.RESULT_OK);
		// RESULT_OK from the screen still counts as canceled while the product is unpaid.
		assertEquals(Arrays.asList("Store.IAPPurchaseCanceled()"), TestHost.unity());

		IabHelper.markPaid(gem);
		buy(gem, true, Activity.RESULT_OK);
		// With autoConsume true, a success is followed by a consume message.
		assertEquals(Arrays.asList("Store.IAPPurchaseSuccess(" + gem + ")", "Store.IAPPurchaseConsume(" + gem + ")"), TestHost.unity());
	}

	@Test
	public void launchReportsInventory()
	{
		app.pause().stop().destroy();
		app = TestHost.launch();
		TestHost.idle();
		assertEquals(Arrays.asList("Store.IAPPurchaseInventory(true)"), TestHost.unity());
	}

	@Test
	public void purchaseFailuresByResponse()
	{
		String sword = "sword-" + UUID.randomUUID();
		buy(sword, false, Activity.RESULT_CANCELED);
		// RESULT_CANCELED maps to canceled and RESULT_FIRST_USER to failed. A second paid buy of
		// the unconsumed product reports already owned.
		buy(sword, false, Activity.RESULT_FIRST_USER);
		IabHelper.markPaid(sword);
		buy(sword, false, Activity.RESULT_OK);
		buy(sword, false, Activity.RESULT_OK);
		assertEquals(Arrays.asList("Store.IAPPurchaseCanceled()", "Store.IAPPurchaseFailed()",
				"Store.IAPPurchaseSuccess(" + sword + ")", "Store.IAPPurchaseAlreadyOwned()"), TestHost.unity());

		// The inventory refresh adds the unconsumed sword as one more unconfirmed purchase, at the
		// last index.
		int before = AndroidBilling.UnconfirmedPurchases();
		AndroidBilling.UpdateInventory();
		TestHost.idle();
		assertEquals(Collections.singletonList("Store.IAPPurchaseInventory(true)"), TestHost.unity());
		assertEquals(before + 1, AndroidBilling.UnconfirmedPurchases());
		assertEquals(sword, AndroidBilling.UnconfirmedPurchasesAtIndex(AndroidBilling.UnconfirmedPurchases() - 1));

		AndroidBilling.ConfirmPurchase(sword, "");
		// Confirming a product that was never bought reports ConsumeFailed instead of throwing.
		AndroidBilling.ConfirmPurchase("never-bought", "");
		TestHost.idle();
		assertEquals(Arrays.asList("Store.IAPPurchaseConsume(" + sword + ")", "Store.IAPPurchaseConsumeFailed()"), TestHost.unity());
	}

	@Test
	public void updateRefusedWhileQueryRunsOrWithoutKey()
	{
		app.pause().stop().destroy();
		// The activity is only created, not set up. UpdateInventory sent while the launch's own
		// query runs is refused with an empty IAPPurchaseInventory, which arrives before that
		// query's result.
		app = Robolectric.buildActivity(AppNativeActivity.class).create();
		AndroidBilling.UpdateInventory();
		TestHost.idle();
		assertEquals(Arrays.asList("Store.IAPPurchaseInventory()", "Store.IAPPurchaseInventory(true)"), TestHost.unity());

		app.pause().stop().destroy();
		ReflectionHelpers.setStaticField(AndroidBilling.class, "sIsBillingSupported", false);
		// An empty billing key leaves billing unsupported and no AndroidBilling instance.
		TestHost.putBillingKey("");
		app = TestHost.launch();
		TestHost.idle();
		assertFalse(AndroidBilling.IsBillingSupported());
		assertEquals(null, AndroidBilling.mInstance);
	}
}
