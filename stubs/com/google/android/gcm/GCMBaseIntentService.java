/*
 * Stand-in for Google's GCM client library (GCMBaseIntentService): dispatches the registration,
 * unregistration, error and message intents that the GCM server (GCMRegistrar here) or the host
 * delivers, keeps the registration id, and registers again on a recoverable error that
 * onRecoverableError accepts.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService
{
	protected GCMBaseIntentService()
	{
		super("GCMIntentService");
	}

	protected String[] getSenderIds(Context context)
	{
		throw new IllegalStateException("sender id not set");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected boolean onRecoverableError(Context context, String errorId)
	{
		return true;
	}

	protected void onDeletedMessages(Context context, int total)
	{
	}

	@Override
	protected final void onHandleIntent(Intent intent)
	{
		Context context = getApplicationContext();
		if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction()))
		{
			if ("deleted_messages".equals(intent.getStringExtra("message_type")))
				onDeletedMessages(context, Integer.parseInt(intent.getStringExtra("total_deleted")));
			else
				onMessage(context, intent);
		}
		else if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction()))
		{
			String id = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
			if (id != null)
			{
				GCMRegistrar.setRegistrationId(context, id);
				onRegistered(context, id);
			}
			else if (intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED) != null)
			{
				String old = GCMRegistrar.getRegistrationId(context);
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, old);
			}
			else if (GCMRegistrar.ERROR_SERVICE_NOT_AVAILABLE.equals(error))
			{
				// This stub calls register again at once, whereas Google's GCMBaseIntentService
				// schedules the retry with an alarm and doubles the backoff each time.
				if (onRecoverableError(context, error))
					GCMRegistrar.register(context, getSenderIds(context));
			}
			else if (error != null)
			{
				onError(context, error);
			}
		}
	}
}
