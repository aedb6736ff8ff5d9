/*
 * Stand-in for Google Play's in-app billing client (Inventory): the owned purchases, by sku.
 */
package com.android.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory
{
	private final Map<String, Purchase> mPurchases = new LinkedHashMap<String, Purchase>();

	public List<String> allInventorySkus()
	{
		return new ArrayList<String>(mPurchases.keySet());
	}

	public void addPurchase(Purchase purchase)
	{
		mPurchases.put(purchase.getSku(), purchase);
	}

	public Purchase getPurchase(String sku)
	{
		return mPurchases.get(sku);
	}
}
