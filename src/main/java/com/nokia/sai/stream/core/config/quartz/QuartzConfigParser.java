/*
 * Loads commons/quartzConfig.xml, a list of job elements, into a map from job name to QuartzConfig
 * and caches it statically. A ReentrantLock guards the whole check-and-parse, so concurrent first
 * callers parse the file once while the rest wait and then get the cached map. main prints every
 * job name and config to standard error.
 */
package com.nokia.sai.stream.core.config.quartz;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.XmlUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class QuartzConfigParser {

	private static final AppLogger logger = AppLoggerFactory.getLogger(QuartzConfigParser.class);
	private static Map<String, QuartzConfig> quartzConfigs ;
	private static final Lock lock = new ReentrantLock();

	public static Map<String, QuartzConfig> getConfig() throws AppException {

		try {
			// The lock is held through parsing and logging, and finally releases it on every path,
			// including the early cached return and a failed parse.
			lock.lock();

			if(quartzConfigs != null){
				return quartzConfigs;
			} else {
				// The map is assigned before parsing. If parsing then fails, it is reset to null
				// so that later calls reread the file.
				quartzConfigs = new HashMap<String, QuartzConfig>();
			}

			File file = new File(Constants.CONFIG_PATH + "commons/quartzConfig.xml");
			Map<String, Class<?>> aliasMap = new HashMap<String, Class<?>>();
			aliasMap.put("jobs", List.class);
			aliasMap.put("job", QuartzConfig.class);
			try {
				List<QuartzConfig> quartzConfigList = (List<QuartzConfig>)XmlUtil.xmlToObject(file, aliasMap);
				for(QuartzConfig quartzConfig : quartzConfigList){
					// Jobs sharing a name overwrite each other, so only the last one in the file
					// stays in the map.
					quartzConfigs.put(quartzConfig.getName(), quartzConfig);
				}
			} catch (Exception e) {
				quartzConfigs = null;
				throw new AppException("Translate config file error :" + file, e);
			}

			logger.info("Read config file config/commons/quartzConfig.xml success : " + quartzConfigs);
		} finally {
			lock.unlock();
		}

		return quartzConfigs;
	}

	public static void main(String[] args) {
		try {
			Map<String, QuartzConfig> quartzConfigs = getConfig();
			for(String name : quartzConfigs.keySet()) {
				System.err.println(name);
				System.err.println(quartzConfigs.get(name));
			}
		} catch (AppException e) {
			e.printStackTrace();
		}

	}

}
