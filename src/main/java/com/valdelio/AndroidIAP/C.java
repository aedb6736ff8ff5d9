/*
 * Shared constants and preference helpers for the billing code: enums decode integer codes into
 * purchase states and response codes, strings name intent extras and actions, and methods persist
 * the public key (under "key") and one purchase string (under "purchase") in the "billkeys"
 * SharedPreferences. Each preference helper returns quietly when the context or preferences are
 * null.
 */
package com.valdelio.AndroidIAP;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class C
{    
	/**
	 * Decoding depends on declaration order: 0 PURCHASED, 1 CANCELED, 2 REFUNDED; reordering
	 * changes what stored codes mean, and 5 decodes to CANCELED.
	 */
	public enum PurchaseState
	{
		PURCHASED,
		CANCELED,
		REFUNDED;

		// Out-of-range values map to CANCELED.
		public static PurchaseState valueOf(int ordinal)
		{
			PurchaseState[] values = values();
			return (ordinal >= 0 && ordinal < values.length) ? values[ordinal]
					: CANCELED;
		}
	}

	/**
	 * Declaration order is the code mapping, 0 RESULT_OK through 6 RESULT_ERROR; AndroidIAP's
	 * handler relies on 1 being user canceled, and -1 or 9 decode to RESULT_ERROR.
	 */
	public enum ResponseCode
	{
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;
		// Out-of-range values map to RESULT_ERROR.
		public static ResponseCode valueOf(int ordinal)
		{
			ResponseCode[] values = values();
			return (ordinal >= 0 && ordinal < values.length) ? values[ordinal]
					: RESULT_ERROR;
		}
	}

	/**
	 * Names of intent extras carrying signed purchase data, its signature, request ID, response
	 * code and notification ID.
	 */
	public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
	public static final String INAPP_SIGNATURE = "inapp_signature";
	public static final String INAPP_REQUEST_ID = "request_id";
	public static final String INAPP_RESPONSE_CODE = "response_code";
	public static final String NOTIFICATION_ID = "notification_id";
	/**
	 * The Base64 public key, stored in the "billkeys" preferences.
	 */
	public static String PUBLIC_64_KEY = "";
	/**
	 * Replaces the in-memory key with the saved one; if nothing was saved the key becomes empty.
	 */
	public static void ReloadPublicKey(Context context)
	{
		if(PUBLIC_64_KEY == null || PUBLIC_64_KEY == "")
		{
			Log.i("Purchase", "Invalid Key");
			return;
		}
		
		if(context == null)
		{
			Log.i("Purchase", "Invalid Context");
			return;
		}

		// Mode 0 is Context.MODE_PRIVATE, so only this app reads these preferences.
		SharedPreferences settings = context.getSharedPreferences("billkeys",0);
		if (settings == null)
		{
			Log.i("Purchase", "Invalid Preferences");
			return;
		}

		PUBLIC_64_KEY = settings.getString("key", "");
		PUBLIC_64_KEY = new String(PUBLIC_64_KEY);
		Log.i("Purchase", "Key Set: "+PUBLIC_64_KEY);
	}
	
	/**
	 * Writes the current in-memory key, even an empty one, over any saved key; commit writes
	 * synchronously.
	 */
	public static void SavePublicKey(Context context)
	{
		if(context == null)
		{
			Log.i("Purchase", "Key Bad Context");
			return;
		}

		SharedPreferences settings = context.getSharedPreferences("billkeys",0);
		if (settings == null)
		{
			Log.i("Purchase", "Key Preferences");
			return;
		}

		SharedPreferences.Editor editor = settings.edit();
		editor.putString("key", PUBLIC_64_KEY);
		editor.commit();
		Log.i("Purchase", "Save Key: "+PUBLIC_64_KEY);
	}

	/**
	 * A null string is ignored rather than clearing, so removal needs ClearPurchaseString.
	 */
	public static void SavePurchaseString(Context context, String a)
	{
		if(a == null || context == null)
			return;
		
		SharedPreferences settings = context.getSharedPreferences("billkeys",0);
		if (settings == null)
		{
			return;
		}

		SharedPreferences.Editor editor = settings.edit();
		editor.putString("purchase", a);
		editor.commit();		
	}
	
	public static void ClearPurchaseString(Context context)
	{
		if(context == null)
			return;
		
		SharedPreferences settings = context.getSharedPreferences("billkeys",0);
		if (settings == null)
		{
			return;
		}

		SharedPreferences.Editor editor = settings.edit();
		editor.remove("purchase");
		editor.commit();	
	}

	/**
	 * Returns "" both for a null context and for no saved value, so callers cannot tell these from
	 * a stored empty string.
	 */
	public static String PurchaseString(Context context)
	{
		if(context == null)
			return "";

		SharedPreferences settings = context.getSharedPreferences("billkeys",0);
		if (settings == null)
		{
			return "";
		}

		return settings.getString("purchase", "");
	}
	
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
	public static final String ACTION_GET_PURCHASE_INFORMATION = "com.example.dungeons.GET_PURCHASE_INFORMATION";
	public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	public static final String ACTION_RESTORE_TRANSACTIONS = "com.example.dungeons.RESTORE_TRANSACTIONS";

	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	public static final String ACTION_CONFIRM_NOTIFICATION = "com.example.dungeons.CONFIRM_NOTIFICATION";

}
