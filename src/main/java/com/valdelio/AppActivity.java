/*
 * Unity player activity that starts billing before the player's own onCreate when ShouldStartIAP
 * allows it, and shuts billing down on destroy. It gives AndroidBilling the first look at each
 * activity result.
 */
package com.valdelio;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class AppActivity extends UnityPlayerActivity {
	@Override
	public void onCreate(Bundle savedInstanceState){
		Log.d("AppActivity", "AppActivity onCreate()");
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
		Log.d("AppActivity", "AppActivity onResume()"); 
		super.onResume(); 
	}

	@Override 
    public void onDestroy() 
    {
      AndroidBilling.ShutdownBilling();
      super.onDestroy();
    }

	@Override              
	public void onActivityResult (int requestCode, int resultCode, Intent data) 
	{ 
      // Results that billing handles, such as a finished purchase flow, never reach the
      // superclass.
      if(AndroidBilling.onActivityResult(requestCode, resultCode, data) == false)
      {
        super.onActivityResult(requestCode, resultCode, data);
      }
      Log.d("AppActivity", "AppActivity onActivityResult()");
	}
}
