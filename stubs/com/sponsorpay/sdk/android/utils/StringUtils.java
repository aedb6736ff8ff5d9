/*
 * Stand-in for the SponsorPay offer-wall SDK's StringUtils: the one method the plug-in calls.
 */
package com.sponsorpay.sdk.android.utils;

public class StringUtils
{
	public static boolean notNullNorEmpty(String string)
	{
		return string != null && !string.isEmpty();
	}
}
