/*
 * Bridges Google Play in-app billing, through IabHelper, to a Unity scene object whose name is set
 * with SetPurchaseDelegate. Static entry points, called from Unity or the hosting activity,
 * forward to one shared instance that StartBilling or UpdateInventory creates. Register reads the
 * BillingKey meta-data and starts the helper; when setup succeeds, it runs the first inventory
 * query. Purchases, consumes and inventory refreshes are posted to the UI thread. Their
 * asynchronous listeners report each outcome to Unity as a status code, which PostCurrentAppStatus
 * turns into a UnitySendMessage call. The activity must forward onActivityResult so the helper can
 * finish a purchase flow.
 */
package com.valdelio;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.android.billing.IabHelper;
import com.android.billing.IabResult;
import com.android.billing.Inventory;
import com.android.billing.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class AndroidBilling
{
  /**
   * Log tag for DebugLog, also handed to the helper's own debug logging in Register.
   */
  static String TAG = "Billing";
  /**
   * Shared instance behind the static entry points; PurchaseProduct, ConfirmPurchase and the
   * unconfirmed-purchase getters dereference it directly, so StartBilling must run before them.
   */
  static AndroidBilling mInstance = null;

  /**
   * Set true when Register's setup succeeds and the first inventory query starts;
   * mGotInventoryListener clears it. Update refuses to start a query while it is true.
   */
  private static boolean sIsUpdatingInventory = false;
  /**
   * Set only from the helper's setup result in Register; Purchase, Confirm and Update report
   * failure while it is false.
   */
  private static boolean sIsBillingSupported = false;
  /**
   * Starts true so messages before Register are logged; Register then overwrites it with the
   * BillingDebug meta-data flag, which defaults to false.
   */
  private static boolean sDebugEnabled = true;

  /**
   * Name of the Unity object that receives status messages; while it is null or empty,
   * PostCurrentAppStatus sends nothing.
   */
  private static String sCurrentDelegateName = null;
  /**
   * Status codes passed to PostCurrentAppStatus, each mapped there to one Unity method name.
   */
  private static int PURCHASE_STATUS_PURCHASING = 0;
  private static int PURCHASE_STATUS_PURCHASING_FAILED = 1;
  private static int PURCHASE_STATUS_PURCHASING_SUCCEESS = 2;
  private static int PURCHASE_STATUS_PURCHASING_CANCELED = 3;
  private static int PURCHASE_STATUS_PURCHASING_CONSUME_SUCCESS = 4;
  private static int PURCHASE_STATUS_PURCHASING_CONSUME_FAILED = 5;
  private static int PURCHASE_STATUS_PURCHASING_INVENTORY = 6;
  private static int PURCHASE_STATUS_PURCHASING_ALREADY_OWNED = 7;

  public static boolean IsUpdatingInventory()
  {
    return(sIsUpdatingInventory);
  }

  public static boolean IsBillingSupported()
  {
    return(sIsBillingSupported);
  }

  public static void DebugEnabled(boolean enabled)
  {
    sDebugEnabled = enabled;
  }

  public static void DebugLog(String message)
  {
    if(sDebugEnabled)
    {
      Log.i(TAG, message);
    }
  }

  /**
   * Turns a status code into one UnitySendMessage call on the delegate, passing the sku as the
   * message argument. For the inventory status the sku argument carries "true", "false" or ""
   * instead of a product. An unlisted code is dropped without a message, and nothing is sent
   * without a delegate name or activity.
   */
  public void PostCurrentAppStatus(final int purchaseStatus, final String productSku)
  {
    if(sCurrentDelegateName != null && !sCurrentDelegateName.isEmpty() && mContext != null)
    {
      DebugLog("PostCurrentAppStatus: " + purchaseStatus);
      try
      {
        // The message is posted to the activity's UI thread instead of being sent from the
        // caller's thread, which may be a billing callback.
        mContext.runOnUiThread(new Runnable() {
          public void run() {
            try
            {
              String sku = productSku;
              // A null sku, as passed by the purchase failure branches, reaches Unity as an empty
              // string.
              if(sku == null)
              {
                sku = "";
              }
              if(purchaseStatus == PURCHASE_STATUS_PURCHASING_FAILED)
              {
                UnityPlayer.UnitySendMessage(sCurrentDelegateName, "IAPPurchaseFailed", sku);
              }
              else if(purchaseStatus == PURCHASE_STATUS_PURCHASING_SUCCEESS)
              {
                UnityPlayer.UnitySendMessage(sCurrentDelegateName, "IAPPurchaseSuccess", sku);
              }
              else if(purchaseStatus == PURCHASE_STATUS_PURCHASING_CANCELED)
              {
                UnityPlayer.UnitySendMessage(sCurrentDelegateName, "IAPPurchaseCanceled", sku);
              }
              else if(purchaseStatus == PURCHASE_STATUS_PURCHASING)
              {
                UnityPlayer.UnitySendMessage(sCurrentDelegateName, "IAPPurchasePurchasing", sku);
              }
              else if(purchaseStatus == PURCHASE_STATUS_PURCHASING_CONSUME_SUCCESS)
              {
                UnityPlayer.UnitySendMessage(sCurrentDelegateName, "IAPPurchaseConsume", sku);
              }
              else if(purchaseStatus == PURCHASE_STATUS_PURCHASING_CONSUME_FAILED)
              {
                UnityPlayer.UnitySendMessage(sCurrentDelegateName, "IAPPurchaseConsumeFailed", sku);
              }
              else if(purchaseStatus == PURCHASE_STATUS_PURCHASING_INVENTORY)
              {
                UnityPlayer.UnitySendMessage(sCurrentDelegateName, "IAPPurchaseInventory", sku);
              }
              else if(purchaseStatus == PURCHASE_STATUS_PURCHASING_ALREADY_OWNED)
              {
                UnityPlayer.UnitySendMessage(sCurrentDelegateName, "IAPPurchaseAlreadyOwned", sku);
              }
            }
            catch(Exception e)
            {
              DebugLog(e.getLocalizedMessage());
            }
          }
        });
      }
      catch(Exception e)
      {
        DebugLog(e.getLocalizedMessage());
      }
    }
  }

  public static void SetPurchaseDelegate(String delegate)
  {
    sCurrentDelegateName = delegate;
  }

  /**
   * Returns false below API level 8. Otherwise it returns true only when the manifest meta-data
   * holds a non-empty BillingKey; a missing meta-data bundle throws inside the try and also yields
   * false.
   */
  public static boolean ShouldStartIAP(Activity context)
  {
    boolean supported = false;
    if (Build.VERSION.SDK_INT < 8){
      supported = false;
    }
    else
    {
      try
      {
        ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        String mKey = ai.metaData.getString("BillingKey");
        if (mKey != null && !mKey.isEmpty()) {
            supported = true;
        }
      }
      catch(Exception e)
      {
        DebugLog(e.getLocalizedMessage());
      }
    }
    return(supported);
  }

  /**
   * Creates the shared instance if needed, then registers it with the given activity; a second
   * call re-registers the same instance.
   */
  public static void StartBilling(Activity context)
  {
    if(mInstance == null)
    {
      mInstance = new AndroidBilling();
    }
    mInstance.Register(context);
  }

  /**
   * Disposes the helper and drops the shared instance, so StartBilling must run again before any
   * purchase.
   */
  public static void ShutdownBilling()
  {
    if(mInstance != null)
    {
      mInstance.Unregister();
      mInstance = null;
    }
  }

  public static void PurchaseProduct(String productID, String productKey, boolean autoConsume)
  {
    mInstance.Purchase(productID, productKey, autoConsume);
  }

  public static void ConfirmPurchase(String productID, String productKey)
  {
    mInstance.Confirm(productID, productKey);
  }

  public static int UnconfirmedPurchases()
  {
    return(mInstance.GetUnconfirmedPurchases());
  }

  public static String UnconfirmedPurchasesAtIndex(int idx)
  {
    return(mInstance.GetUnconfirmedPurchasesAtIndex(idx));
  }

  /**
   * Unlike the other wrappers, this creates the instance if it is missing. A fresh instance has no
   * helper or activity, so Update takes its failure branch and PostCurrentAppStatus sends nothing.
   */
  public static void UpdateInventory()
  {
    if(mInstance == null)
    {
      mInstance = new AndroidBilling();
    }
    mInstance.Update();
  }

  public AndroidBilling()
  {

  }

  /**
   * Request code that the purchase flow is launched with.
   */
  final int BillingIntentID = 16661;

  IabHelper                                 mHelper = null;
  private Activity                          mContext = null;

  /**
   * Inventory from the last successful query; later successful purchases are added to it, and
   * ConfirmProductRunnable looks up the purchase to consume here.
   */
  public Inventory                          mInventory = null;
  /**
   * Copy of the inventory's skus from the last successful query, read by index through
   * GetUnconfirmedPurchasesAtIndex; each query rebuilds it, and purchases or consumes do not
   * change it.
   */
  public List<String>                       mUnconsumedProducts = null;



  /**
   * On failure the previous inventory and list are kept and Unity gets "false". On success both
   * are replaced and Unity gets "true". Either way the updating flag is cleared so Update can run
   * again.
   */
  IabHelper.QueryInventoryFinishedListener  mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
    public void onQueryInventoryFinished(IabResult result, Inventory inventory){
      if(result.isFailure())
      {
        PostCurrentAppStatus(PURCHASE_STATUS_PURCHASING_INVENTORY, "false");
        sIsUpdatingInventory = false;
      }
      else
      {
        mInventory = inventory;
        List<String> products = mInventory.allInventorySkus();
        // A null sku list still replaces the old list with an empty one, so
        // GetUnconfirmedPurchases returns 0 rather than stale entries.
        if(products == null)
        {
          mUnconsumedProducts = new ArrayList<String>();
        }
        else
        {
          int nCount = products.size();
          mUnconsumedProducts = new ArrayList<String>();
          for(int nItter = 0; nItter < nCount; nItter++)
          {
            String product = products.get(nItter);
            mUnconsumedProducts.add(product);
            DebugLog("Product: " + product);
          }
        }
        PostCurrentAppStatus(PURCHASE_STATUS_PURCHASING_INVENTORY, "true");
        sIsUpdatingInventory = false;
      }
    }
  };

  /**
   * Handles a purchase that Unity confirms later through ConfirmPurchase. On success it reports
   * the sku and records the purchase in the inventory, so the later consume can find it.
   */
  IabHelper.OnIabPurchaseFinishedListener   mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
    public void onIabPurchaseFinished(IabResult result, Purchase purchase){
      if(result.isSuccess())
      {
        PostCurrentAppStatus(PURCHASE_STATUS_PURCHASING_SUCCEESS, purchase.getSku() );
        mInventory.addPurchase(purchase);
      }
      else
      {
        // Response 7 is reported as already owned, 1 and -1005 as canceled, and any other code as
        // failed; no sku is passed, so Unity receives an empty string.
        int responce = result.getResponse();
        if(responce == 7)
        {
          PostCurrentAppStatus(PURCHASE_STATUS_PURCHASING_ALREADY_OWNED, null );
        }
        else if(responce == 1 || responce == -1005)
        {
          PostCurrentAppStatus(PURCHASE_STATUS_PURCHASING_CANCELED, null );
        }
        else
        {
          PostCurrentAppStatus(PURCHASE_STATUS_PURCHASING_FAILED, null );
        }
      }
    }
  };

  /**
   * Same as mPurchaseFinishedListener, but a successful purchase is consumed at once. The
   * ConfirmProductRunnable is posted after addPurchase, so getPurchase finds the new purchase.
   */
  IabHelper.OnIabPurchaseFinishedListener   mPurchaseAutoConsumeListener = new IabHelper.OnIabPurchaseFinishedListener() {
    public void onIabPurchaseFinished(IabResult result, Purchase purchase){
      if(result.isSuccess())
      {
        PostCurrentAppStatus(PURCHASE_STATUS_PURCHASING_SUCCEESS, purchase.getSku() );
        mInventory.addPurchase(purchase);
        mContext.runOnUiThread(new ConfirmProductRunnable(purchase.getSku(), null));
      }
      else
      {
        int responce = result.getResponse();
        if(responce == 7)
        {
          PostCurrentAppStatus(PURCHASE_STATUS_PURCHASING_ALREADY_OWNED, null );
        }
        else if(responce == 1 || responce == -1005)
        {
          PostCurrentAppStatus(PURCHASE_STATUS_PURCHASING_CANCELED, null );
        }
        else
        {
          PostCurrentAppStatus(PURCHASE_STATUS_PURCHASING_FAILED, null );
        }
      }
    }
  };

  /**
   * On success, reports the consumed sku; on failure, Unity gets an empty sku. The purchase stays
   * in mInventory and in mUnconsumedProducts until the next query.
   */
  IabHelper.OnConsumeFinishedListener       mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
    public void onConsumeFinished(Purchase purchase, IabResult result){
      if(result.isSuccess())
      {
        PostCurrentAppStatus(PURCHASE_STATUS_PURCHASING_CONSUME_SUCCESS, purchase.getSku() );
      }
      else
      {
        PostCurrentAppStatus(PURCHASE_STATUS_PURCHASING_CONSUME_FAILED, null );      
      }
    }
  };

  /**
   * Reads BillingKey and BillingDebug from the application meta-data. With a key, it creates the
   * helper and starts setup; the setup callback records support and starts the first inventory
   * query. Without a key no helper exists, so Purchase, Confirm and Update fail.
   */
  public void Register(Activity context)
  {
    mContext = context;
    String mKey = null;
    try
    {
      ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      mKey = ai.metaData.getString("BillingKey");
      sDebugEnabled = ai.metaData.getBoolean("BillingDebug", false);
    }
    catch(Exception e)
    {
      DebugLog(e.getLocalizedMessage());
    }

    if(mKey != null && !mKey.isEmpty())
    {
      mHelper = new IabHelper(context, mKey );
      mHelper.enableDebugLogging(sDebugEnabled, TAG);
      mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
        public void onIabSetupFinished(IabResult result) {
          sIsBillingSupported = result.isSuccess();
          if(sIsBillingSupported == false)
          {
            DebugLog("Purchasing Is Not Supproted");
          }
          else
          {
            // Set before the query starts, so an Update that arrives during it is refused.
            sIsUpdatingInventory = true;
            try
            {
            mHelper.queryInventoryAsync(mGotInventoryListener);
             }
             catch(Exception e)
             {
               DebugLog(e.getLocalizedMessage());
             }
            }
        }
      });
    }
    else
    {
      DebugLog("No Public Key");
    }
  }

  /**
   * Clears the activity first, which stops PostCurrentAppStatus from sending, then disposes the
   * helper; sIsBillingSupported and the inventory keep their values.
   */
  public void Unregister()
  {
    mContext = null;
    if(mHelper != null)
    {
      mHelper.dispose();
    }
    mHelper = null;
  }

  /**
   * The activity hands every result here first. False means billing did not handle it, and the
   * activity then passes it to its superclass.
   */
  public static boolean onActivityResult (int requestCode, int resultCode,
      Intent data) {
    if(mInstance == null)
    {
      return(false);
    }
    else
    {
      return(mInstance.activityResult(requestCode, resultCode, data));
    }
  }

  public boolean activityResult(int requestCode, int resultCode,
      Intent data)
  {
    if(mHelper == null)
    {
      return false;
    }
    return(mHelper.handleActivityResult(requestCode, resultCode, data));
  }

  /**
   * Starts the purchase flow on the UI thread; the auto-consume flag chooses which listener
   * receives the result.
   */
  public class PurchaseProductRunnable implements Runnable
  {
    public  String mSku = null;
    public boolean mAutoConsume = false;
    public PurchaseProductRunnable(String sku, String data, boolean autoConsume)
    {
      mSku = sku;
      mAutoConsume = autoConsume;
    }
    public void run() 
    {
      if(mAutoConsume)
      {
        mHelper.launchPurchaseFlow(mContext, mSku, BillingIntentID, mPurchaseAutoConsumeListener);      
      }
      else
      {
        mHelper.launchPurchaseFlow(mContext, mSku, BillingIntentID, mPurchaseFinishedListener);
      }
    }
  }

  /**
   * Consumes the purchase that mInventory holds for the sku, and reports through
   * mConsumeFinishedListener.
   */
  public class ConfirmProductRunnable implements Runnable
  {
    public  String mSku = null;
    public ConfirmProductRunnable(String sku, String data)
    {
      mSku = sku;
    }
    public void run() 
    {
      mHelper.consumeAsync(mInventory.getPurchase(mSku), mConsumeFinishedListener);
    }
  }

  /**
   * If any precondition fails, a failure is posted immediately. Otherwise the flow starts later on
   * the UI thread, so its outcome arrives only through a purchase listener.
   */
  public void Purchase(String productID, String productKey, boolean autoConsume)
  {
    if(productID == null || IsBillingSupported() == false || mHelper == null || mContext == null)
    {
      DebugLog("Invalid Product ID For Purchase");
      PostCurrentAppStatus(PURCHASE_STATUS_PURCHASING_FAILED, productID);
    }
    else
    {
      DebugLog("Purchasing:" + productID);
      try
      {
        mContext.runOnUiThread(new PurchaseProductRunnable(productID, productKey, autoConsume));
      }
      catch(Exception e)
      {
        DebugLog("Purchasing Product Failed" + safe_exception_string(e));
        PostCurrentAppStatus(PURCHASE_STATUS_PURCHASING_FAILED, productID);
      }
    }
  }

  public void Confirm(String productID, String productKey)
  {
    // Besides billing setup this needs an inventory, because the consume looks the purchase up
    // there.
    if(productID == null || IsBillingSupported() == false || mHelper == null || mContext == null || mInventory == null)
    {
      DebugLog("Invalid Product ID For Confirmation");
      PostCurrentAppStatus(PURCHASE_STATUS_PURCHASING_CONSUME_FAILED, productID);
    }
    else
    {
      DebugLog("Confirming:" + productID);
      try
      {
        mContext.runOnUiThread(new ConfirmProductRunnable(productID, productKey));
      }
      catch(Exception e)
      {
        DebugLog("Consume Product Failed" + safe_exception_string(e));
        PostCurrentAppStatus(PURCHASE_STATUS_PURCHASING_CONSUME_FAILED, productID);
      }
    }
  }

  /**
   * Returns "Unknown Exception" when there is no exception or no message, so the log text never
   * ends in "null".
   */
  private String safe_exception_string(Exception e)
  {
    if(e == null)
    {
      return("Unknown Exception");
    }
    String localizedMessage = e.getLocalizedMessage();
    if(localizedMessage == null)
    {
      return("Unknown Exception");
    }
    return(localizedMessage);
  }

  /**
   * Starts a new inventory query on the UI thread, whose result arrives in mGotInventoryListener.
   * It is refused while the query from Register runs, and a refusal or a throwing query is
   * reported with an empty inventory string.
   */
  public void Update()
  {
    if(IsBillingSupported() == false || mHelper == null || mContext == null || sIsUpdatingInventory)
    {
      DebugLog("Failed to update inventory.");
      PostCurrentAppStatus(PURCHASE_STATUS_PURCHASING_INVENTORY, "");
    }
    else
    {
      mContext.runOnUiThread(new Runnable() {
        public void run() {
          try
          {
            mHelper.queryInventoryAsync(mGotInventoryListener);
          }
          catch(Exception e)
          {
            DebugLog("Update:" + e.getLocalizedMessage());
            PostCurrentAppStatus(PURCHASE_STATUS_PURCHASING_INVENTORY, "");
          }
        }
      });
    }
  }

  /**
   * Number of skus from the last successful inventory query, or 0 when there is no helper or no
   * query has succeeded.
   */
  public int GetUnconfirmedPurchases()
  {
    if(mHelper == null || mUnconsumedProducts == null)
    {
      return(0);
    }
    return(mUnconsumedProducts.size());
  }

  /**
   * Returns an empty string when there is no helper or list; an idx outside 0 up to the count from
   * GetUnconfirmedPurchases makes get throw.
   */
  public String GetUnconfirmedPurchasesAtIndex(int idx)
  {
    if(mHelper == null)
    {
      return("");
    }
    if(mUnconsumedProducts == null)
    {
      return("");
    }
    return(mUnconsumedProducts.get(idx));
  }
}
