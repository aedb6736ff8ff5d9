/*
 * Bridges a Unity game to Android UI. SetActivity stores the host activity once, and the toast and
 * rating-dialog helpers read that static before posting work to the UI thread. The rating flow
 * works out the store link, app name, message and title on the calling thread and keeps them in
 * static fields. It then builds an AlertDialog whose buttons report back to Unity through
 * UnitySendMessage, and the static dialog field, cleared by its dismiss listener, tracks the one
 * dialog on screen.
 */
package com.valdelio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

//===================================== Extended Application Tools ============================================

public class AppTools {
	
	static String APP = "AppExtended";
	
	private static int GINGERBREAD_API_LEVEL = 9;
	
    /**
     * True when the running API level is 9 or higher: SDK_INT 8 gives false and 10 gives true.
     */
    public static boolean IsOSGreaterThanEqualToGingerbread()
    {
    	int currentAPIVersion = android.os.Build.VERSION.SDK_INT;
    	return (currentAPIVersion >= GINGERBREAD_API_LEVEL);
    }
	
    //===== Program Main Activity
	static Activity activity = null;
	/**
	 * Must be called before PreformToast or either rating-dialog method; while activity is null
	 * they return without doing anything.
	 */
	public static void SetActivity(Activity act)
	{
		activity = act;
	}
	public static Activity GetActivity()
	{
		return activity;
	}
	
	//===== Post a toast to the screen
    /**
     * Each runnable shows the text it was posted with, so two quick calls show both messages.
     */
    public static void PreformToast(final String message) 
    {
    	// Skipped when either is null, and errors both in posting and in showing the toast are
    	// logged under APP rather than thrown.
    	if(message != null && activity != null)
    	{
    		try {
    			activity.runOnUiThread(new Runnable() {
    				public void run() {
    					try {
    						Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    					}
    					catch (Exception e) {
    						Log.e(APP, e.getMessage());
    					}
    				}
    			});
    		}
    		catch (Exception e) {
    			Log.e(APP, e.getMessage());
    		}
    	}
	}
    /**
     * Same as PreformToast, but the caller gives the activity.
     */
    public static void DisplayToast(final String message, final Activity act) 
    {
    	// Unlike PreformToast, errors here are swallowed without logging.
    	if(message == null || act == null) return;
    	
		try {
			act.runOnUiThread(new Runnable() {
				public void run() {
					try {
						Toast.makeText(act, message, Toast.LENGTH_LONG).show();
					}
					catch (Exception e) {}
				}
			});
		}
		catch (Exception e) {}
	}

	
	//===== App Market rating dialog
    
	static Dialog dialog = null;
	static String packageName = null;
	static String dialogMessage = null;
	static String dialogTitle = null;
	
	/**
	 * Target game object and method names passed to UnityPlayer.UnitySendMessage when the Rate or
	 * Close button is pressed.
	 */
	static String UnityListener = "RateMeListener";
	static String UnitySuccessMethod = "OnRateMeSuccess";
	static String UnityCancelMethod = "OnRateMeCancel";
    
    public static void ShowRateMeDialog(String message, String title, String appPackage, String appName)
    {
    	ShowRateMeDialogWithURL(message, title, StoreURL(appPackage), appName);
    }

    private static String StoreURL(String appPackage)
    {
    	return "market://details?id=" + appPackage;
    }
    
	public static void ShowRateMeDialogWithURL(String message, String title, String url, String appName)
	{
		if (activity == null || message == null || dialog != null) return;  //Activity not valid, no message to display, or we're already being displayed!
		
		String finalMessage = message;
		String finalTitle = title;
		
		try
		{
            ApplicationInfo applicationInfo = activity.getApplicationInfo();
            
            // A missing link or name falls back to this app's own store page and to its label from
            // the package manager.
            if(url == null || url.isEmpty()) url = StoreURL(applicationInfo.packageName);
            if(appName == null || appName.isEmpty()) appName = activity.getPackageManager().getApplicationLabel(applicationInfo).toString();
            
			// Only a message containing %s is formatted, so "Enjoying %s?" with appName "Dice"
			// becomes "Enjoying Dice?", while other text passes through unchanged.
			if(finalMessage.contains("%s"))
			{
				finalMessage = String.format(finalMessage, appName);
			}
			
			if(finalTitle == null || finalTitle.isEmpty())
			{
				// A missing title defaults to this, which the next step turns into, for example,
				// "Rate Dice".
				finalTitle = "Rate %s";
			}
			if(finalTitle.contains("%s"))
			{
				finalTitle = String.format(finalTitle, appName);
			}
	        // These are static because the UI runnable below reads them. If the try fails, no
	        // dialog is shown.
	        packageName = url;
	        dialogMessage = finalMessage;
			dialogTitle = finalTitle;
		}
		catch(Exception e)
		{
			Log.e("AppTools",e.getMessage());
			return;
		}
		
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
		        {
		        	AlertDialog.Builder builder =  new AlertDialog.Builder(activity);
					builder.setTitle(dialogTitle);
				    builder.setMessage(dialogMessage);
				    
				    builder.setPositiveButton("Rate", new DialogInterface.OnClickListener()
				    {
				    	public void onClick(DialogInterface dialog, int id)
				        {
			        		activity.runOnUiThread(new Runnable()
							{
								public void run() 
								{
				    				// Unity is told of success before the store link is opened
				    				// with ACTION_VIEW.
				    				UnityPlayer.UnitySendMessage(UnityListener,UnitySuccessMethod,"");
				    				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(packageName)));
								}
							});
			            	dialog.dismiss();
				        }
				    });
				    
				    builder.setNegativeButton("Close", new DialogInterface.OnClickListener()
				    {
				    	public void onClick(DialogInterface dialog, int id)
				        {
				    		UnityPlayer.UnitySendMessage(UnityListener,UnityCancelMethod,"");
			            	dialog.dismiss();
				        }
				    });
				    
				    // Kept in the static so the guard at the top of ShowRateMeDialogWithURL
				    // refuses a second dialog while this one is up.
				    dialog = builder.create();
				    // Cleared when the dialog goes away, so a later call can show another.
				    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				    {
				    	public void onDismiss(DialogInterface d)
				    	{
				    		dialog = null;
				    	}
				    });
				    dialog.show();
		        }
				catch(Exception ex)
		        {
					Log.e("AppTools",ex.getMessage());
					// Reset on failure so that a later call is not blocked by a dialog that never
					// showed.
					dialog = null;
		        }
			}
		});
	}
}
