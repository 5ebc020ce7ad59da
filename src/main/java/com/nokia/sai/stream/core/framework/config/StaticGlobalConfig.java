/*
 * Process-wide, set-once holder for a string map; lookups return null until setGlobalConfigs first
 * installs a map.
 */
package com.nokia.sai.stream.core.framework.config;

import java.util.Map;

public class StaticGlobalConfig
{
	private static volatile Map<String, String> globalConfigs;

	public static Map<String, String> getGlobalConfigs()
	{
		return globalConfigs;
	}
	
	public static String getGlobalConfig(String key)
	{
		if (globalConfigs != null)
		{
			return globalConfigs.get(key);
		}
		
		return null;
	}

	public static void setGlobalConfigs(Map<String, String> globalConfigs)
	{
		if (StaticGlobalConfig.globalConfigs == null)
		{
			synchronized (StaticGlobalConfig.class)
			{
				// The second check under the lock stops two racing callers from both installing a
				// map, so the first caller wins.
				if (StaticGlobalConfig.globalConfigs == null)
				{
					StaticGlobalConfig.globalConfigs = globalConfigs;
				}
			}
		}
	}
}
