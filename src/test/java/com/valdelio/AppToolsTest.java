/*
 * Tests AppTools' toasts, its rate-me dialog and the Clipboard helper on a launched activity. The
 * setup clears AppTools.dialog and Clipboard.mActivity, so no dialog or activity from an earlier
 * test is reused. It drains the launch's Unity messages so each test compares only its own.
 */
package com.valdelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.sydevik.Clipboard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AppToolsTest
{
	private Activity activity;

	@Before
	public void launch()
	{
		ReflectionHelpers.setStaticField(AppTools.class, "dialog", null);
		ReflectionHelpers.setStaticField(Clipboard.class, "mActivity", null);
		activity = TestHost.launch().get();
		TestHost.unity();
	}

	private AlertDialog showRateMe(String message, String title, String url, String appName)
	{
		AppTools.ShowRateMeDialogWithURL(message, title, url, appName);
		// Returns the latest dialog shown, which is the same object when the call was ignored.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private Intent click(AlertDialog dialog, int button)
	{
		// Clicking runs the button's listener and idle runs what it posts; the activity it
		// started, if any, is returned.
		dialog.getButton(button).performClick();
		TestHost.idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void toastShowsText()
	{
		AppTools.PreformToast("Saved");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rateDialogRates()
	{
		// The app name fills %s in the message; with an empty title, the title becomes "Rate "
		// followed by the name.
		AppTools.ShowRateMeDialog("Rate %s?", "", "com.example.game", "Dragons");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Rate Dragons", shadowOf(dialog).getTitle().toString());
		assertEquals("Rate Dragons?", shadowOf(dialog).getMessage().toString());
		Intent rate = click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Collections.singletonList("RateMeListener.OnRateMeSuccess()"), TestHost.unity());
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// The market URL is built from the package argument.
		assertEquals("market://details?id=com.example.game", rate.getDataString());
	}

	@Test
	public void clipboardRoundTrip()
	{
		// Before Initialize there is no activity, and the read returns an empty string.
		assertEquals("", Clipboard.CopyFromClipboard());
		Clipboard.Initialize(activity);
		Clipboard.CopyToClipboard("abc");
		assertTrue(Clipboard.HasCliptboardData());
		assertEquals("abc", Clipboard.CopyFromClipboard());
		// Copying null makes the clipboard read as empty.
		Clipboard.CopyToClipboard(null);
		assertEquals("", Clipboard.CopyFromClipboard());
	}

	@Test
	public void quickToastsEachShowTheirOwnText() throws InterruptedException
	{
		// The toasts are requested off the main thread; idle then shows them, and every text must
		// appear, not just the last one.
		Thread script = new Thread(() -> {
			AppTools.PreformToast("A");
			AppTools.PreformToast("B");
			AppTools.DisplayToast("C", activity);
			AppTools.DisplayToast("D", activity);
		});
		script.start();
		script.join();
		TestHost.idle();
		for (String text : new String[] {"A", "B", "C", "D"}) assertTrue(text, ShadowToast.showedToast(text));
	}

	@Test
	public void rateDialogFallbacksAndReopening()
	{
		// With a null title and empty names, Game fills in for the app name and the activity's own
		// package is used for the market id.
		AlertDialog first = showRateMe("%s rocks", null, "", "");
		assertEquals("Game rocks", shadowOf(first).getMessage().toString());
		assertEquals("Rate Game", shadowOf(first).getTitle().toString());
		// While the dialog is shown, another request is ignored and the same dialog is returned.
		assertSame(first, showRateMe("ignored while shown", "", "", ""));
		assertEquals("market://details?id=" + activity.getPackageName(), click(first, DialogInterface.BUTTON_POSITIVE).getDataString());
		TestHost.unity();

		// The first dialog was dismissed by its click, so a new request builds a new dialog.
		AlertDialog second = showRateMe("%s rocks", "", "http://example.com/rate", "Dragons");
		assertNotSame(first, second);
		assertEquals("Dragons rocks", shadowOf(second).getMessage().toString());
		click(second, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Collections.singletonList("RateMeListener.OnRateMeCancel()"), TestHost.unity());
		// Cancel also dismisses, so the next request gets a fresh dialog.
		assertNotSame(second, showRateMe("again", "", "", ""));
	}
}
