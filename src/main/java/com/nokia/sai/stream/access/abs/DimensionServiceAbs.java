package com.nokia.sai.stream.access.abs;

import com.nokia.sai.dimension.commons.exception.AppException;
import com.nokia.sai.dimension.commons.interfaces.service.DimensionModelService;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Base of the dimension plugins named in the handle config. The map gives each attribute name its
 * column index in the split record.
 */
public abstract class DimensionServiceAbs implements Serializable {

	private static final long serialVersionUID = 6043925137384190251L;

	private HashMap<String, Integer> map;

	/**
	 * Looks up dimension values for the record through the model service and writes them into it.
	 */
	public abstract <T> T handleDimension(T t, DimensionModelService dimensionModelService) throws AppException;

	public HashMap<String, Integer> getMap() {
		return map;
	}

	public void setMap(HashMap<String, Integer> map) {
		this.map = map;
	}
}
