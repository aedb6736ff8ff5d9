/*
 * Native Unity player activity with the same billing lifecycle as AppActivity. Billing starts
 * before the player's onCreate when ShouldStartIAP allows, and activity results go to
 * AndroidBilling first. On destroy, it shuts billing down and calls GoogleNotifications.Destroyed
 * before the superclass.
 */
package com.valdelio;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerNativeActivity;

public class AppNativeActivity extends UnityPlayerNativeActivity {
	@Override
	public void onCreate(Bundle savedInstanceState){
		Log.d("AppNativeActivity", "AppNativeActivity onCreate()");
		if(AndroidBilling.ShouldStartIAP(this))
	    {
	      AndroidBilling.StartBilling(this);
	    }
		super.onCreate(savedInstanceState);
		
		com.valdelio.AppTools.SetActivity(this);
	}

	@Override
	protected void onResume() 
	{ 
		Log.d("AppNativeActivity", "AppNativeActivity onResume()"); 
		super.onResume(); 
	}

	@Override 
    public void onDestroy()
    {
      Log.d("AppNativeActivity", "On Destroy");
      AndroidBilling.ShutdownBilling();
      GoogleNotifications.Destroyed(this);
      super.onDestroy();
    }
	

	@Override              
	public void onActivityResult (int requestCode, int resultCode, Intent data) 
	{ 
	  // Only results that billing did not handle are passed on to the superclass.
	  if(AndroidBilling.onActivityResult(requestCode, resultCode, data) == false)
      {
        super.onActivityResult(requestCode, resultCode, data);
      }
      Log.d("AppNativeActivity", "AppNativeActivity onActivityResult()");
	}
	
}
