/*
 * Stand-in for Google Play's market billing service, which is not rebuilt. It answers that billing
 * is supported, and answers a purchase with purchase state 1 (canceled: not paid), unless a test's
 * own call to markPaid said the buyer pays for that sku, then with state 0 (purchased). The state
 * comes back in "inapp_signed_data" as {"orders":[{"productId":..,"purchaseState":..}]}.
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

public class MarketBillingService extends Service
{
	private static final Set<String> sPaidSkus = new HashSet<String>();

	/** Only a test's own call: the buyer pays for this sku from now on. */
	public static void markPaid(String sku)
	{
		sPaidSkus.add(sku);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new IMarketBillingService.Stub() {
			public Bundle sendBillingRequest(Bundle request) {
				Bundle response = new Bundle();
				String type = request.getString("BILLING_REQUEST");
				if ("CHECK_BILLING_SUPPORTED".equals(type))
				{
					response.putInt("RESPONSE_CODE", 0);
				}
				else if ("REQUEST_PURCHASE".equals(type) && request.getString("ITEM_ID") != null)
				{
					String sku = request.getString("ITEM_ID");
					try {
						JSONObject order = new JSONObject().put("productId", sku)
								.put("purchaseState", sPaidSkus.contains(sku) ? 0 : 1);
						response.putString("inapp_signed_data", new JSONObject().put("orders", new JSONArray().put(order)).toString());
						response.putInt("RESPONSE_CODE", 0);
					} catch (JSONException e) {
						response.putInt("RESPONSE_CODE", 6);
					}
				}
				else
				{
					response.putInt("RESPONSE_CODE", 5);
				}
				return response;
			}
		};
	}
}
