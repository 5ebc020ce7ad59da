/*
 * Loads combine settings from every .xml file under the combine config directory, searching its
 * subdirectories too, into a map from service name to that service's list of combine entries.
 * getCombineConfigMap builds the map once behind a class-wide lock and keeps it in a static
 * volatile field, so later calls return the same cached map without reading the disk. listFiles
 * gathers the candidate files and getConfig turns each one into a CombineOutputEntity through
 * XmlUtil.
 */
package com.nokia.sai.stream.core.config.biz.access;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.XmlUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AccessCombineConfigParser {
	private static final AppLogger logger = AppLoggerFactory.getLogger(AccessCombineConfigParser.class);
	private static AccessCombineConfigParser configParser = new AccessCombineConfigParser();
	/**
	 * Null until the first successful load; it is written once under the lock and read without
	 * locking after that.
	 */
	private static volatile Map<String, List<CombineEntity>> combineOutputConfigs;
	
	private static final Lock lock = new ReentrantLock();

	public static AccessCombineConfigParser getInstance() {
		return configParser;
	}

	public Map<String, List<CombineEntity>> getCombineConfigMap()
			throws AppException {
		// Fast path without the lock; the second check under the lock keeps two threads that both
		// saw null from parsing the files twice.
		if (combineOutputConfigs != null) {
			return combineOutputConfigs;
		}
		lock.lock();
		try {
			if (combineOutputConfigs != null) {
				return combineOutputConfigs;
			}
			File configFileDir = new File(Constants.ACCESS_COMBINE_PATH);
			if (!configFileDir.isDirectory()) {
				throw new AppException("Config file path is not exist : " + Constants.ACCESS_COMBINE_PATH);
			}

			List<File> configFiles = new ArrayList<File>();

			listFiles(configFileDir, configFiles);
			if (configFiles == null || configFiles.size() == 0) {
				throw new AppException("Config file is not exist : " + Constants.ACCESS_COMBINE_PATH);
			}

			Map<String, List<CombineEntity>> configs = new HashMap<String, List<CombineEntity>>();
			for (File configFile : configFiles) {
				CombineOutputEntity config = getConfig(configFile);
				// Keyed by service name, so when two files give the same service name, the file
				// read later replaces the earlier entry.
				configs.put(config.getServiceName(), config.getCombineList());
			}
			combineOutputConfigs = configs;
		} catch (Exception e) { // NOPMD
			throw new AppException("AccessConfigParser getOutputConfigList error!", e);
		} finally {
			lock.unlock();
		}
		return combineOutputConfigs;
	}

	private void listFiles(File dir, List<File> all) {
		File[] files = dir.listFiles(new FileFilter() {
			public boolean accept(File file) {
				// Directories pass the filter only so the recursion can descend into them; only
				// .xml files end up in the result list.
				return (file.getName().endsWith(".xml") || file.isDirectory()) ? true : false;
			}
		});
		for (File file : files) {
			if (file.isDirectory()) {
				listFiles(file, all);
			} else {
				all.add(file);
			}
		}
	}

	private CombineOutputEntity getConfig(File file) throws AppException {
		CombineOutputEntity config = null;
		// --> Create ruler
		Map<String, Class<?>> aliasMap = new HashMap<String, Class<?>>();
		// --> Set alias type map object
		aliasMap.put("combineOutput", CombineOutputEntity.class);
		aliasMap.put("combineList", List.class);
		aliasMap.put("combine", CombineEntity.class);
		try {
			config = (CombineOutputEntity) XmlUtil.xmlToObject(file, aliasMap); // NOPMD
			if (config == null) {
				// Thrown inside the try, so a null parse also comes out wrapped as the translate
				// error naming the file.
				throw new AppException("file can not parse!" + file.getPath());
			}
		} catch (Exception e) { // NOPMD
			throw new AppException("Translate config file error :" + file, e);
		}
		logger.info("Read config file success : " + config);
		return config;
	}
	
	public static void main(String[] args) throws AppException {
		Map<String, List<CombineEntity>> map = getInstance().getCombineConfigMap();
		for( String key : map.keySet() ) {
			System.out.println(key);
			for( CombineEntity entity : map.get(key) ) {
				System.out.println(entity);
			}
		}
	}
}
