/*
 * Looks up the position of the "attrName" column for the entity's service and overwrites that
 * field of the split data with "x", returning the same entity object. The input must be a
 * QueueEntity, or the cast throws.
 */
package com.nokia.sai.stream.demo.canal.converter;

import com.nokia.sai.stream.access.common.StaticGlobalControl;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.converter.BaseConverter;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

public class ConverterDemo extends BaseConverter {
	private static final long serialVersionUID = 1L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(ConverterDemo.class);  

	@Override
	public void init() throws AppException  {
		
	}

	@Override
	public void prepare() throws AppException  {
		
	}

	@Override
	public Object convert(Object data) {
		QueueEntity entity = (QueueEntity)data;
		int index = 0;
		// If the name lookup throws, the entity goes on unchanged.
		try {
			index = StaticGlobalControl.getName2Index(entity.getServiceName(), "attrName");
		} catch (Exception e) {
			e.printStackTrace();
			return entity;
		}
		String arr[] = entity.getDataSplit();
		// An index outside the array throws ArrayIndexOutOfBoundsException here, because only the
		// lookup sits inside the try.
		arr[index] = "x";
		return entity;
	}
}
