/*
 * Owns the connection to the market billing service. onCreate publishes the service as
 * BillingHelper.mContext and binds; onServiceConnected wraps the binder into
 * BillingHelper.mService; onDestroy clears both before unbinding. Purchases can be sent only
 * between connection and destroy.
 */
package com.valdelio.AndroidIAP;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IMarketBillingService;

/**
 * Started by AndroidIAP.StartIAP. Binds Google Play's market billing service and hands it to
 * BillingHelper; when stopped it lets go of it.
 */
public class BillingService extends Service implements ServiceConnection
{
	static final String MARKET_BIND_ACTION = "com.android.vending.billing.MarketBillingService.BIND";

	@Override
	public void onCreate()
	{
		super.onCreate();
		BillingHelper.mContext = this;
		bindService(new Intent(MARKET_BIND_ACTION).setPackage("com.android.vending"), this, Context.BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null means clients cannot bind here; the service is used only as a started
		// service.
		return null;
	}

	public void onServiceConnected(ComponentName name, IBinder service)
	{
		AndroidIAP.DebugLog("Market Billing Service Connected");
		BillingHelper.mService = IMarketBillingService.Stub.asInterface(service);
	}

	public void onServiceDisconnected(ComponentName name)
	{
		BillingHelper.mService = null;
	}

	@Override
	public void onDestroy()
	{
		// Cleared before unbinding, so BillingHelper stops sending requests over a connection that
		// is being released.
		BillingHelper.mService = null;
		BillingHelper.mContext = null;
		unbindService(this);
		super.onDestroy();
	}
}
