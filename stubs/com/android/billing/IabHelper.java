/*
 * Stand-in for Google Play's in-app billing client (IabHelper). Billing is not rebuilt: this holds
 * the account's owned purchases itself and answers every purchase as unpaid, unless a test's own
 * call to markPaid said the buyer pays for that sku. Setup answers at once; inventory and consume
 * results reach their listeners through the main looper.
 */
package com.android.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class IabHelper
{
	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** The action of the purchase screen that launchPurchaseFlow opens. */
	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

	private static final Set<String> sPaidSkus = new HashSet<String>();
	private static final Map<String, Purchase> sOwned = new LinkedHashMap<String, Purchase>();

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebug = false;
	private String mTag = "IabHelper";
	private int mRequestCode = -1;
	private String mPurchasingSku = null;
	private OnIabPurchaseFinishedListener mPurchaseListener = null;

	public IabHelper(Context context, String base64PublicKey)
	{
	}

	/** Only a test's own call: the buyer pays for this sku from now on. */
	public static void markPaid(String sku)
	{
		sPaidSkus.add(sku);
	}

	public void enableDebugLogging(boolean enable, String tag)
	{
		mDebug = enable;
		mTag = tag;
	}

	private void log(String message)
	{
		if (mDebug) Log.d(mTag, message);
	}

	public void startSetup(OnIabSetupFinishedListener listener)
	{
		listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
	{
		mHandler.post(new Runnable() {
			public void run() {
				Inventory inventory = new Inventory();
				for (Purchase purchase : sOwned.values()) inventory.addPurchase(purchase);
				listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
	{
		log("Launching purchase flow for " + sku);
		mRequestCode = requestCode;
		mPurchasingSku = sku;
		mPurchaseListener = listener;
		act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("ITEM_ID", sku), requestCode);
	}

	/**
	 * Finishes the purchase flow that asked for this request code: RESULT_OK buys the sku when it
	 * is paid and answers response 1 (not paid) otherwise, RESULT_CANCELED answers -1005, any other
	 * result 6 (error), and a sku already owned 7.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		String sku = mPurchasingSku;
		mPurchaseListener = null;
		mRequestCode = -1;

		Purchase purchase = null;
		IabResult result;
		if (sOwned.containsKey(sku)) result = new IabResult(7, "Item already owned.");
		else if (resultCode == Activity.RESULT_CANCELED) result = new IabResult(-1005, "User canceled.");
		else if (resultCode != Activity.RESULT_OK) result = new IabResult(6, "Purchase error.");
		else if (!sPaidSkus.contains(sku)) result = new IabResult(1, "Not paid.");
		else
		{
			purchase = new Purchase(sku);
			sOwned.put(sku, purchase);
			result = new IabResult(0, "Success.");
		}
		log("Purchase of " + sku + ": " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		mHandler.post(new Runnable() {
			public void run() {
				boolean owned = purchase != null && sOwned.get(purchase.getSku()) == purchase;
				if (owned) sOwned.remove(purchase.getSku());
				listener.onConsumeFinished(purchase, owned ? new IabResult(0, "Successful consume.")
						: new IabResult(8, "Item not owned."));
			}
		});
	}

	public void dispose()
	{
		mPurchaseListener = null;
		mRequestCode = -1;
	}
}
