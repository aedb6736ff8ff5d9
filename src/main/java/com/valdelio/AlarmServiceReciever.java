/*
 * Posts a local notification when a broadcast arrives, using a message chosen by the intent's
 * NoteID extra from a binary data file under the app's folder on external storage. onReceive
 * builds the file path, reads the launch class name, icon name and the selected message, then
 * builds a launch intent and a notification whose small icon is looked up by name among drawable
 * resources. getResId and ApplicationName supply the icon ID and the title. Any exception along
 * the way, including a missing file or a bad index, is caught at the end and logged under the
 * LocalNotifications tag, so no notification is shown.
 */
package com.valdelio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * Used to receive the Local Notifications
 */
public class AlarmServiceReciever extends BroadcastReceiver
{
	// Notification Manager
	NotificationManager notificationManager;
	
    
    /**
     * Retrieves the resource ID of a given string id for a given context
     */
    static public int getResId(String variableName, Context context, String type) 
    {
        // getIdentifier yields 0 when no resource matches; -1 is returned only when the lookup
        // throws, so callers treat any value not above 0 as missing.
        int id;
    	try
    	{
	        Resources r = context.getResources();
	        id = r.getIdentifier(variableName, type, context.getPackageName());
    	}
        catch (Exception e)
        {
        	e.printStackTrace();
        	id = -1;
        }
        return id;
    }	
	
	
    /**
     * Получить имя приложения по контексту
     * 
     * @param context
     *            Контекст
     * @return Имя приложения или "(unknown)", в случае ошибки
     */
    public static String ApplicationName(Context context)
    {
    	PackageManager pm = null;
        ApplicationInfo info;
		try {
			pm = context.getApplicationContext().getPackageManager();
			info = pm.getApplicationInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			Log.i("LocalNotifications", e.getLocalizedMessage());
			info = null;
		}
        // pm is non-null whenever info is, since info is only assigned after pm; on any failure
        // the title falls back to (unknown).
        String title = (info != null) ? (String) pm.getApplicationLabel(info) : "(unknown)";
         return title;
    }
    
    /**
     * Listen for the alarm manager to fire off a pending intent for the service
     */
    @Override
    public void onReceive(Context context, Intent intent) 
    {
        try
        {
        	// Retrieve the notification Manager
        	notificationManager = (NotificationManager)(context.getSystemService(Context.NOTIFICATION_SERVICE));        	
        	if (notificationManager != null)
        	{

        		CharSequence from = ApplicationName(context);
        		int messageID = intent.getIntExtra("NoteID", -1);
        		// A missing or negative NoteID selects message 0; the same value later serves as
        		// the notification ID, so a repeat of an ID replaces the earlier notification.
        		if (messageID < 0) messageID = 0;

        		// Locate the data file holding the launch class, icon and messages
        		String FILE_NAME = "data/notifications.txt";
        		File path  = Environment.getExternalStorageDirectory();
        		if (path == null)
        				throw new Exception("Invalid Storage Path");

        		String filePath = path.getAbsolutePath();

        		// Verify we have a file path
        		if (filePath == null)
        		{
        			throw new Exception("Invalid File Path");
        		}
        		

        		// Verify we have a valid file path
        		if (filePath.length() == 0)
        		{
        			throw new Exception("Invalid File Path");
        		}
        		
        		// Add trailing forward slash
        			char test = filePath.charAt(filePath.length() - 1);
        			if ((test != '\\') && (test != '/')) 
        				filePath += "/";
        		
        		// Add the Android data part to the file path (hardcoded)
        		filePath += "Android/data/" + context.getPackageName() + '/' + FILE_NAME;

        		File file = new File(filePath);
        		RandomAccessFile reader = new RandomAccessFile(file, "rw");
        		String applicationClassName;
        		String iconName;
        		String message;
        		try
        		{
        			reader.seek(0);

        			// Retrieve preliminary info (the leading int is skipped)
        			reader.readInt();

        			applicationClassName = reader.readUTF();
        			iconName = reader.readUTF();

        			// The count must exceed messageID, e.g. a file with 3 notes accepts IDs 0 to
        			// 2.
        			int nNoteCount = reader.readInt();
        			if (nNoteCount <= messageID)
        				throw new Exception("Invalid Message File");

        			int messagePos = 0;
        			// An offset table follows the count; the loop reads messageID + 1 entries and
        			// keeps the last, so ID 2 reads three ints and uses the third as the absolute
        			// file position of the message string.
        			for (int nItter = 0; nItter < messageID + 1; nItter++)
        			{
        				messagePos = reader.readInt();
        			}

        			reader.seek(messagePos);
        			message = reader.readUTF();
        		}
        		finally
        		{
        			// Closing in finally releases the file even when a read fails; the exception
        			// still reaches the outer catch.
        			reader.close();
        		}

        		// Create command to launch this activity.
        		Intent launchIntent = null;
        		if ((applicationClassName != null) && (applicationClassName.length() != 0))
        		{
        		    // An unknown class name throws here and aborts the whole notification; an
        		    // empty name leaves launchIntent null and an empty Intent is used instead.
        		    Class<?> cls = Class.forName(applicationClassName);
                    if(cls != null) {
                        launchIntent = new Intent(context, cls);
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    }
        		}

        		if (launchIntent == null) {
        		    launchIntent = new Intent();
                }

                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);

				if ((message != null) && (iconName != null))
        		{
        			// Get an icon resource by Name (Note icon must be in drawable folder) 
        			int resID = getResId(iconName, context, "drawable");

        			// With no drawable matching iconName nothing is posted and nothing is logged.
        			if (resID > 0)
        			{
        				// Build the notification
                		Notification note;
                    	NotificationCompat.Builder builder=new NotificationCompat.Builder(context)
                            .setContentIntent(contentIntent)
                            .setTicker(message)
                            .setSmallIcon(resID)
                            .setWhen(System.currentTimeMillis())
                            .setAutoCancel(true)
                            .setContentTitle(from)
                            .setContentText(message);
                    	
						// Large icons are only set on Honeycomb and later; failures here are
						// logged and the notification is still posted with its small icon.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
                    	{
                    		try
                    		{
                    			int largeResID = getResId("app_icon", context, "drawable");
                    			// Falls back to the small icon only when the lookup threw.
                    			if (largeResID < 0) largeResID = resID;
                    			
                    			Resources r = context.getResources();
        						Bitmap bmp = BitmapFactory.decodeResource(r, largeResID);
        						if (bmp != null)
        							builder.setLargeIcon(bmp);
                    		}
                    		catch (Exception e)
                    		{
                    		    String msg = e.getLocalizedMessage();
                    			if (msg == null) msg = e.getMessage();
                    			if (msg == null) e.printStackTrace();
                    			if (msg != null)
                    				Log.i("LocalNotifications", msg);
                    		}
                    	}
                    	
                    	
                    	note = builder.getNotification();
                    	if (note == null)
                    	{
                    		builder.notify();
                    	}
                    	else
						{
							notificationManager.notify(messageID, note);
						}
        			}
        		}
				else
				{
					// Reached when the file yielded a null message or icon name.
					throw new Exception("Invalid Message Data");
				}
        	}
        }
        catch (Exception e)
        {
			String message = e.getLocalizedMessage();
			if (message == null) message = e.getMessage();
			if (message == null) e.printStackTrace();
			if (message != null)
				Log.i("LocalNotifications", message);
        }
    }
}
