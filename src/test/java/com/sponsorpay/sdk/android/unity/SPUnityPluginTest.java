/*
 * Checks the plugin parameters for a given plugin version: framework is always unity, and a null
 * or empty version gives an empty plugin_version.
 */
package com.sponsorpay.sdk.android.unity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class SPUnityPluginTest
{
	private static Map<String, String> parameters(String version)
	{
		// A fresh instance on each call keeps a version set by an earlier call from reaching the
		// next one.
		SPUnityPlugin.INSTANCE = new SPUnityPlugin.SPUnityPluginInstance();
		if (version != null) new SPUnityPlugin().setPluginVersion(version);
		return SPUnityPlugin.INSTANCE.getPluginParameters();
	}

	@Test
	public void pluginParametersNameUnityAndVersion()
	{
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("framework", "unity");
		expected.put("plugin_version", "2.1");
		assertEquals(expected, parameters("2.1"));
		expected.put("plugin_version", "");
		assertEquals(expected, parameters(null));
		assertEquals(expected, parameters(""));
	}
}
