/*
 * Reads resource definitions from topology/define/resource_define.xml under Constants.CONFIG_PATH
 * into a list of ResourceDefConfig. getConfigs checks that the file exists, builds a map from
 * element name to class, and hands both to XmlUtil. A missing file or a null parse result raises
 * AppException. main is a console check that prints each definition's name and class.
 */
package com.nokia.sai.stream.core.framework.config;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.XmlUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResourceDefConfigParser
{
	private static final AppLogger logger = AppLoggerFactory.getLogger(ResourceDefConfigParser.class);

	public static List<ResourceDefConfig> getConfigs() throws AppException
	{
		List<ResourceDefConfig> resourceDefConfigs;

		File file = new File(Constants.CONFIG_PATH + "/topology/define/resource_define.xml");
		if (!file.exists())
		{
			throw new AppException("file not found!" + file.getPath());
		}

		@SuppressWarnings("rawtypes")
		Map<String, Class> aliasMap = new HashMap<String, Class>();
		// The root resources element becomes a List, and each resource child becomes a
		// ResourceDefConfig.
		aliasMap.put("resources", List.class);
		aliasMap.put("resource", ResourceDefConfig.class);
		resourceDefConfigs = (List<ResourceDefConfig>) XmlUtil.xmlToObject(file, aliasMap);

		if (resourceDefConfigs == null) { throw new AppException("file can not parse!" + file.getPath()); }

		return resourceDefConfigs;
	}

	public static void main(String[] args) throws AppException
	{
		List<ResourceDefConfig> resourceDefConfigs;

		// No log4j setup is done before this call, unlike ResourceConfigParser.main.
		resourceDefConfigs = getConfigs();
		for (ResourceDefConfig resourceDefConfig : resourceDefConfigs)
		{
			System.out.println(resourceDefConfig.getName());
			System.out.println(resourceDefConfig.getResourceClass());
		}

	}
}
