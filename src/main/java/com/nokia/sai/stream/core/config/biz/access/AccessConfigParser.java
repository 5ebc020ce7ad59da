/*
 * Reads the input, handle and output settings from .xml files under three separate directories,
 * each searched recursively, and offers each kind as a list or as a map keyed by service name.
 * Every cached getter follows one pattern: check its static volatile cache, take the class-wide
 * lock, check again, list the files, parse each with the matching alias set through XmlUtil, call
 * convert() on the result and then publish the finished collection. The list and map forms of one
 * kind are cached separately, so asking for both parses the same files twice.
 * getOutputConfigListSimple skips the cache, the lock and convert().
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

public class AccessConfigParser {
	private static final AppLogger logger = AppLoggerFactory.getLogger(AccessConfigParser.class);
	private static AccessConfigParser config = new AccessConfigParser();
	/**
	 * Each of these six caches stays null until its own getter succeeds and is not replaced
	 * afterwards.
	 */
	private static volatile List<InputEntity> inputConfigs;
	private static volatile List<HandleEntity> handleConfigs;
	private static volatile List<OutputEntity> outputConfigs;

	private static volatile HashMap<String, InputEntity> inputConfigMap;
	private static volatile HashMap<String, HandleEntity> handleConfigMap;
	private static volatile HashMap<String, OutputEntity> outputConfigMap;

	/**
	 * One lock guards all six loads, so while one kind is loading, the first load of every other
	 * kind waits.
	 */
	private static final Lock lock = new ReentrantLock();

	public static AccessConfigParser getInstance() {
		return config;
	}

	/**
	 * Unlike the list getters, the map getters have no catch, so an AppException from the
	 * directory checks or from parsing reaches the caller unwrapped, and the cache stays null for
	 * a retry.
	 */
	public HashMap<String, InputEntity> getInputConfigMap() throws AppException {
		if (inputConfigMap != null) {
			return inputConfigMap;
		}
		lock.lock();
		try {
			if (inputConfigMap != null) {
				return inputConfigMap;
			}
			File configFileDir = new File(Constants.ACCESS_INPUT_PATH);
			if (!configFileDir.isDirectory()) {
				throw new AppException("Config file path is not exist : " + Constants.ACCESS_INPUT_PATH);
			}

			List<File> configFiles = new ArrayList<File>();

			listFiles(configFileDir, configFiles);
			if (configFiles == null || configFiles.size() == 0) {
				throw new AppException("Config file is not exist : " + Constants.ACCESS_INPUT_PATH);
			}

			HashMap<String, InputEntity> map = new HashMap<String, InputEntity>();
			for (File configFile : configFiles) {
				// The entity returned by convert(), not the raw parsed one, is stored and supplies
				// the key.
				InputEntity config = getInputConfig(configFile).convert();
				// A later file with the same service name overwrites the earlier one;
				// File.listFiles promises no order, so which file wins is not fixed.
				map.put(config.getServiceName(), config);
			}
			inputConfigMap = map;
		} finally {
			lock.unlock();
		}
		return inputConfigMap;
	}

	public HashMap<String, HandleEntity> getHandleConfigMap() throws AppException {
		if (handleConfigMap != null) {
			return handleConfigMap;
		}
		lock.lock();
		try {
			if (handleConfigMap != null) {
				return handleConfigMap;
			}
			File configFileDir = new File(Constants.ACCESS_HANDLE_PATH);
			if (!configFileDir.isDirectory()) {
				throw new AppException("Config file path is not exist : " + Constants.ACCESS_HANDLE_PATH);
			}

			List<File> configFiles = new ArrayList<File>();

			listFiles(configFileDir, configFiles);
			if (configFiles == null || configFiles.size() == 0) {
				throw new AppException("Config file is not exist : " + Constants.ACCESS_HANDLE_PATH);
			}

			HashMap<String, HandleEntity> map = new HashMap<String, HandleEntity>();
			for (File configFile : configFiles) {
				HandleEntity config = getHandleConfig(configFile).convert();
				map.put(config.getServiceName(), config);
			}
			handleConfigMap = map;
		} finally {
			lock.unlock();
		}
		return handleConfigMap;
	}

	public HashMap<String, OutputEntity> getOutputConfigMap() throws AppException {
		if (outputConfigMap != null) {
			return outputConfigMap;
		}
		lock.lock();
		try {
			if (outputConfigMap != null) {
				return outputConfigMap;
			}
			File configFileDir = new File(Constants.ACCESS_OUTPUT_PATH);
			if (!configFileDir.isDirectory()) {
				throw new AppException("Config file path is not exist : " + Constants.ACCESS_OUTPUT_PATH);
			}

			List<File> configFiles = new ArrayList<File>();

			listFiles(configFileDir, configFiles);
			if (configFiles == null || configFiles.size() == 0) {
				throw new AppException("Config file is not exist : " + Constants.ACCESS_OUTPUT_PATH);
			}

			HashMap<String, OutputEntity> map = new HashMap<String, OutputEntity>();
			for (File configFile : configFiles) {
				OutputEntity config = getOutputConfig(configFile).convert();
				map.put(config.getServiceName(), config);
			}
			outputConfigMap = map;
		} finally {
			lock.unlock();
		}
		return outputConfigMap;
	}

	/**
	 * Same load as getInputConfigMap, but keeps every converted entity in file order, duplicates
	 * included, and wraps any failure.
	 */
	public List<InputEntity> getInputConfigList() throws AppException {
		if (inputConfigs != null) {
			return inputConfigs;
		}
		lock.lock();
		try {
			if (inputConfigs != null) {
				return inputConfigs;
			}
			File configFileDir = new File(Constants.ACCESS_INPUT_PATH);
			if (!configFileDir.isDirectory()) {
				throw new AppException("Config file path is not exist : " + Constants.ACCESS_INPUT_PATH);
			}

			List<File> configFiles = new ArrayList<File>();

			listFiles(configFileDir, configFiles);
			if (configFiles == null || configFiles.size() == 0) {
				throw new AppException("Config file is not exist : " + Constants.ACCESS_INPUT_PATH);
			}

			List<InputEntity> list = new ArrayList<InputEntity>();
			for (File configFile : configFiles) {
				InputEntity config = getInputConfig(configFile).convert();
				list.add(config);
			}
			inputConfigs = list;
		} catch (Exception e) { // NOPMD
			// Wraps every failure, including the AppExceptions thrown above, so callers see this
			// message with the real cause attached.
			throw new AppException("AccessConfigParser getInputConfigList error!", e);
		} finally {
			lock.unlock();
		}
		return inputConfigs;
	}

	/**
	 * Parses one input file; the alias map links the element names input, locationList and
	 * location to classes for XmlUtil. A null result is thrown inside the try, so it too comes out
	 * wrapped as a translate error naming the file.
	 */
	private InputEntity getInputConfig(File file) throws AppException {
		InputEntity config = null;
		// --> Create ruler
		Map<String, Class<?>> aliasMap = new HashMap<String, Class<?>>();
		// --> Set alias type map object
		aliasMap.put("input", InputEntity.class);
		aliasMap.put("locationList", List.class);
		aliasMap.put("location", LocationEntity.class);
		try {
			config = (InputEntity) XmlUtil.xmlToObject(file, aliasMap); // NOPMD
			if (config == null) {
				throw new AppException("file can not parse!" + file.getPath());
			}
		} catch (Exception e) { // NOPMD
			throw new AppException("Translate config file error :" + file, e);
		}
		logger.info("Read config file success : " + config);
		return config;
	}

	public List<HandleEntity> getHandleConfigList() throws AppException {
		if (handleConfigs != null) {
			return handleConfigs;
		}
		lock.lock();
		try {
			if (handleConfigs != null) {
				return handleConfigs;
			}
			File configFileDir = new File(Constants.ACCESS_HANDLE_PATH);
			if (!configFileDir.isDirectory()) {
				throw new AppException("Config file path is not exist : " + Constants.ACCESS_HANDLE_PATH);
			}

			List<File> configFiles = new ArrayList<File>();

			listFiles(configFileDir, configFiles);
			if (configFiles == null || configFiles.size() == 0) {
				throw new AppException("Config file is not exist : " + Constants.ACCESS_HANDLE_PATH);
			}

			List<HandleEntity> list = new ArrayList<HandleEntity>();
			for (File configFile : configFiles) {
				HandleEntity config = getHandleConfig(configFile).convert();
				list.add(config);
			}
			handleConfigs = list;
		} catch (Exception e) { // NOPMD
			throw new AppException("AccessConfigParser getHandleConfigList error!", e);
		} finally {
			lock.unlock();
		}
		return handleConfigs;
	}

	/**
	 * Checks only the handle directory, and is true just when that path exists and is a directory;
	 * the input and output directories are not looked at.
	 */
	public boolean exists() {
		File configFileDir = new File(Constants.ACCESS_HANDLE_PATH);
		if (!configFileDir.exists()) {
			return false;
		}
		if (!configFileDir.isDirectory()) {
			return false;
		}
		return true;
	}

	/**
	 * Parses one handle file; dataChecks is read as a list of plain strings, while transforms and
	 * mappers hold TransformEntity and MapperEntity items.
	 */
	private HandleEntity getHandleConfig(File file) throws AppException {
		HandleEntity config = null;
		// --> Create ruler
		Map<String, Class<?>> aliasMap = new HashMap<String, Class<?>>();
		// --> Set alias type map object
		aliasMap.put("handle", HandleEntity.class);
		aliasMap.put("dataChecks", List.class);
		aliasMap.put("dataCheck", String.class);
		aliasMap.put("transforms", List.class);
		aliasMap.put("transform", TransformEntity.class);
		aliasMap.put("mappers", List.class);
		aliasMap.put("mapper", MapperEntity.class);
		try {
			config = (HandleEntity) XmlUtil.xmlToObject(file, aliasMap); // NOPMD
			if (config == null) {
				throw new AppException("file can not parse!" + file.getPath());
			}
		} catch (Exception e) { // NOPMD
			throw new AppException("Translate config file error :" + file, e);
		}
		logger.info("Read config file success : " + config);
		return config;
	}

	public List<OutputEntity> getOutputConfigList() throws AppException {
		if (outputConfigs != null) {
			return outputConfigs;
		}
		lock.lock();
		try {
			if (outputConfigs != null) {
				return outputConfigs;
			}
			File configFileDir = new File(Constants.ACCESS_OUTPUT_PATH);
			if (!configFileDir.isDirectory()) {
				throw new AppException("Config file path is not exist : " + Constants.ACCESS_OUTPUT_PATH);
			}

			List<File> configFiles = new ArrayList<File>();

			listFiles(configFileDir, configFiles);
			if (configFiles == null || configFiles.size() == 0) {
				throw new AppException("Config file is not exist : " + Constants.ACCESS_OUTPUT_PATH);
			}

			List<OutputEntity> list = new ArrayList<OutputEntity>();
			for (File configFile : configFiles) {
				OutputEntity config = getOutputConfig(configFile).convert();
				list.add(config);
			}
			outputConfigs = list;
		} catch (Exception e) { // NOPMD
			throw new AppException("AccessConfigParser getOutputConfigList error!", e);
		} finally {
			lock.unlock();
		}
		return outputConfigs;
	}
	
	/**
	 * Reads the output files afresh on every call, without the lock or the cache and without
	 * convert(), so each call returns a new list of the entities exactly as parsed.
	 */
	public List<OutputEntity> getOutputConfigListSimple() throws AppException {
		List<OutputEntity> outConfigs = new ArrayList<OutputEntity>();
		try {
			File configFileDir = new File(Constants.ACCESS_OUTPUT_PATH);
			if (!configFileDir.isDirectory()) {
				throw new AppException("Config file path is not exist : " + Constants.ACCESS_OUTPUT_PATH);
			}

			List<File> configFiles = new ArrayList<File>();

			listFiles(configFileDir, configFiles);
			if (configFiles == null || configFiles.size() == 0) {
				throw new AppException("Config file is not exist : " + Constants.ACCESS_OUTPUT_PATH);
			}

			for (File configFile : configFiles) {
				OutputEntity config = getOutputConfig(configFile);
				outConfigs.add(config);
			}
			return outConfigs;
		} catch (Exception e) { // NOPMD
			throw new AppException("AccessConfigParser getOutputConfigListSimple error!", e);
		}
	}

	/**
	 * Parses one output file; dispatchs and flats are read as lists of DispatchEntity and
	 * FlatEntity items under the output element.
	 */
	private OutputEntity getOutputConfig(File file) throws AppException {
		OutputEntity config = null;
		// --> Create ruler
		Map<String, Class<?>> aliasMap = new HashMap<String, Class<?>>();
		// --> Set alias type map object
		aliasMap.put("output", OutputEntity.class);
		aliasMap.put("dispatchs", List.class);
		aliasMap.put("dispatch", DispatchEntity.class);
		aliasMap.put("flats", List.class);
		aliasMap.put("flat", FlatEntity.class);
		try {
			config = (OutputEntity) XmlUtil.xmlToObject(file, aliasMap); // NOPMD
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
				// Directories pass only so the recursion below can descend into them; only .xml
				// files are collected.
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
	 * Prints every location of every input config, which exercises the full input load end to end.
	 */
	public static void main(String[] args) {
		try {
			List<InputEntity> list = AccessConfigParser.getInstance().getInputConfigList();
			for (InputEntity inputE : list) {
				for (LocationEntity locationE : inputE.getLocationList()) {
					System.out.println(locationE);
				}
			}
		} catch (AppException e) { // NOPMD
			e.printStackTrace();
		}
	}
}
