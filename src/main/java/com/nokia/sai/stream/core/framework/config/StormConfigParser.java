/*
 * Turns a storm XML file chosen by the caller into a StormConfig. Bolt elements become
 * StormBoltConfig, topology elements become TopologyConfig, and inputer, resource and component
 * entries become plain strings inside Lists. The file is not checked for existence, and the
 * XmlUtil result is returned as is, null included.
 */
package com.nokia.sai.stream.core.framework.config;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.XmlUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StormConfigParser
{
	private static final AppLogger logger = AppLoggerFactory.getLogger(StormConfigParser.class);

	public static StormConfig getConfig(File file) throws AppException
	{
		StormConfig stormConfig;

		@SuppressWarnings("rawtypes")
		Map<String, Class> aliasMap = new HashMap<String, Class>();
		// The root storm element maps to StormConfig itself, not to a List.
		aliasMap.put("storm", StormConfig.class);
		aliasMap.put("bolts", List.class);
		aliasMap.put("bolt", StormBoltConfig.class);
		aliasMap.put("inputers", List.class);
		aliasMap.put("inputer", String.class);
		aliasMap.put("resources", List.class);
		aliasMap.put("resource", String.class);
		aliasMap.put("components", List.class);
		aliasMap.put("component", String.class);
		aliasMap.put("topologys", List.class);
		aliasMap.put("topology", TopologyConfig.class);
		stormConfig = (StormConfig) XmlUtil.xmlToObject(file, aliasMap);

		return stormConfig;
	}
}
