/*
 * Stand-in for the dimension client library's DimensionModelServiceBuilder, written from its
 * callers in this project.
 */
package com.nokia.sai.dimension.client;

import com.nokia.sai.dimension.commons.exception.AppException;
import com.nokia.sai.dimension.commons.interfaces.service.DimensionModelService;

import java.util.Properties;

/**
 * Builds a model service from the parts of the parsed dimension config.
 */
public class DimensionModelServiceBuilder {

	/**
	 * Only the dimension part is read by this model service (data directory and JDBC settings).
	 */
	public static DimensionModelService build(Properties dimensionConfig, Properties hdfsConfig,
			Properties zookeeperConfig, Properties globalConfig) throws AppException {
		return new DimensionModelServiceImpl(dimensionConfig);
	}
}
