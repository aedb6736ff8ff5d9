/*
 * Checks under Robolectric that LocalNotifications turns each note into an alarm and that the
 * alarm receiver turns that alarm's intent into a shown notification. Each test first sets it up
 * against a launched activity. It then reads the alarms back from the shadow AlarmManager and
 * fires them by hand through fire. Last, it compares what the shadow NotificationManager holds.
 */
package com.valdelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.fenvolor.mobile.giantrealms.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest
{
	private Application app;
	private ShadowAlarmManager alarms;

	@Before
	public void init()
	{
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf(app.getSystemService(AlarmManager.class));
		// Runs before every test; the icon is given by name, and scheduledNoteFiresAndShows
		// expects it to resolve to R.drawable.status_icon, with the content intent aimed at the
		// activity named here.
		LocalNotifications.Init(TestHost.launch().get(), AppNativeActivity.class.getName(), "status_icon");
	}

	/** Android's part: the alarm's broadcast reaches the receiver; returns what it showed. */
	private Notification fire(ShadowAlarmManager.ScheduledAlarm alarm, int id)
	{
		// Robolectric never delivers a scheduled alarm by itself, so the intent saved in the
		// alarm's PendingIntent is handed straight to the receiver.
		new AlarmServiceReciever().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
	}

	private static String text(Notification n)
	{
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private static void assertAbout(long expected, long actual)
	{
		// A 5000 ms margin allows for the clock moving between scheduling and checking: a note set
		// 60 s ahead passes when its trigger lies within 5 s of now plus 60000 ms.
		assertTrue(actual + " is not near " + expected, Math.abs(expected - actual) < 5000);
	}

	@Test
	public void scheduledNoteFiresAndShows()
	{
		LocalNotifications.SetNotification("Your crops are ready", 60);
		List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
		assertEquals(1, set.size());
		assertAbout(System.currentTimeMillis() + 60000, set.get(0).getTriggerAtMs());

		Notification shown = fire(set.get(0), 0);
		assertEquals("Your crops are ready", text(shown));
		assertEquals("Game", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(R.drawable.status_icon, shown.getSmallIcon().getResId());
		assertEquals(AppNativeActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void batchShortAndLongDelaysAndClearing()
	{
		LocalNotifications.BeginNotificationList();
		LocalNotifications.SetNotification("first", 100);
		// At 5 seconds this note is expected to be dropped, so three alarms remain, not four.
		LocalNotifications.SetNotification("too soon", 5);
		LocalNotifications.SetNotification("second", 200);
		LocalNotifications.SetNotification("third", 300);
		LocalNotifications.FinishNotificationList();
		List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
		assertEquals(3, set.size());
		String[] texts = {"first", "second", "third"};
		for (int i = 0; i < 3; i++)
		{
			ShadowAlarmManager.ScheduledAlarm alarm = set.get(i);
			// The three kept notes are expected to carry NoteID 0, 1 and 2 in the order they were
			// set, skipping the dropped one, so each id indexes texts and is also the notification
			// id to read back.
			int id = shadowOf(alarm.operation).getSavedIntent().getIntExtra("NoteID", -1);
			assertEquals(texts[id], text(fire(alarm, id)));
		}

		LocalNotifications.ClearNotificationList();
		assertEquals(0, alarms.getScheduledAlarms().size());

		LocalNotifications.SetNotification("next month", 30 * 24 * 3600);
		assertAbout(System.currentTimeMillis() + 30L * 24 * 3600 * 1000, alarms.getNextScheduledAlarm().getTriggerAtMs());
	}
}
