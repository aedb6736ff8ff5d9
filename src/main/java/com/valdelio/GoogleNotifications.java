/*
 * Wraps GCM device registration behind static state shared by all callers. Register checks the
 * manifest flag GCMEnable, compares the app's versionCode with a stored one and looks at the
 * cached registration id, asking GCMRegistrar to register when needed. After such a request it
 * saves the key, icon names and activity class to the "Tokens" preferences, and GetAPIKey reads
 * those back when no key is held in memory. UpdateRegistrationStatus refreshes the cached id,
 * while UnRegister and Destroyed undo registration and clear sRegistered.
 */
package com.valdelio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

//=============================== GOOGLE NOTIFICATIONS =====================================

public class GoogleNotifications {
	
	public static String API_KEY = "";
	
	/**
	 * Resource names for the status-bar and large icons, plus the activity class below; Register
	 * saves them and GetAPIKey reloads them.
	 */
	public static String STATUS_ICON = "status_icon";
	public static String LARGE_ICON = "app_icon";
	
	public static String APPLICATION_ACTIVITY = "com.valdelio.AppNativeActivity";
	/**
	 * Key, in the "nTFCs" preferences, under which Register looks up the last seen app version.
	 */
	public static String APPLICATION_VERSION = "b_version";
	
	private static boolean sCanRegister = false;
	private static boolean sRegistered = false;
	public static boolean sIsRunning = false;
	private static String sRegisterID = null;
	
	
	/**
	 * True only after a Register call has passed GCMRegistrar.checkDevice and checkManifest
	 * without throwing.
	 */
	public static boolean CanRegister()
	{
		return sCanRegister;
	}
	
	public static boolean Registered()
	{
		return sRegistered;
	}

	public static String RegisterID()
	{
		// Never returns null: a missing id is replaced by an empty string, which is also cached.
		if(sRegisterID == null)
			sRegisterID = "";
		
		return sRegisterID;
	}
	
	/**
	 * Returns -1 when the package is not found.
	 */
	public static int getVersion(Context context)
	{
	    int version = -1;
	    try {
	    	// versionCode of the installed package; Register skips all GCM work when this yields
	    	// -1.
	    	PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
	        version = pInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        Log.e("GoogleNotifications", "Name not found", e);
	    }
	    
	    return version;
	}
	
	
	public static String GetAPIKey(Context context)
	{
		String key = null;
		
		if(context == null)
			return key;
		
		// A key already in memory wins; otherwise all four saved fields are reloaded, which also
		// overwrites the icon and activity names with the saved values, or with empty strings if
		// nothing was saved.
		if(API_KEY != null && API_KEY != "")
		{
			key = API_KEY;
		}
		else
		{
			//Try to fetch the shared preference for this
			try
			{
				SharedPreferences prefs = context.getSharedPreferences("Tokens", 0);
				if(prefs != null)
				{
					API_KEY = prefs.getString("Key", "");
					STATUS_ICON = prefs.getString("Icon", "");
					LARGE_ICON = prefs.getString("Large", "");
					APPLICATION_ACTIVITY = prefs.getString("Class", "");
				}
			}
			catch(Exception e)
			{
			}
			
			key = API_KEY;
		}
		
		return key;
	}
	
	  /**
	   * Tell android to register this device
	   *
	   * @param context
	   * @param portalID
	   * @return true if the registration request was accepted for processing
	   */
	  public static boolean Register(Context context, String portalID) {
		  
		  sIsRunning = true;
		  
		  boolean bRet = false;
		  
		  if(context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
		  {
			  if(portalID != null && !portalID.isEmpty())
			  {
				  // The result is fixed here: given a context, API level 8 or above and a
				  // non-empty portalID, the method returns true even if GCM is disabled in the
				  // manifest or a later step throws.
				  bRet = true;
				  
				  try {
					  ApplicationInfo ai = null;
					  boolean enable = false;
					  
					  //Make sure we have the manifest project data
					  ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
					  
					  //Get the enable value
					  enable = ai.metaData.getBoolean("GCMEnable", false);
		    		  
					  API_KEY = portalID;
					  
					  //Are we enabled?
					  if(API_KEY != null && API_KEY != "" && enable)
					  {
			    		  
						  int version = 0;
						  SharedPreferences prefs = context.getSharedPreferences("nTFCs", 0);
			    		  if(prefs != null)
			    		  {
			    			  // Defaults to 0 when nothing is stored, so a stored 0 with a current
			    			  // versionCode of 3 counts as changed and forces a new registration.
			    			  version = prefs.getInt(APPLICATION_VERSION, 0);
			    		  }
			    		  
			    		  
			    		  int curVer = getVersion(context);
			    		  if(curVer != -1)
			    		  {
					  
							  GCMRegistrar.checkDevice(context);
					          GCMRegistrar.checkManifest(context);
					          sCanRegister = true;
					          
					          //We've passed checks! Lets do a registration check
					          sRegisterID = GCMRegistrar.getRegistrationId(context);
					          
					          // Registration is requested when no id is cached or the versionCode
					          // differs from the stored one; otherwise the existing id is kept.
					          if (sRegisterID.equals("") || sRegisterID == null || curVer != version) {
					        	  
					            GCMRegistrar.register(context, API_KEY);
					            		            
					              //Write the shared preferences
								  SharedPreferences prefers = context.getSharedPreferences("Tokens", 0);
								  // Saved so that GetAPIKey can recover the key and resource names
								  // in a later process.
								  SharedPreferences.Editor edit = prefers.edit();
			
								  edit.putString("Key", API_KEY);
								  edit.putString("Icon", STATUS_ICON);
								  edit.putString("Large", LARGE_ICON);
								  edit.putString("Class", APPLICATION_ACTIVITY);
								  
								  edit.commit();
					          }
					          sRegistered = true;
			    		  }
					  }
		    	  } catch (Exception e) {
		    		  Log.i("GoogleNotifications", String.valueOf(e.getLocalizedMessage()));
		    		  // On any failure the cached id is cleared, but sCanRegister keeps whatever
		    		  // value it had reached.
		    		  sRegisterID = "";
		    	  }
			  }
		  }
		  
		  return bRet;
	  }
	  
	  /**
	   * Refresh the cached registration id
	   * @param context
	   */
	  public static void UpdateRegistrationStatus(Context context)
	  {
		  if(context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
		  {
			  try {
					  sRegisterID = GCMRegistrar.getRegistrationId(context); 
		    	  } catch (Exception e) {
		    		  sRegisterID = "";
		    		  }
			  }
	  }
	  
	  /**
	   * Tell android that this device is no longer registered
	   * @param context
	   */
	  public static void UnRegister(Context context)
	  {
		  if(context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
		  {
			  try {
					  // GCM unregister is requested only when an id is cached and GCMRegistrar
					  // reports the device registered; sRegistered is cleared either way unless a
					  // call throws.
					  if(sRegisterID != null && sRegisterID != "")
					  {
						  if(GCMRegistrar.isRegistered(context))
							  GCMRegistrar.unregister(context);
						  
					  }
					  sRegistered = false;
		    	  } catch (Exception e) {
		    		  sRegisterID = "";
		    		  }
			  }
	  }
	  
  /**
   * Informs the application's activity that it has been destroyed
   * @param context
   */
  public static void Destroyed(Context context)
  {
		  if(context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
		  {
			  try {
					  // GCMRegistrar.onDestroy runs at most once per successful Register, since
					  // the flag is cleared right after.
					  if(sRegistered)
					  {
						  GCMRegistrar.onDestroy(context);
						  sRegistered = false;
					  }
		    	  } catch (Exception e) { }
		  }
  }
	  
}
