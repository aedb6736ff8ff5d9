package com.valdelio;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The host's part in the tests: launching the app, the manifest's meta-data, the Unity messages. */
public class TestHost
{
	public static ActivityController<AppNativeActivity> launch()
	{
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		return Robolectric.buildActivity(AppNativeActivity.class,
				pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())).setup();
	}

	/** A game's own Play public key, as its manifest would hold it. */
	public static void putBillingKey(String key)
	{
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(pkg).applicationInfo.metaData.putString("BillingKey", key);
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The Unity messages sent so far, as "object.method(arg)", and forgets them. */
	public static List<String> unity()
	{
		List<String> sent = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) sent.add(item.msg);
		ShadowLog.clear();
		return sent;
	}
}
