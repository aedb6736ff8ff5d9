/*
 * Stores the Unity plugin version in one shared static instance and exposes it as a map of request
 * parameters.
 */
package com.sponsorpay.sdk.android.unity;

import com.sponsorpay.sdk.android.utils.StringUtils;

import java.util.HashMap;

public class SPUnityPlugin {
	
	public static SPUnityPluginInstance INSTANCE = new SPUnityPluginInstance();
	
	public void setPluginVersion(String pluginVersion) {
		INSTANCE.setPluginVersion(pluginVersion);
	}
	
	static class SPUnityPluginInstance
	{
		private String pluginVersion;
		private HashMap <String,String> pluginParameters;
		
		public void setPluginVersion(String pluginVersion) {
			this.pluginVersion = pluginVersion;
		}
		
		public HashMap <String,String> getPluginParameters() {
			
			// The map is built only on the first call. A later setPluginVersion does not change
			// it, and a null or empty version is stored as "".
			if (null == pluginParameters) {
				pluginParameters = new HashMap<String, String>();
				pluginParameters.put("framework", "unity");
				pluginParameters.put("plugin_version", 
						StringUtils.notNullNorEmpty(pluginVersion) ? pluginVersion : "");
			}
			
			return pluginParameters;
		}
	}
}
