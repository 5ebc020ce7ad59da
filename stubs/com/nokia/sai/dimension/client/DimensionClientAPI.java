/*
 * Stand-in for the dimension client library's DimensionClientAPI, written from its callers in
 * this project.
 */
package com.nokia.sai.dimension.client;

import com.nokia.sai.dimension.commons.exception.AppException;
import com.nokia.sai.dimension.commons.interfaces.service.DimensionModelService;
import com.nokia.sai.dimension.commons.interfaces.service.DimensionService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Dimension client: passes each record to the DimensionService registered for its class.
 */
public class DimensionClientAPI {

	private final DimensionModelService modelService;
	private final Map<String, DimensionService> handlers;

	DimensionClientAPI(DimensionModelService modelService, Map<String, DimensionService> handlers) {
		this.modelService = modelService;
		this.handlers = handlers;
	}

	/**
	 * Returns what the handler of the record's class returns, or the record itself when its class
	 * has no handler.
	 */
	public <T> Object dimensionHandle(T data) throws AppException {
		DimensionService handler = handlers.get(data.getClass().getName());
		if (handler == null) {
			return data;
		}
		return handler.handleDimension(data, modelService);
	}

	/**
	 * Reads the dimension config: the properties file named by the system property
	 * "dimension.config", by default config/dimension.properties under the working directory. A
	 * missing file gives an empty config. Keys starting with "dimension.", "hdfs." and
	 * "zookeeper." make up the three parts; the global part holds every key.
	 */
	public static DimensionConfigEntity parseConfig() throws AppException {
		Properties all = new Properties();
		File file = new File(System.getProperty("dimension.config", "config/dimension.properties"));
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				all.load(in);
			} catch (Exception e) {
				throw new AppException("read dimension config " + file + " error", e);
			}
		}
		DimensionConfigEntity entity = new DimensionConfigEntity();
		for (String name : all.stringPropertyNames()) {
			String value = all.getProperty(name);
			entity.globalConfig.setProperty(name, value);
			if (name.startsWith("dimension.")) {
				entity.dimensionConfig.setProperty(name, value);
			} else if (name.startsWith("hdfs.")) {
				entity.hdfsConfig.setProperty(name, value);
			} else if (name.startsWith("zookeeper.")) {
				entity.zookeeperConfig.setProperty(name, value);
			}
		}
		return entity;
	}

	/**
	 * The parsed dimension config, in four parts.
	 */
	public static class DimensionConfigEntity implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
		private final Properties dimensionConfig = new Properties();
		private final Properties hdfsConfig = new Properties();
		private final Properties zookeeperConfig = new Properties();
		private final Properties globalConfig = new Properties();

		public Properties getDimensionConfig() {
			return dimensionConfig;
		}

		public Properties getHdfsConfig() {
			return hdfsConfig;
		}

		public Properties getZookeeperConfig() {
			return zookeeperConfig;
		}

		public Properties getGlobalConfig() {
			return globalConfig;
		}
	}
}
