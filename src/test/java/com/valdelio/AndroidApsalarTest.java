/*
 * Drives AndroidApsalar through its integer-handle API for dictionaries and arrays, and checks
 * what reaches the SDK by reading the log lines under the analytics tag. The setup clears sContext
 * and calls logEvent(null, -1) before launching. It then clears the log, so only lines from the
 * test body are compared.
 */
package com.valdelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidApsalarTest
{
	private Activity activity;

	@Before
	public void reset()
	{
		ReflectionHelpers.setStaticField(AndroidApsalar.class, "sContext", null);
		AndroidApsalar.logEvent(null, -1);
		activity = TestHost.launch().get();
		ShadowLog.clear();
	}

	/** What the analytics SDK was handed, as its stand-in logged it. */
	private static List<String> sent()
	{
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ApsalarSDK")) lines.add(item.msg);
		// Clearing after each read means that consecutive calls return only the lines logged
		// between them.
		ShadowLog.clear();
		return lines;
	}

	@Test
	public void eventWithDictionaryIsSent()
	{
		AndroidApsalar.startSession(activity, "k", "s");
		assertTrue(AndroidApsalar.sessionStarted());
		int level = AndroidApsalar.createDictionary();
		AndroidApsalar.setString(level, "level", "5");
		AndroidApsalar.setInt(level, "coins", 3);
		// A long value appears in the JSON as a plain number, as the expected event line shows.
		AndroidApsalar.setLong(level, "time", 1700000000000L);
		int items = AndroidApsalar.createArray();
		AndroidApsalar.setString(items, "x", "sword");
		// The array is nested by its handle under items. Keys given to an array are dropped, so x
		// does not appear in the output.
		AndroidApsalar.setObject(level, "items", items);
		AndroidApsalar.logEvent("levelUp", level);
		// The comparison is on exact strings, so the keys must come out in the order they were
		// set.
		assertEquals(Arrays.asList("startSession k", "event levelUp {\"level\":\"5\",\"coins\":3,\"time\":1700000000000,\"items\":[\"sword\"]}"), sent());
		AndroidApsalar.endSession();
		assertFalse(AndroidApsalar.sessionStarted());
	}

	@Test
	public void idsArraysAndClearing()
	{
		assertEquals("", AndroidApsalar.ANDROID_ID());
		int dict = AndroidApsalar.createDictionary();
		int list = AndroidApsalar.createArray();
		// On an array the key is ignored and the value is appended, which yields [true,1.5].
		AndroidApsalar.setBool(list, "ignored key", true);
		AndroidApsalar.setDouble(list, "ignored key", 1.5);
		// Handle 7 was never created and -1 is not a handle; both calls must be ignored without
		// throwing.
		AndroidApsalar.setString(7, "a", "b");
		AndroidApsalar.setString(-1, "a", "b");
		AndroidApsalar.setObject(dict, "list", list);
		AndroidApsalar.logEvent("mixed", dict);
		// Logging an event frees its handles, so numbering starts again at 0.
		assertEquals(0, AndroidApsalar.createDictionary());
		// An unknown handle drops the event entirely, while -1 sends it with no parameters, as the
		// expected lines show.
		AndroidApsalar.logEvent("bad id", 9);
		AndroidApsalar.logEvent("start", -1);
		assertEquals(Arrays.asList("event mixed {\"list\":[true,1.5]}", "event start"), sent());

		// ANDROID_ID reads empty until startSession supplies a context; after that it returns the
		// value from secure settings.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		AndroidApsalar.startSession(activity, "k", "s");
		assertEquals("a1b2c3", AndroidApsalar.ANDROID_ID());
	}
}
