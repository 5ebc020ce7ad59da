/*
 * Loads per-service access settings from every .xml file under the service config directory and
 * its subdirectories, parsing each through XmlUtil and passing it through convert(). getConfigList
 * and getConfigMap each build and cache their own collection in volatile fields of the single
 * shared instance, using a check, a lock and a recheck, so after one successful load the files are
 * not read again for that collection. Neither getter catches, so an AppException from a missing
 * directory, an empty directory or a bad file reaches the caller and leaves that cache null for a
 * later retry.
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

public class AccessServiceConfigParser {
	private static final AppLogger logger = AppLoggerFactory.getLogger(AccessServiceConfigParser.class);
	private static AccessServiceConfigParser configParser = new AccessServiceConfigParser();
	/**
	 * Instance fields of the one singleton; the lock that guards them is static and shared by both
	 * getters.
	 */
	private volatile List<ServiceEntity> configs;
	private volatile HashMap<String, ServiceEntity> configMap;
	final static Lock lock = new ReentrantLock();

	public static AccessServiceConfigParser getInstance() {
		return configParser;
	}

	public List<ServiceEntity> getConfigList() throws AppException {
		if (configs != null) {
			return configs;
		}
		lock.lock();
		try {
			// Recheck under the lock, so a thread that waited while another thread loaded returns
			// that result instead of parsing again.
			if (configs != null) {
				return configs;
			}
			File configFileDir = new File(Constants.ACCESS_CONFIG_PATH);
			if (!configFileDir.isDirectory()) {
				throw new AppException("Config file path is not exist : " + Constants.ACCESS_CONFIG_PATH);
			}

			List<File> configFiles = new ArrayList<File>();

			listFiles(configFileDir, configFiles);
			if (configFiles == null || configFiles.size() == 0) {
				throw new AppException("Config file is not exist : " + Constants.ACCESS_CONFIG_PATH);
			}

			List<ServiceEntity> loaded = new ArrayList<ServiceEntity>();
			for (File configFile : configFiles) {
				// Converted entities are kept in file order, and two files for the same service
				// both stay in the list.
				ServiceEntity config = getConfig(configFile).convert();
				loaded.add(config);
			}
			configs = loaded;
		} finally {
			lock.unlock();
		}
		return configs;
	}

	public HashMap<String, ServiceEntity> getConfigMap() throws AppException {
		if (configMap != null) {
			return configMap;
		}
		lock.lock();
		try {
			if (configMap != null) {
				return configMap;
			}
			File configFileDir = new File(Constants.ACCESS_CONFIG_PATH);
			if (!configFileDir.isDirectory()) {
				throw new AppException("Config file path is not exist : " + Constants.ACCESS_CONFIG_PATH);
			}

			List<File> configFiles = new ArrayList<File>();

			listFiles(configFileDir, configFiles);
			if (configFiles == null || configFiles.size() == 0) {
				throw new AppException("Config file is not exist : " + Constants.ACCESS_CONFIG_PATH);
			}

			HashMap<String, ServiceEntity> loaded = new HashMap<String, ServiceEntity>();
			for (File configFile : configFiles) {
				ServiceEntity config = getConfig(configFile).convert();
				// Keyed by service name, so a later file with the same name replaces the earlier
				// one; File.listFiles gives no fixed order.
				loaded.put(config.getServiceName(), config);
			}
			configMap = loaded;
		} finally {
			lock.unlock();
		}
		return configMap;
	}

	/**
	 * Parses one service file; the alias map links service, locationList, location, dispatchs,
	 * dispatch and dataChecks to classes, with dataChecks read as plain strings. A null result is
	 * thrown inside the try and comes out wrapped as a translate error naming the file.
	 */
	private ServiceEntity getConfig(File file) throws AppException {
		ServiceEntity config = null;
		// --> Create ruler
		Map<String, Class<?>> aliasMap = new HashMap<String, Class<?>>();
		// --> Set alias type map object
		aliasMap.put("service", ServiceEntity.class);
		aliasMap.put("locationList", List.class);
		aliasMap.put("location", LocationEntity.class);
		aliasMap.put("dispatchs", List.class);
		aliasMap.put("dispatch", DispatchEntity.class);
		aliasMap.put("dataChecks", List.class);
		aliasMap.put("dataCheck", String.class);

		try {
			config = (ServiceEntity) XmlUtil.xmlToObject(file, aliasMap); // NOPMD
			if (config == null) {
				throw new AppException("file can not parse!" + file.getPath());
			}
		} catch (Exception e) { // NOPMD
			throw new AppException("Translate config file error :" + file, e);
		}
		logger.info("Read config file success : " + config);
		return config;
	}

	private void listFiles(File dir, List<File> all) {
		File[] files = dir.listFiles(new FileFilter() {
			public boolean accept(File file) {
				// Directories pass only so the recursion can descend into them; only .xml files
				// are collected.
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

	/**
	 * Prints each data-check code of each service to standard error, skipping services whose
	 * data-check list is null.
	 */
	public static void main(String[] args) throws AppException {
		List<String> list = null;
		for (ServiceEntity config : AccessServiceConfigParser.getInstance().getConfigList()) {
			list = config.getDataChecks();
			if (list != null) {
				for (String code : list) {
					System.err.println("----------------" + code);
				}
			}
		}

	}
}
