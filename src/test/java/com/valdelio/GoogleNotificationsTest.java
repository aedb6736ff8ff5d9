/*
 * Tests GCM registration and push display through GoogleNotifications and GCMIntentService, with
 * the test delivering the intents to the service itself. registerAndDeliver registers with a
 * sender id, hands the started registration intent to the service, then reads the id back after
 * UpdateRegistrationStatus. push sends a RECEIVE intent and returns the notification with id 0.
 * The setup clears the registration statics and API_KEY so each test registers from scratch.
 */
package com.valdelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.fenvolor.mobile.giantrealms.GCMIntentService;
import com.fenvolor.mobile.giantrealms.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GoogleNotificationsTest
{
	private Application app;
	private ShadowNotificationManager notifications;

	@Before
	public void reset()
	{
		ReflectionHelpers.setStaticField(GoogleNotifications.class, "sRegistered", false);
		ReflectionHelpers.setStaticField(GoogleNotifications.class, "sRegisterID", null);
		GoogleNotifications.API_KEY = "";
		app = RuntimeEnvironment.getApplication();
		notifications = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));
		TestHost.unity();
	}

	/** Android's part: an intent for the GCM service reaches it. */
	private void deliver(Intent intent)
	{
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
	}

	private String registerAndDeliver()
	{
		assertTrue(GoogleNotifications.Register(app, "12345"));
		// Register only starts the registration service; the id exists once the service has
		// handled that intent.
		deliver(shadowOf(app).getNextStartedService());
		GoogleNotifications.UpdateRegistrationStatus(app);
		return GoogleNotifications.RegisterID();
	}

	private Notification push(String key, String text)
	{
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra(key, text));
		// Reads the notification with id 0, or null when none was posted.
		return notifications.getNotification(0);
	}

	@Test
	public void registerThenMessageIsShown()
	{
		String id = registerAndDeliver();
		assertTrue(id.length() > 0);
		assertEquals(Collections.singletonList("Notifications.push_setDeviceToken(" + id + ")"), TestHost.unity());
		// Registration stores 1 under the APPLICATION_VERSION key in the nTFCs preferences.
		assertEquals(1, app.getSharedPreferences("nTFCs", 0).getInt(GoogleNotifications.APPLICATION_VERSION, 0));
		assertTrue(GoogleNotifications.Registered());

		Notification shown = push("message", "The dragon is awake");
		assertEquals("The dragon is awake", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.status_icon, shown.getSmallIcon().getResId());
		// Tapping the notification opens AppNativeActivity.
		assertEquals(AppNativeActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void registrationRulesAndMessageTexts()
	{
		// An empty sender id is refused.
		assertFalse(GoogleNotifications.Register(app, ""));
		String id = registerAndDeliver();
		// Registering again while registered returns true, starts no service and keeps the same
		// id.
		assertTrue(GoogleNotifications.Register(app, "12345"));
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(id, GoogleNotifications.RegisterID());

		// The text is taken from key1 when message is absent; any other key posts nothing.
		assertEquals("Only key1", push("key1", "Only key1").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Cleared so the null check below sees only the next push.
		app.getSystemService(NotificationManager.class).cancelAll();
		assertNull(push("other", "dropped"));

		TestHost.unity();
		// Each registration error is forwarded to Unity, and afterwards a REGISTRATION intent is
		// found started.
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "ACCOUNT_MISSING"));
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		assertEquals(Arrays.asList("Notifications.push_setPushError(ACCOUNT_MISSING)", "Notifications.push_setPushError(SERVICE_NOT_AVAILABLE)"), TestHost.unity());
		assertEquals("com.google.android.c2dm.intent.REGISTRATION", shadowOf(app).getNextStartedService().getAction());

		// Unregistering clears Registered at once; the id becomes empty only after the service
		// handles the unregistration intent.
		GoogleNotifications.UnRegister(app);
		assertFalse(GoogleNotifications.Registered());
		deliver(shadowOf(app).getNextStartedService());
		GoogleNotifications.UpdateRegistrationStatus(app);
		assertEquals("", GoogleNotifications.RegisterID());
	}
}
