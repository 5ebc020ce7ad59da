/*
 * Shows a dimension lookup: an Ecell query keyed by the record's "ecellEciCode" attribute is
 * passed to the model service. The incoming record is returned as it came in.
 */
package com.nokia.sai.stream.demo.terrace.dimension;

import com.nokia.sai.dimension.commons.exception.AppException;
import com.nokia.sai.dimension.commons.interfaces.service.DimensionModelService;
import com.nokia.sai.dimension.commons.interfaces.service.DimensionService;
import com.nokia.sai.dimension.model.Ecell;
import com.nokia.sai.stream.core.entity.XdrEntity;

/**
 * 维表操作，通过DimensionModelService 实体可以方便的操作 所有的维表
 *
 */
public class DimensionServiceDemo implements DimensionService {

	@Override
	public <T> T handleDimension(T t, DimensionModelService dimensionModelService) throws AppException {
		XdrEntity xdr = (XdrEntity) t;
		// 基站表示例
		Ecell ecell = (Ecell) Ecell.getInstance(Ecell.class);
		ecell.setWriteTable(false);
		try {
			// 以基站ECI编码作为查询键
			ecell.setEcellEciCode(xdr.getAttr2String("ecellEciCode"), true);
		} catch (Exception e) {
			// A failure while setting the key is only printed, and the query below still runs.
			e.printStackTrace();
		}
		ecell = (Ecell) dimensionModelService.handleDimension(ecell);
		return t;
	}
}
