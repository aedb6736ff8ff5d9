package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import com.fenvolor.mobile.giantrealms.GCMIntentService;
import com.sydevik.Clipboard;
import com.valdelio.AlarmServiceReciever;
import com.valdelio.AppNativeActivity;
import com.valdelio.GoogleNotifications;
import com.valdelio.LocalNotifications;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric is the Android host and launches AppNativeActivity from the manifest;
 * this class then makes a few of the calls the game's scripts make, and does the host's part
 * (delivering the GCM service's intents and the alarm's broadcast). Every log line is printed,
 * the Unity messages among them (tag "Unity").
 * Run: mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
	@Test
	public void run()
	{
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<AppNativeActivity> launched = Robolectric.buildActivity(AppNativeActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		AppNativeActivity activity = launched.get();

		System.out.println("== push: Register(activity, \"12345\") = " + GoogleNotifications.Register(activity, "12345"));
		deliverToGcmService(app);
		GoogleNotifications.UpdateRegistrationStatus(activity);
		System.out.println("== push: RegisterID() = " + GoogleNotifications.RegisterID());
		deliverToGcmService(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Your castle is under attack"));
		printNotifications(app);

		System.out.println("== local notification in 60 s");
		LocalNotifications.Init(activity, AppNativeActivity.class.getName(), "status_icon");
		LocalNotifications.SetNotification("Your crops are ready", 60);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		new AlarmServiceReciever().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
		printNotifications(app);

		Clipboard.Initialize(activity);
		Clipboard.CopyToClipboard("ABC-123");
		shadowOf(activity.getMainLooper()).idle();
		System.out.println("== clipboard: CopyFromClipboard() = " + Clipboard.CopyFromClipboard());

		launched.pause().stop().destroy();
	}

	/** Android's part: the intents started for the GCM service reach it. */
	private static void deliverToGcmService(Application app, Intent... pushed)
	{
		Intent intent = pushed.length > 0 ? pushed[0] : shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
	}

	private static void printNotifications(Application app)
	{
		for (android.app.Notification n : shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications())
		{
			System.out.println("== notification: " + n.extras.getCharSequence("android.text"));
		}
	}
}
