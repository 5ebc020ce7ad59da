/*
 * Reads unit definitions from topology/define/unit_define.xml under Constants.CONFIG_PATH, with
 * the units root read as a List and each unit element as a UnitDefConfig. A missing file or a null
 * parse result raises AppException, so a list that is returned is never null. main prints each
 * definition's name and unit class as a quick console check.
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

public class UnitDefConfigParser
{
	private static final AppLogger logger = AppLoggerFactory.getLogger(UnitDefConfigParser.class);

	public static List<UnitDefConfig> getConfigs() throws AppException
	{
		List<UnitDefConfig> serviceDefConfigs;

		File file = new File(Constants.CONFIG_PATH + "/topology/define/unit_define.xml");
		if (!file.exists())
		{
			throw new AppException("file not found!" + file.getPath());
		}

		@SuppressWarnings("rawtypes")
		Map<String, Class> aliasMap = new HashMap<String, Class>();
		aliasMap.put("units", List.class);
		aliasMap.put("unit", UnitDefConfig.class);
		serviceDefConfigs = (List<UnitDefConfig>) XmlUtil.xmlToObject(file, aliasMap);

		// Guards against a null result from XmlUtil, which the cast above lets through unchanged.
		if (serviceDefConfigs == null) { throw new AppException("file can not parse!" + file.getPath()); }

		return serviceDefConfigs;
	}

	public static void main(String[] args) throws AppException
	{
		List<UnitDefConfig> serviceDefConfigs;

		serviceDefConfigs = getConfigs();
		for (UnitDefConfig serviceDefConfig : serviceDefConfigs)
		{
			System.out.println(serviceDefConfig.getName());
			System.out.println(serviceDefConfig.getUnitClass());
		}

	}
}
