/*
 * Stand-in for Google Play's in-app billing client (Purchase): one purchase of one sku.
 */
package com.android.billing;

public class Purchase
{
	private final String mSku;

	public Purchase(String sku)
	{
		mSku = sku;
	}

	public String getSku()
	{
		return mSku;
	}
}
