/*
 * Shares static state with BillingService, which sets mContext on create and mService once the
 * market service connects, and clears both on destroy. Until then isBillingSupported returns false
 * and requestPurchase reports RESULT_SERVICE_UNAVAILABLE. Each request is a Bundle built by
 * sendRequest, and the bound service answers it within the same call.
 */
package com.valdelio.AndroidIAP;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.android.vending.billing.IMarketBillingService;

import org.json.JSONObject;

/**
 * Talks to Google Play's market billing service that BillingService connected, and tells the
 * completed handler how each purchase ended: what 0 with latestPurchase set when a purchase state
 * came back, otherwise what is the ordinal of the C.ResponseCode that refused it.
 */
public class BillingHelper
{
	/**
	 * Set by BillingService.onServiceConnected and cleared on disconnect or destroy; while it is
	 * null no request can be sent.
	 */
	static IMarketBillingService mService = null;
	static Context mContext = null;
	private static Handler mCompletedHandler = null;
	/**
	 * Reset to null at the start of each requestPurchase, so a non-null value always comes from
	 * the latest call.
	 */
	public static Transaction latestPurchase = null;

	public static class Transaction
	{
		public final String productId;
		public final C.PurchaseState purchaseState;

		Transaction(String productId, C.PurchaseState purchaseState)
		{
			this.productId = productId;
			this.purchaseState = purchaseState;
		}

		public boolean isPurchased()
		{
			return purchaseState == C.PurchaseState.PURCHASED;
		}
	}

	public static void setCompletedHandler(Handler handler)
	{
		mCompletedHandler = handler;
	}

	/**
	 * Builds the request with API_VERSION 1 and this package's name. ITEM_ID is added only for a
	 * non-null sku, so CHECK_BILLING_SUPPORTED goes without one. It dereferences mService, so
	 * callers check it first.
	 */
	private static Bundle sendRequest(Context context, String type, String sku) throws Exception
	{
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", type);
		request.putInt("API_VERSION", 1);
		request.putString("PACKAGE_NAME", context.getPackageName());
		if (sku != null) request.putString("ITEM_ID", sku);
		return mService.sendBillingRequest(request);
	}

	private static C.ResponseCode responseCode(Bundle response)
	{
		// A response without RESPONSE_CODE is treated as RESULT_ERROR.
		return C.ResponseCode.valueOf(response.getInt("RESPONSE_CODE", C.ResponseCode.RESULT_ERROR.ordinal()));
	}

	public static boolean isBillingSupported()
	{
		if (mService == null || mContext == null) return false;
		try
		{
			return responseCode(sendRequest(mContext, "CHECK_BILLING_SUPPORTED", null)) == C.ResponseCode.RESULT_OK;
		}
		catch (Exception e)
		{
			AndroidIAP.DebugLog("isBillingSupported: " + e);
			return false;
		}
	}

	public static void requestPurchase(Context context, String sku)
	{
		latestPurchase = null;
		C.ResponseCode code = C.ResponseCode.RESULT_SERVICE_UNAVAILABLE;
		if (mService != null)
		{
			try
			{
				Bundle response = sendRequest(context, "REQUEST_PURCHASE", sku);
				code = responseCode(response);
				String signedData = response.getString(C.INAPP_SIGNED_DATA);
				// RESULT_OK without signed data is turned into RESULT_ERROR, so the handler gets 0
				// only when a Transaction was actually built.
				if (code == C.ResponseCode.RESULT_OK && signedData != null)
				{
					// Only the first order is read. A missing orders array or missing field
					// throws, and the catch reports it as RESULT_ERROR.
					JSONObject order = new JSONObject(signedData).getJSONArray("orders").getJSONObject(0);
					latestPurchase = new Transaction(order.getString("productId"),
							C.PurchaseState.valueOf(order.getInt("purchaseState")));
				}
				else if (code == C.ResponseCode.RESULT_OK)
				{
					code = C.ResponseCode.RESULT_ERROR;
				}
			}
			catch (Exception e)
			{
				AndroidIAP.DebugLog("requestPurchase: " + e);
				code = C.ResponseCode.RESULT_ERROR;
			}
		}
		if (mCompletedHandler != null)
			mCompletedHandler.sendEmptyMessage(latestPurchase != null ? 0 : code.ordinal());
	}

	public static void stopService()
	{
		if (mContext != null)
			mContext.stopService(new Intent(mContext, BillingService.class));
	}
}
