/*
 * Stand-in for the dimension client library's DimensionClientBuilder, written from its callers in
 * this project.
 */
package com.nokia.sai.dimension.client;

import com.nokia.sai.dimension.commons.entity.DimensionHandlerEntity;
import com.nokia.sai.dimension.commons.exception.AppException;
import com.nokia.sai.dimension.commons.interfaces.service.DimensionService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a dimension client: one model service, and one handler instance per data class.
 */
public class DimensionClientBuilder {

	public static DimensionClientAPI getInstance(DimensionClientAPI.DimensionConfigEntity config,
			List<DimensionHandlerEntity> handlerList) throws AppException {
		Map<String, DimensionService> handlers = new HashMap<String, DimensionService>();
		for (DimensionHandlerEntity h : handlerList) {
			try {
				handlers.put(h.getDataClassName(), (DimensionService) Class.forName(h.getDimensionClassName()).newInstance());
			} catch (Exception e) {
				throw new AppException("create dimension handler " + h.getDimensionClassName() + " error", e);
			}
		}
		return new DimensionClientAPI(DimensionModelServiceBuilder.build(config.getDimensionConfig(), config.getHdfsConfig(),
				config.getZookeeperConfig(), config.getGlobalConfig()), handlers);
	}
}
