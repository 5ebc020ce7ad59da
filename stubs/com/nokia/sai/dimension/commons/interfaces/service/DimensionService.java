/*
 * Stand-in for the dimension client library's DimensionService, written from its callers in this
 * project.
 */
package com.nokia.sai.dimension.commons.interfaces.service;

import com.nokia.sai.dimension.commons.exception.AppException;

/**
 * A dimension handler: fills dimension values into one record with the model service.
 */
public interface DimensionService {

	<T> Object handleDimension(T t, DimensionModelService dimensionModelService) throws AppException;
}
