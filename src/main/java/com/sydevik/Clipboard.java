/*
 * Wraps the pre-Honeycomb text clipboard service for static callers: Initialize stores the
 * activity and, on its UI thread, fetches the clipboard manager into shared static fields that the
 * copy, query and read methods then use. Initialize must run first; until its posted task has run,
 * the manager is null, so writes are dropped, HasCliptboardData returns false and
 * CopyFromClipboard returns an empty string. Writes are also posted to the UI thread, while reads
 * run on the caller's thread.
 */
package com.sydevik;

import android.app.Activity;
import android.text.ClipboardManager;
import android.util.Log;

public class Clipboard
{
	private static Activity mActivity = null;
    public static android.text.ClipboardManager mCM_Old = null;
    /**
     * Only ever set to false here, so every method takes the old-clipboard branch.
     */
    public static boolean mIsAPI11 = false;
	
	public static void Initialize(Activity act)
	{
		mActivity = act;
		if (mActivity != null)
		{
			mActivity.runOnUiThread(new Runnable() {
				public void run()
				{
	            	try {
	            		Object tempObj = mActivity.getSystemService(Activity.CLIPBOARD_SERVICE);
	            		Log.i("Clipboard", "InitializeOld");
	            		mCM_Old = (android.text.ClipboardManager) tempObj;
	            		mIsAPI11 = false;
		        	} catch (Exception e) {
		        		Log.i("Clipboard", e.getLocalizedMessage());
		        	}
				}
			});
		}

	}
	public static void CopyToClipboard(String copy_text)
	{
		if (mActivity != null)
		{
			// Make sure we have valid text
			if (copy_text == null) copy_text = "";
			
			// Only the pre-Honeycomb clipboard is supported
			if (mIsAPI11 == false)
            {
				// Copied into a final local so the anonymous Runnable can capture it.
				final String t = copy_text;
                mActivity.runOnUiThread(new Runnable() { 
                    public void run() { 
                    	try {
	                    	if ((mCM_Old != null) && (t != null) )
	        				{
	        					mCM_Old.setText(t);
	        				}
	                	} catch (Exception e) {
			        		Log.i("Clipboard", e.getLocalizedMessage());
			        	}
                    } 
                });
            }
		}
	}
	public static boolean HasCliptboardData()
	{
		if (mActivity == null) return false;
		
		boolean bRet = false;
        if (mIsAPI11 == false)
        {        	
        	if (mCM_Old != null)
    		{
        		bRet = mCM_Old.hasText();
    		}
        }
        return bRet;
	}
	public static String CopyFromClipboard()
	{
		String sRet = "";
		
		if (mActivity != null)
		{
			
			if (HasCliptboardData() == true)
			{
				if (mIsAPI11 == false)
	            {
					if ((mCM_Old != null) )
					{
						sRet = mCM_Old.getText().toString();
					}
	            }
			}
		}
		
		return sRet;
	}
}
