/*
 * Checks that launching hands the activity to AppTools and, with a billing key, makes billing
 * supported with a live AndroidBilling instance. It also checks that destroying the activity drops
 * that instance.
 */
package com.valdelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
	@Test
	public void launchHandsActivityToAppToolsAndRunsBilling()
	{
		ReflectionHelpers.setStaticField(AndroidBilling.class, "sIsBillingSupported", false);
		TestHost.putBillingKey("test-key");
		ActivityController<AppNativeActivity> app = TestHost.launch();
		assertEquals(app.get(), AppTools.GetActivity());
		TestHost.idle();
		assertTrue(AndroidBilling.IsBillingSupported());
		assertTrue(AndroidBilling.mInstance != null);

		app.pause().stop().destroy();
		assertNull(AndroidBilling.mInstance);
		// With no instance, onActivityResult returns false and handles nothing.
		assertFalse(AndroidBilling.onActivityResult(16661, 0, null));
	}
}
