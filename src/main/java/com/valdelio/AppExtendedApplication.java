/*
 * Application subclass whose onCreate only defers to the default behavior.
 */
package com.valdelio;

import android.app.Application;

public class AppExtendedApplication extends Application 
{
	boolean isProduction = true;

    @Override
    public void onCreate() 
    {  
        super.onCreate();
    }
}
