/*
 * Static bridge between a Unity game and Android in-app billing. StartIAPWithDelegate stores the
 * Unity object to notify and the activity, saves the public key, then on the UI thread creates a
 * Handler, starts BillingService and registers the handler with BillingHelper. PurchaseIAPProduct
 * stores the product ID, posts a purchasing status and requests the purchase on the UI thread; the
 * handler turns result messages into status codes, which PostCurrentAppStatus forwards to the
 * Unity object as named messages. All state is static and shared, and purchasing, stopping and the
 * purchase-string helpers use the activity stored by the start call.
 */
package com.valdelio.AndroidIAP;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class AndroidIAP
{
	/**
	 * Gates DebugLog output only, and is on until DebugEnabled turns it off.
	 */
	private static boolean mDebugEnabled = true;
	public static void DebugEnabled(boolean bEnabled)
	{
		mDebugEnabled = bEnabled;
	}
	
	public static void DebugLog(String sLog)
	{
		if(mDebugEnabled)
		Log.i("AndroidIAP", sLog);
	}

	/**
	 * Builds the key in pieces: clear starts over, otherwise Key is appended, so ("AB", true) then
	 * ("CD", false) leaves "ABCD"; the key reaches preferences only when StartIAPWithDelegate
	 * calls C.SavePublicKey.
	 */
	public static void _Set64PublicKey(String Key, boolean clear)
	{
		if(clear) C.PUBLIC_64_KEY = "";
		C.PUBLIC_64_KEY += Key;
	}

	private static int PURCHASE_STATUS_NONE = -1;
	private static int PURCHASE_STATUS_PURCHASING = 0;
	static int PURCHASE_STATUS_PURCHASING_FAILED = 1;
	static int PURCHASE_STATUS_PURCHASING_SUCCEESS = 2;
	static int PURCHASE_STATUS_PURCHASING_CANCELED = 3;
	/**
	 * These accessors expose the status codes, including the private ones, so callers outside the
	 * package can compare them with CurrentPurchaseStatus().
	 */
	public static int PURCHASE_STATUS_NONE()
	{
		return PURCHASE_STATUS_NONE;
	}

	public static int PURCHASE_STATUS_PURCHASING()
	{
		return PURCHASE_STATUS_PURCHASING;
	}

	public static int PURCHASE_STATUS_PURCHASING_FAILED()
	{
		return PURCHASE_STATUS_PURCHASING_FAILED;
	}

	public static int PURCHASE_STATUS_PURCHASING_SUCCEESS()
	{
		return PURCHASE_STATUS_PURCHASING_SUCCEESS;
	}
	public static int PURCHASE_STATUS_PURCHASING_CANCELED()
	{
		return PURCHASE_STATUS_PURCHASING_CANCELED;
	}
	
	/**
	 * Latest posted status; reading it through CurrentPurchaseStatus() resets it to NONE.
	 */
	private static int CurrentPurchaseStatus = PURCHASE_STATUS_NONE;
	
	/**
	 * Read-and-clear: a status is returned once, then NONE until another is posted.
	 */
	public static int CurrentPurchaseStatus()
	{
		int temp = CurrentPurchaseStatus;
		CurrentPurchaseStatus = PURCHASE_STATUS_NONE;
		return temp;
	}

	private static String CurrentPurchaseDelegate = null;
	/**
	 * With a delegate set, the status is consumed at once and sent as the matching IAPPurchase
	 * message, so polling then sees NONE; NONE or unknown codes send nothing.
	 */
	public static void PostCurrentAppStatus(int newStatus)
	{
		CurrentPurchaseStatus = newStatus;
		if (CurrentPurchaseDelegate != null && CurrentPurchaseDelegate != "")
		{
			// Product ID from the last PurchaseIAPProduct call; null is turned into an empty
			// string for Unity.
			String useProductName = tempProductID;
			if (useProductName == null || useProductName == "")
			{
				useProductName = "";
			}

			int temp = CurrentPurchaseStatus();
			if (temp == PURCHASE_STATUS_PURCHASING_FAILED)
			{
				UnityPlayer.UnitySendMessage(CurrentPurchaseDelegate, "IAPPurchaseFailed", useProductName);
			}
			else if (temp == PURCHASE_STATUS_PURCHASING_SUCCEESS)
			{
				UnityPlayer.UnitySendMessage(CurrentPurchaseDelegate, "IAPPurchaseSuccess", useProductName);
			}
			else if (temp == PURCHASE_STATUS_PURCHASING_CANCELED)
			{
				UnityPlayer.UnitySendMessage(CurrentPurchaseDelegate, "IAPPurchaseCanceled", useProductName);
			}
			else if (temp == PURCHASE_STATUS_PURCHASING)
			{
				UnityPlayer.UnitySendMessage(CurrentPurchaseDelegate, "IAPPurchasePurchasing", useProductName);
			}
		}
	}

	public static void StartIAP(Activity a)
	{
		StartIAPWithDelegate(a, null);
	}

	/**
	 * Returns at once while the service runs, so a second start keeps the first delegate and
	 * activity; a null activity reports failure instead of starting.
	 */
	public static void StartIAPWithDelegate(Activity a, String objectName)
	{
		if(iapServiceIsRunning) return;
		CurrentPurchaseDelegate = objectName;
		curActivity = a;
		if(curActivity == null)
		{
			PostCurrentAppStatus(PURCHASE_STATUS_PURCHASING_FAILED);
		}
		else
		{
			C.SavePublicKey(a);
			curActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Created once and reused after a stop and restart; built inside the UI-thread
					// runnable so it handles messages on the main thread.
					if(mTransactionHandler == null)
					{
						mTransactionHandler = new Handler()
						{
							@Override
							public void handleMessage(Message msg)
							{
								// what 0 with a latest purchase yields success or failure by
								// isPurchased; any other what is read as a ResponseCode ordinal,
								// where 1 (user canceled) gives CANCELED and the rest FAILED,
								// including 0 with no latest purchase.
								if((msg.what == 0) && (BillingHelper.latestPurchase!=null))
								{
									DebugLog("Handling Message");
									if(BillingHelper.latestPurchase.isPurchased())
									{
										DebugLog("Purchase Was Successfull");
										PostCurrentAppStatus(PURCHASE_STATUS_PURCHASING_SUCCEESS);
									}
									else
									{
										DebugLog("Failed To Purchase");
										PostCurrentAppStatus(PURCHASE_STATUS_PURCHASING_FAILED);
									}
								}
								else
								{
									C.ResponseCode responseCode = C.ResponseCode.valueOf(msg.what);
									if(responseCode == C.ResponseCode.RESULT_USER_CANCELED)
										PostCurrentAppStatus(PURCHASE_STATUS_PURCHASING_CANCELED);
									else
										PostCurrentAppStatus(PURCHASE_STATUS_PURCHASING_FAILED);
								}
							}
						};
					}

					curActivity.startService(new Intent(curActivity.getApplicationContext(), BillingService.class));
					BillingHelper.setCompletedHandler(mTransactionHandler);
					// Set only at the end of the UI-thread runnable, so IsIAPEnabled can still be
					// false just after StartIAP returns.
					iapServiceIsRunning = true;
				}
			});
		}
	}
		
	static Handler mTransactionHandler = null;
	static Activity curActivity = null;
	static boolean iapServiceIsRunning = false;
		
	/**
	 * Only a positive answer is cached; a false one asks BillingHelper again on every call.
	 */
	public static boolean IsIAPSupported()
	{
		if(iapServiceSupported)
			return true;
		else
		{
			iapServiceSupported = BillingHelper.isBillingSupported();
			return iapServiceSupported;			
		}
	}
	
	private static boolean iapServiceSupported = false;

	/**
	 * Unsupported billing fails at once; otherwise PURCHASING is posted first and the conditions
	 * are checked again on the UI thread, where the start runnable may not have finished.
	 */
	public static void PurchaseIAPProduct(String productID)
	{
		tempProductID = productID;
		if(!IsIAPSupported())
		{
			DebugLog("Failed to Purchase: Billing Not Supported");
			PostCurrentAppStatus(PURCHASE_STATUS_PURCHASING_FAILED);
		}
		else
		{
			PostCurrentAppStatus(PURCHASE_STATUS_PURCHASING);
			curActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					if(iapServiceSupported && iapServiceIsRunning && tempProductID!=null)
					{
						DebugLog("Starting Purchase");
						BillingHelper.requestPurchase(curActivity.getApplicationContext(), tempProductID);
					}
					else
					{
						DebugLog("Failed to Purchase: ServiceSupported"+ iapServiceSupported + " : ServiceActive: "+ iapServiceIsRunning);
						PostCurrentAppStatus(PURCHASE_STATUS_PURCHASING_FAILED);
					}
				}
			});
		}
	}
	
	/**
	 * Shared with the handler, which reports results under this product name.
	 */
	private static String tempProductID = null;

	/**
	 * Stored under "purchase" in the "billkeys" preferences of the activity from StartIAP.
	 */
	public static void SavePurchaseString(String a)
	{
		C.SavePurchaseString(curActivity, a);
	}

	public static void ClearPurchaseString()
	{
		C.ClearPurchaseString(curActivity);
	}

	public static String PurchaseString()
	{
		return C.PurchaseString(curActivity);
	}

	public static boolean IsIAPEnabled()
	{
		return iapServiceIsRunning;
	}

	public static void StopIAPService()
	{
		curActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if(iapServiceIsRunning)
				{
					DebugLog("Stopping Service");
					BillingHelper.stopService();
				}
				// Cleared even when not running, so a later StartIAPWithDelegate can run and
				// replace the delegate and activity.
				iapServiceIsRunning = false;
			}
		});		
	}
}
