/*
 * Stand-in for the Apsalar analytics SDK; its server is not rebuilt. Each call is logged with its
 * data, under the tag "ApsalarSDK", so that a run shows what would be sent.
 */
package com.apsalar.sdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class Apsalar
{
	private static final String TAG = "ApsalarSDK";

	public static void startSession(Context context, String key, String secret)
	{
		Log.i(TAG, "startSession " + key);
	}

	public static void endSession()
	{
		Log.i(TAG, "endSession");
	}

	public static void restartSession()
	{
		Log.i(TAG, "restartSession");
	}

	public static void event(String name)
	{
		Log.i(TAG, "event " + name);
	}

	public static void event(String name, JSONObject data)
	{
		Log.i(TAG, "event " + name + " " + data);
	}
}
