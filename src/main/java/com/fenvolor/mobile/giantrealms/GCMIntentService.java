/*
 * Receives GCM push callbacks and turns them into Unity messages and status-bar notifications.
 * getSenderIds fetches the sender id from GoogleNotifications on first use and caches it in the
 * instance. Registration tokens and error ids reach the Unity object "Notifications", but only
 * while GoogleNotifications.sIsRunning is set. onRegistered also saves the app version to the
 * "nTFCs" preferences. onMessage picks the message text and passes it to generateNotification,
 * which builds the notification from an icon name and an activity class name held in
 * GoogleNotifications and posts it with id 0, so each new message replaces the one already shown.
 */
package com.fenvolor.mobile.giantrealms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.valdelio.GoogleNotifications;
import com.google.android.gcm.GCMBaseIntentService;
import com.unity3d.player.UnityPlayer;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super();
		mSenderID = null;
	}
	/**
	 * Null until getSenderIds first runs; after that it holds the cached sender id.
	 */
	private String mSenderID;
	
	@Override
	protected String[] getSenderIds (Context context) {
		// The sender id is looked up only when none is cached. If the lookup also yields none,
		// IllegalStateException is thrown and registration cannot go ahead.
		if((mSenderID == null || mSenderID == ""))
		{
			mSenderID = GoogleNotifications.GetAPIKey(context);
			if(mSenderID == null || mSenderID == ""){
				throw new IllegalStateException("sender id not set on constructor");	
			}
		}
		return new String[] {mSenderID};
	}
	@Override
    protected void onRegistered(Context context, String registrationId) {
    	if(context == null)return;
    	// A null token is replaced with an empty string so that the Unity call and the log always
    	// get a non-null value.
    	if(registrationId == null)registrationId = "";
    	if(GoogleNotifications.sIsRunning)
    	{
    		try{
    		// Exceptions from the Unity bridge are swallowed so that the token is still logged and
    		// the version still stored.
    		UnityPlayer.UnitySendMessage("Notifications", "push_setDeviceToken", registrationId);
    		}catch (Exception e) {
			}
    	}
    	Log.i("GoogleNotifications", "onRegistered: "+registrationId);
    	try{
    	 int version = GoogleNotifications.getVersion(context);
    	  // Only a positive version is stored. A failure inside getVersion is caught by the empty
    	  // catch below and changes nothing.
    	  if(version > 0)
    	  {
    		   SharedPreferences prefs = context.getSharedPreferences("nTFCs", Context.MODE_PRIVATE);
    		   SharedPreferences.Editor editor = prefs.edit();
    		   // commit writes the value synchronously, under the key
    		   // GoogleNotifications.APPLICATION_VERSION in the private "nTFCs" file.
    		   editor.putInt(GoogleNotifications.APPLICATION_VERSION, version);
    		   editor.commit();
    	  }
    	}catch(Exception e)
    	{}
		
    }
	 @Override
	    protected void onUnregistered(Context context, String registrationId) {
	    }
	@Override
	    protected void onMessage(Context context, Intent intent) {
			try{
			String msg = intent.getStringExtra("message");
			// "key1" is the fallback when "message" is missing or empty. For example, extras
			// {key1:"Hi"} give the text "Hi". If both extras are absent, msg stays null and no
			// notification is posted.
			if(msg == null || msg.isEmpty())
			{
				msg = intent.getStringExtra("key1");
			}
	        if (msg != null) {
	            	generateNotification(context, msg);
	        }
			}catch (Exception e) {
			}
	    }
	@Override
	protected void onDeletedMessages(Context context, int total) {
	}
	@Override
	public void onError(Context context, String errorId) {
		Log.i("GoogleNotifications", "errorId: "+errorId);
		if(GoogleNotifications.sIsRunning)
    	{
    		try{
    		UnityPlayer.UnitySendMessage("Notifications", "push_setPushError", errorId);
    		}catch (Exception e) {
			}
    	}
	}
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.i("GoogleNotifications", "onRecoverableError: "+errorId);
		if(GoogleNotifications.sIsRunning)
    	{
    		try{
    		UnityPlayer.UnitySendMessage("Notifications", "push_setPushError", errorId);
    		}catch (Exception e) {
			}
    	}
		// The return value comes from the base class, which decides whether the error is retried.
		return super.onRecoverableError(context, errorId);
	}

    /**
     * Generates an Android notification.
     * @param context used to get the notification service and resources
     * @param message content of the notification
     */
    private static void generateNotification(Context context, String message) {
		if(context == null || message == null)return;
        try{
    	GoogleNotifications.GetAPIKey(context);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager != null){
        	Intent notificationIntent = null;

        	//If the APPLICATION_ACTIVITY is set, then attempt to create an intent of that class
        	if(GoogleNotifications.APPLICATION_ACTIVITY != null && GoogleNotifications.APPLICATION_ACTIVITY != "")
        	{
        		// If the name does not resolve, Class.forName throws. Control then jumps to the
        		// outer catch, and nothing is posted.
        		Class<?> application = Class.forName(GoogleNotifications.APPLICATION_ACTIVITY);
        		if(application != null)
        		{
        			notificationIntent = new Intent(context, application);
        			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        		}
        	}
        	if(notificationIntent == null){
        		// With no activity configured, an empty Intent is used so that a PendingIntent can
        		// still be built.
        		notificationIntent = new Intent();
        	}
        	final PendingIntent contentIntent = PendingIntent.getActivity(context, 0,notificationIntent,0);
        	// A null STATUS_ICON reaches the else branch, whose exception is only logged by the
        	// outer catch.
        	if(message != null && GoogleNotifications.STATUS_ICON != null){
        		
        		int icon = getResId(GoogleNotifications.STATUS_ICON, context, "drawable");
        		
        		// Only a positive resource id counts as found. Otherwise the method returns
        		// without posting anything.
        		if(icon > 0){
        			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        			mBuilder = mBuilder.setContentIntent(contentIntent)
        			.setTicker(message)
        			.setSmallIcon(icon)
        			.setWhen(System.currentTimeMillis())
					.setAutoCancel(true)
					.setContentTitle("Giant Realms")
					.setContentText(message);
        			
        			// The large icon is only attempted on HONEYCOMB and later.
        			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        			
        			// check if we have a large icon, if not then set this to our regular icon.
        			try{
        			// getResId returns -1 when its lookup throws, and in that case the small icon
        			// is reused.
        			int largeIconId = getResId(GoogleNotifications.LARGE_ICON, context, "drawable");
        			if(largeIconId < 0){
        				largeIconId = icon;
        			}
        			
        			//A resource must be given for the large icon or it will not get set.
        			//getIdentifier() pulls this resource at runtime, so must error checking
        			Resources r = context.getResources();
        			// decodeResource returns null when the resource cannot be decoded, and the
        			// large icon is then left unset.
        			Bitmap bm = BitmapFactory.decodeResource(r, largeIconId);
        			if(bm != null){
        			mBuilder.setLargeIcon(bm);
        			}
        			}catch(Exception e)
        			{
        				// The localized text is preferred, with getMessage as fallback. When there
        				// is no text at all, the stack trace is printed instead.
        				String text = e.getLocalizedMessage();
            			if(text == null) text = e.getMessage();
            			if(text == null)e.printStackTrace();
        				if(text!=null)Log.i("LocalNotifications",text);
        			}
					
        			}
					Notification n = mBuilder.getNotification();
					if(n != null)
					{
						// Posting with the fixed id 0 replaces any notification this app already
						// shows under that id.
						notificationManager.notify(0, n);
					}else{
						mBuilder.notify();		
					}	
        		}
				
        	}else{
        	 throw new Exception("Invalid Message Data");
        	}	        		        	        	     		        	        	
        }       
        }catch(Exception e)
        {
        	// Every failure in building or posting ends up here, logged under the GCMIntentService
        	// tag.
        	Log.i("GCMIntentService", e.getLocalizedMessage());
        }
    }
    /**
     * Looks up a resource id by name and type in the app's own package. It returns -1 if the
     * lookup throws; getIdentifier itself returns 0 for an unknown name.
     */
    private static int getResId(String variableName, Context context, String type) {
    	  int id = -1;
    	  try{
    	  Resources r = context.getResources();
    	  id = r.getIdentifier(variableName, type, context.getPackageName());
    	  }catch (Exception e) {
			e.printStackTrace();
		}	
    	  return id;
    }

}
