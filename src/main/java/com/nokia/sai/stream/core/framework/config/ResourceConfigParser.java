/*
 * Loads the resource list from topology/resource.xml under Constants.CONFIG_PATH, with each
 * resource element read as a ResourceConfig and each param element as a ParamDefConfig. getConfigs
 * throws AppException when the file is absent or parsing yields null. main sets up log4j, then
 * prints each resource's name, its ref and its params.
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

import org.apache.log4j.xml.DOMConfigurator;

public class ResourceConfigParser
{
	private static final AppLogger logger = AppLoggerFactory.getLogger(ResourceConfigParser.class);

	public static List<ResourceConfig> getConfigs() throws AppException
	{
		List<ResourceConfig> resourceConfigs;

		File file = new File(Constants.CONFIG_PATH + "/topology/resource.xml");
		if (!file.exists())
		{
			throw new AppException("file not found!" + file.getPath());
		}

		// Each key is an XML element name and each value is the class XmlUtil should build for it,
		// so resources and params become Lists.
		@SuppressWarnings("rawtypes")
		Map<String, Class> aliasMap = new HashMap<String, Class>();
		aliasMap.put("resources", List.class);
		aliasMap.put("resource", ResourceConfig.class);
		aliasMap.put("params", List.class);
		aliasMap.put("param", ParamDefConfig.class);
		resourceConfigs = (List<ResourceConfig>) XmlUtil.xmlToObject(file, aliasMap);

		// A null parse result becomes an exception, so callers never receive null from getConfigs.
		if (resourceConfigs == null) { throw new AppException("file can not parse!" + file.getPath()); }

		return resourceConfigs;
	}

	public static void main(String[] args) throws AppException
	{
		// The log4j path is relative to the working directory and is read before any parsing.
		DOMConfigurator.configure("config/log4j.xml");
		List<ResourceConfig> resourceConfigs;

		resourceConfigs = getConfigs();
		for (ResourceConfig resourceConfig : resourceConfigs)
		{
			System.out.println(resourceConfig.getName());
			System.out.println(resourceConfig.getRef());
			for (ParamDefConfig Param : resourceConfig.getParams())
			{
				System.out.println(Param.getParamName());
				System.out.println(Param.getParamValue());
			}
		}

	}
}
