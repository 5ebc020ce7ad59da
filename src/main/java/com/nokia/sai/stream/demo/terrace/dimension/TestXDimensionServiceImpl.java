/*
 * Accepts an XDR record and keeps it in the xdr field, then returns a new empty ArrayList without
 * calling the handler, so no dimension attributes are added.
 */
package com.nokia.sai.stream.demo.terrace.dimension;

import com.nokia.sai.dimension.commons.exception.AppException;
import com.nokia.sai.dimension.commons.interfaces.AppLogger;
import com.nokia.sai.dimension.commons.interfaces.service.DimensionModelService;
import com.nokia.sai.dimension.commons.interfaces.service.DimensionService;
import com.nokia.sai.dimension.commons.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.entity.XdrEntity;

import java.util.ArrayList;

public class TestXDimensionServiceImpl implements DimensionService {
	private static final AppLogger logger = AppLoggerFactory.getLogger(TestXDimensionServiceImpl.class);
	private XdrEntity xdr;

	@Override
	public <T> Object handleDimension(T data, DimensionModelService handler) throws AppException

	{
		// Input that is not an XdrEntity throws ClassCastException here.
		this.xdr = (XdrEntity) data;
		return new ArrayList<>();
	}
}
