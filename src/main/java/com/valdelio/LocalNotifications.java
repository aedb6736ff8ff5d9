/*
 * Schedules local notifications as AlarmManager broadcasts to AlarmServiceReciever and stores
 * their texts in a binary file on external storage; Init must run first. Notes are batched:
 * BeginNotificationList cancels the alarms counted in the old file and opens fresh lists,
 * SetNotification adds text and fire time, and FinishNotificationList writes the file, sets alarms
 * for future notes and closes the batch. Each alarm's request code and NoteID extra is the note's
 * index in its batch, which lets later cancels match those alarms.
 */
package com.valdelio;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class LocalNotifications {	
	
	/**
	 * Static state shared by every method; the three list fields describe the open batch, and a
	 * null sNotificationData means no batch is open.
	 */
	static Context sContext = null;
	static AlarmManager sAlarmManager = null;
	static FileOutputStream sNotificationWriter = null;
	static String IconResourceName = null;
	static String ApplicationClassName = null;
	static List<String> sNotificationData = null;
	static List<Long> sNotificationTimes = null;
	static int sNotificationCount = 0;
	
	public static void Init(Context context, String appClassName, String iconName)
	{
		sContext = context;
		// With a null context nothing else is set, so SetNotification and ClearNotificationList
		// then return without doing anything.
		if (sContext != null)
		{
			ApplicationClassName = appClassName;
			if (ApplicationClassName == null) ApplicationClassName = "";
			IconResourceName = iconName;
			if (IconResourceName == null) IconResourceName = "";
			
			sAlarmManager = (AlarmManager)sContext.getSystemService(Context.ALARM_SERVICE);
		}
	}
	
	public static void ClearNotificationList()
	{	
		if(sContext != null && sAlarmManager != null)
		{
	    	try
			{
	    		final String FILE_NAME = "data/notifications.txt";
	    		File path = Environment.getExternalStorageDirectory();
	    		if(path == null)
	    			throw new Exception("Invalid Storage Path");
	    		
		    	String filePath = path.getAbsolutePath();
		    	if(filePath == null)
		    		throw new Exception("Invalid File Path");
		    	
			    if(filePath.length() == 0)
			    	throw new Exception("Invalid File Path");
			    
			    char test = filePath.charAt(filePath.length() - 1);
			    if(test != '\\' && test != '/')
			    	filePath += "/";
			    
			    filePath += "Android/data/";
			    filePath += sContext.getPackageName();
			    filePath += '/';
			    filePath += FILE_NAME;
			    
				File file = new File(filePath);
				RandomAccessFile lastData;
				
				if(file != null)
				{
					lastData = new RandomAccessFile(file, "rw");
					try
					{
						lastData.seek(0);
								
						// An empty or newly created file has no header to read, so nothing is
						// cancelled.
						if(lastData.length() > 4)
						{
							lastData.seek(0);
							lastData.readInt(); //version
							lastData.readUTF(); //app name
							lastData.readUTF(); //icon name
						
							// The header fields before the count are read only to move past them;
							// the count decides which indices, 0 to count-1, have their alarms
							// cancelled.
							int nNoteCount = lastData.readInt();
							for(int nItter = 0; nItter < nNoteCount; ++nItter)
							{
								try
								{
									//Stop it
									Intent intent = new Intent(sContext, AlarmServiceReciever.class);
									intent.putExtra("NoteID",nItter);
									// Same request code and target as in FinishNotificationList,
									// so this PendingIntent matches the alarm set there and cancel
									// removes it.
									PendingIntent pi = PendingIntent.getBroadcast(sContext, nItter, intent, 0);
									sAlarmManager.cancel(pi);
								}
								catch(Exception e)
								{
								
								}
							}
						}
					}
					finally
					{
						lastData.close();
					}
				}
	    	}
			catch(Exception e)
			{
				Log.i("LocalNotifications", e.getLocalizedMessage());
			}
		}
	}
	
	public static void BeginNotificationList()
	{
		// A no-op while a batch is open, so only the first call clears the old alarms.
		if(sNotificationData == null)
		{
			try
			{
				//Clean the old nodes in the list
				ClearNotificationList();
				
				//Create a new one!
				sNotificationData = new ArrayList<String>();
				sNotificationTimes = new ArrayList<Long>();
			}
			catch(Exception e)
			{
				Log.i("LocalNotifications", e.getLocalizedMessage());
			}
		}
	}
	
	public static void FinishNotificationList()
	{
		if(sNotificationData != null && sContext != null)
		{
			try
			{
				final String FILE_NAME = "/notifications.txt";
				File path = Environment.getExternalStorageDirectory();
				if(path == null)
					throw new Exception("Invalid Storage Path");
				
				String filePath = path.getAbsolutePath();
	    		if(filePath == null)
	    			throw new Exception("Invalid File Path");
	    		
		    	if(filePath.length() == 0)
		    		throw new Exception("Invalid File Path");
		    		
		    	char test = filePath.charAt(filePath.length() - 1);
		    	if(test != '\\' && test != '/')
		    		filePath += "/";
		    			
		    	filePath += "Android/data/";
		    	filePath += sContext.getPackageName();
		    	// Target is <external storage>/Android/data/<package>/data/notifications.txt, and
		    	// the directory is created if it is missing.
		    	filePath += "/data/";
		    		
		    	File dir = new File(filePath); 
		    	if(!dir.exists())
		    	{
		    		if(dir.mkdirs() == false)
		    			throw new Exception("Failed to create");
		    	}
		    	
		    	filePath += FILE_NAME;
		    		
		    	File file = new File(filePath);
				RandomAccessFile writer;

				//===== WRITE INFO BEGIN =====
				writer = new RandomAccessFile(file, "rw");
				try
				{
					writer.seek(0);
				
					//===== Header information
					int version = 0;
					writer.writeInt(version);
					writer.writeUTF(ApplicationClassName);
					writer.writeUTF(IconResourceName);
					// Layout: int version, then the class and icon names as writeUTF strings, an
					// int count, one int offset per note and the notes as writeUTF strings. With
					// two empty names the header takes 4+2+2+4 = 12 bytes, and two offsets place
					// the first note at byte 20.
					writer.writeInt(sNotificationCount);
					long noteWritePoint = writer.getFilePointer();
					// Offsets are known only after each string is written, so zeros reserve the
					// table, which is filled in by seeking back afterwards.
					int[] writePosList = new int[sNotificationCount];
				
					//Pre list the note data
					for(int nItter = 0; nItter < sNotificationCount; ++nItter)
						writer.writeInt(0);	
				
					//Now write the data for each note
					for(int nItter = 0; nItter < sNotificationCount; ++nItter)
					{
						writePosList[nItter] = (int)writer.getFilePointer();
						String notification = sNotificationData.get(nItter);
						writer.writeUTF(notification);
					}
				
					//Write all the position data
					writer.seek(noteWritePoint);
					for(int nItter = 0; nItter < sNotificationCount; ++nItter)
							writer.writeInt(writePosList[nItter]);
				}
				finally
				{
					//Flush and close
					writer.close();
				}
				
				//===== End, close it!
				
				//Register all the notes that are still in the future for fire
				for(int nItter = 0; nItter < sNotificationCount; ++nItter)
				{
					long timeTest = sNotificationTimes.get(nItter);
					// Notes whose time has already passed stay in the file but get no alarm.
					if(timeTest >= System.currentTimeMillis())
					{
						Intent intent = new Intent(sContext, AlarmServiceReciever.class);
						intent.putExtra("NoteID",nItter);
						PendingIntent pi = PendingIntent.getBroadcast(sContext, nItter, intent, 0);			
						sAlarmManager.set(AlarmManager.RTC_WAKEUP, timeTest, pi);
					}
				}
			}
			catch(Exception e)
			{
				String message = e.getLocalizedMessage();
				if(message == null)
					message = e.getMessage();
				if (message == null)
				{
					e.printStackTrace();
				}
				if(message != null) Log.i("LocalNotifications", message);
			}

			// Reached after success or failure alike, so the batch is closed either way.
			sNotificationData = null;
			sNotificationTimes = null;
			sNotificationCount = 0;
		}
	}
	
	public static void SetNotification(String notification, int secondsTillFire)
	{
		// Requests under 10 seconds, and devices at API level 8 or lower, are ignored.
		if(sContext == null || sAlarmManager == null || secondsTillFire < 10 || notification == null || Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)
			return;
		
		boolean writerWasOpen = true;
		try
		{
			if(sNotificationData == null)
			{
				writerWasOpen = false;
			}
			
			// With no batch open, the note gets a batch of its own, which cancels the earlier
			// alarms and leaves this note as the only one scheduled.
			if(writerWasOpen == false)
				BeginNotificationList();
			
			sNotificationData.add(notification);
			// Long arithmetic, so delays past about 24.8 days do not overflow.
			sNotificationTimes.add(System.currentTimeMillis() + (secondsTillFire * 1000L));
			sNotificationCount ++;
			
			if(writerWasOpen == false)
				FinishNotificationList();
		}
		catch(Exception e)
		{
			Log.i("LocalNotification", e.getLocalizedMessage());
			// Closing the batch opened here keeps a failure from leaving the lists open for later
			// calls.
			if(writerWasOpen == false)
				FinishNotificationList();
		}	
	}	
}
