/*
 * Stand-in for Google's GCM client library (GCMRegistrar); the GCM server is not rebuilt either.
 * register stands in for the server: it issues a new registration id for the sender and delivers
 * it to the app's <package>.GCMIntentService with a registration intent; unregister delivers an
 * unregistration. The service (GCMBaseIntentService) keeps the id that getRegistrationId reads.
 */
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar
{
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar()
	{
	}

	public static void checkDevice(Context context)
	{
		if (Build.VERSION.SDK_INT < 8)
			throw new UnsupportedOperationException("Device must be at least API Level 8");
	}

	/** The app must declare the service that registrations are delivered to. */
	public static void checkManifest(Context context)
	{
		try {
			context.getPackageManager().getServiceInfo(service(context), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("No service " + context.getPackageName() + ".GCMIntentService in the manifest");
		}
	}

	public static String getRegistrationId(Context context)
	{
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegistered(Context context)
	{
		return getRegistrationId(context).length() > 0;
	}

	public static void register(Context context, String... senderIds)
	{
		String id = "APA91-" + String.join(",", senderIds).hashCode() + "-" + UUID.randomUUID();
		context.startService(serviceIntent(context, ACTION_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, id));
	}

	public static void unregister(Context context)
	{
		context.startService(serviceIntent(context, ACTION_REGISTRATION).putExtra(EXTRA_UNREGISTERED, context.getPackageName()));
	}

	/** This stand-in holds no receiver or retry alarm of the app's, so there is nothing to let go. */
	public static void onDestroy(Context context)
	{
	}

	static void setRegistrationId(Context context, String id)
	{
		preferences(context).edit().putString(PROPERTY_REG_ID, id).commit();
	}

	private static SharedPreferences preferences(Context context)
	{
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private static ComponentName service(Context context)
	{
		return new ComponentName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
	}

	private static Intent serviceIntent(Context context, String action)
	{
		return new Intent(action).setComponent(service(context));
	}
}
