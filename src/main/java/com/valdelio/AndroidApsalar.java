/*
 * Bridges static callers to the Apsalar analytics SDK: session calls pass straight through, and
 * event parameters are assembled from JSON objects kept in one shared static Vector and addressed
 * by integer ID. createDictionary and createArray append an empty JSONObject or JSONArray and
 * return its index; the set methods fill an entry by key or, for arrays, append the value;
 * setObject nests one entry inside another. logEvent sends the event and then empties the Vector,
 * so IDs restart at 0 for the next event. ANDROID_ID reads the device ID through the activity
 * saved by startSession.
 */
package com.valdelio;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;

import com.apsalar.sdk.Apsalar;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class AndroidApsalar
{
	/**
	 * Tracks only calls made through this class; restartSession leaves it unchanged.
	 */
	private static boolean sessionActive = false;
	/**
	 * Index in this Vector is the ID handed to callers; entries are never removed one at a time,
	 * only cleared together.
	 */
	private static Vector<Object> sessionActiveObjects = new Vector<Object>();
	private static Activity sContext = null;
	private static boolean DebugLog = false; 
	
	public static void SetDebug(boolean log)
	{
		DebugLog = log;
	}
	public static void startSession(Activity context, String sApsalarKey, String sApsalarSecret)
	{
		sContext = context;
		Apsalar.startSession(context, sApsalarKey, sApsalarSecret);
		sessionActive = true;
	}
	public static void endSession()
	{
		Apsalar.endSession();
		sessionActive = false;
	}
	public static void restartSession()
	{
		Apsalar.restartSession();
	}
	public static boolean sessionStarted()
	{
		return sessionActive;
	}
	public static int createDictionary()
	{
		
		// The ID is the size before the add, e.g. the first object after a clear gets 0 and the
		// next gets 1.
		int nRetID = sessionActiveObjects.size();
		if (DebugLog) Log.i("Apsalar", "createDictionary" + nRetID);
		JSONObject obj = new JSONObject();
		sessionActiveObjects.add(obj);
		return nRetID;
	}
	public static int createArray()
	{
		int nRetID = sessionActiveObjects.size();
		if (DebugLog) Log.i("Apsalar", "createArray" + nRetID);
		JSONArray obj = new JSONArray();
		sessionActiveObjects.add(obj);
		return nRetID;
	}
	public static void setString(int dictionary, String key, String value)
	{
		int nSize = sessionActiveObjects.size();
		// A non-null key is required even when the target is an array, where the key is then
		// ignored; out-of-range IDs are only logged, and only when debug logging is on.
		if ((dictionary < nSize) && (dictionary >= 0) && (key != null))
		{
			try {
				Object obj = sessionActiveObjects.elementAt(dictionary);
				// Exact class match: anything that is not a JSONObject is treated as a JSONArray.
				if (obj.getClass() ==  org.json.JSONObject.class)
				{
					JSONObject jsonObj = (JSONObject) obj;
					if (key != null)
						jsonObj.put(key, value);
				}
				else
				{
					JSONArray jsonObj = (JSONArray) obj;
					jsonObj.put(value);
				}
			} catch (Exception e) {
				if (DebugLog) Log.i("Apsalar", e.getLocalizedMessage());
			}
		}
		else
		{
			if (DebugLog) Log.i("Apsalar", "setString: Invalid Dictionary ID " + dictionary + " =/= " + nSize);
		}
	}
	public static void setInt(int dictionary, String key, int value)
	{
		int nSize = sessionActiveObjects.size();
		if ((dictionary < nSize) && (dictionary >= 0) && (key != null))
		{
			try {
				Object obj = sessionActiveObjects.elementAt(dictionary);
				if (obj.getClass() ==  org.json.JSONObject.class)
				{
					JSONObject jsonObj = (JSONObject) obj;
					if (key != null)
						jsonObj.put(key, value);
				}
				else
				{
					JSONArray jsonObj = (JSONArray) obj;
					jsonObj.put(value);
				}
			} catch (Exception e) {
				if (DebugLog) Log.i("Apsalar", e.getLocalizedMessage());
			}
		}
		else
		{
			if (DebugLog) Log.i("Apsalar", "setInt: Invalid Dictionary ID " + dictionary + " =/= " + nSize);
		}
	}
	public static void setLong(int dictionary, String key, long value)
	{
		int nSize = sessionActiveObjects.size();
		if ((dictionary < nSize) && (dictionary >= 0) && (key != null))
		{
			try {
				Object obj = sessionActiveObjects.elementAt(dictionary);
				if (obj.getClass() ==  org.json.JSONObject.class)
				{
					JSONObject jsonObj = (JSONObject) obj;
					if (key != null)
						jsonObj.put(key, value);
				}
				else
				{
					JSONArray jsonObj = (JSONArray) obj;
					jsonObj.put(value);
				}
			} catch (Exception e) {
				if (DebugLog) Log.i("Apsalar", e.getLocalizedMessage());
			}
		}
		else
		{
			if (DebugLog) Log.i("Apsalar", "setLong: Invalid Dictionary ID " + dictionary + " =/= " + nSize);
		}
	}
	public static void setDouble(int dictionary, String key, double value)
	{
		int nSize = sessionActiveObjects.size();
		if ((dictionary < nSize) && (dictionary >= 0) && (key != null))
		{
			try {
				Object obj = sessionActiveObjects.elementAt(dictionary);
				if (obj.getClass() ==  org.json.JSONObject.class)
				{
					JSONObject jsonObj = (JSONObject) obj;
					if (key != null)
						jsonObj.put(key, value);
				}
				else
				{
					JSONArray jsonObj = (JSONArray) obj;
					jsonObj.put(value);
				}
			} catch (Exception e) {
				if (DebugLog) Log.i("Apsalar", e.getLocalizedMessage());
			}
		}
		else
		{
			if (DebugLog) Log.i("Apsalar", "setDouble: Invalid Dictionary ID " + dictionary + " =/= " + nSize);
		}
	}
	public static void setBool(int dictionary, String key, boolean value)
	{
		int nSize = sessionActiveObjects.size();
		if ((dictionary < nSize) && (dictionary >= 0) && (key != null))
		{
			try {
				Object obj = sessionActiveObjects.elementAt(dictionary);
				if (obj.getClass() ==  org.json.JSONObject.class)
				{
					JSONObject jsonObj = (JSONObject) obj;
					if (key != null)
						jsonObj.put(key, value);
				}
				else
				{
					JSONArray jsonObj = (JSONArray) obj;
					jsonObj.put(value);
				}
			} catch (Exception e) {
				if (DebugLog) Log.i("Apsalar", e.getLocalizedMessage());
			}
		}
		else
		{
			if (DebugLog) Log.i("Apsalar", "setBool: Invalid Dictionary ID " + dictionary + " =/= " + nSize);
		}
	}
	public static void setObject(int dictionary, String key, int objectID)
	{
		int nSize = sessionActiveObjects.size();
		// Unlike the scalar setters, a null key passes this check; for a dictionary it then adds
		// nothing, while for an array the object is appended.
		if ((dictionary < nSize) && (objectID < nSize) && (dictionary >= 0)  && (objectID >= 0))
		{
			try {
				Object obj = sessionActiveObjects.elementAt(dictionary);
				// E.g. after createDictionary returns 0 and createArray returns 1, setObject(0,
				// "items", 1) stores the array under the key items of dictionary 0.
				Object objToSet = sessionActiveObjects.elementAt(objectID);
				if (obj.getClass() ==  org.json.JSONObject.class)
				{
					JSONObject jsonObj = (JSONObject) obj;
					if (key != null)
						jsonObj.put(key, objToSet);
				}
				else
				{
					JSONArray jsonObj = (JSONArray) obj;
					jsonObj.put(objToSet);
				}
			} catch (Exception e) {
				if (DebugLog) Log.i("Apsalar", e.getLocalizedMessage());
			}
		}
		else
		{
			if (DebugLog) Log.i("Apsalar", "setObject: Invalid Dictionary ID " + dictionary + " =/= " + nSize);
		}
	}
	public static void logEvent(String key, int dictionary)
	{
		// A null key sends nothing and just discards all pending objects.
		if (key == null)
		{
			sessionActiveObjects.clear();
		}
		else
		{
			// A negative ID sends the event without parameters.
			if (dictionary < 0)
			{
				if (DebugLog) Log.i("Apsalar", key);
				Apsalar.event(key);
			}
			else
			{
				int nSize = sessionActiveObjects.size();
				if (dictionary < nSize)
				{
					try {
						Object obj = sessionActiveObjects.elementAt(dictionary);
						// If the ID refers to an array this cast throws; the exception is logged
						// in debug mode and the event is not sent, though the Vector is still
						// cleared below.
						JSONObject jsonObj = (JSONObject) obj;
						
						if (DebugLog)
						{
							if (jsonObj != null)
								Log.i("Apsalar", key + " : " + jsonObj.toString());
							else
								Log.i("Apsalar", key + " : " + "No Event Dictonary");							
						}
						Apsalar.event(key,  jsonObj);
					} catch (Exception e) {
						if (DebugLog) Log.i("Apsalar", e.getLocalizedMessage());
					}
				}
				else
				{
					if (DebugLog) Log.i("Apsalar", "Invalid Dictionary ID " + dictionary + " =/= " + nSize);
					// An out-of-range ID also clears the pending objects before returning without
					// sending.
					sessionActiveObjects.clear();
					return;
				}
			}
			sessionActiveObjects.clear();
		}
	}
	public static String ANDROID_ID()
	{
		// Returns an empty string until startSession has stored an activity, and also when the
		// lookup fails or yields null.
		if (sContext == null)
			return "";
		String ret;
		try {
			ret = Settings.Secure.getString(sContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			Log.i("Apsalar", e.getLocalizedMessage());
			ret = "";
		}
		if (ret == null)
			ret = "";
		return ret;
	}
	
}
