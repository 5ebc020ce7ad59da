/*
 * Keeps counter entities whose class is one of the configured counter classes and whose
 * ATTACH_DETACH_001 count is above zero. setParams supplies those class names, so without it every
 * object is rejected.
 */
package com.nokia.sai.stream.demo.terrace.filter;

import com.nokia.sai.dimension.commons.interfaces.AppLogger;
import com.nokia.sai.dimension.commons.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.entity.CounterEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.framework.filter.BaseFilter;
import com.nokia.sai.stream.core.util.EntityNameCreater;

import java.util.ArrayList;
import java.util.List;

public class FilterImpl extends BaseFilter {
	private static final AppLogger logger = AppLoggerFactory.getLogger(FilterImpl.class);
	private static final long serialVersionUID = 2575234047481143153L;
	/**
	 * Holds counter class names built from parameter values; each setParams call appends, so
	 * repeated calls add duplicates.
	 */
	private List<String> counters = new ArrayList<String>();

	@Override
	public void init() throws AppException {

	}

	@Override
	public void prepare() throws AppException {
		
	}

	@Override
	public boolean filter(Object obj) {
		// The class check comes before the cast, so objects of other types are rejected without a
		// ClassCastException.
		if (counters.contains(obj.getClass().getName())) {
			CounterEntity data = (CounterEntity) obj;
			Long mmeCounter = (Long) data.getCount("ATTACH_DETACH_001");
			// A missing count comes back as null and is rejected, and so is a count of zero.
			if(mmeCounter != null && mmeCounter > 0){
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void setParams(List<ParamDefConfig> params) {
		if (params == null || params.size() == 0) {
			return;
		}
		for (ParamDefConfig paramDefConfig : params) {
			counters.add(EntityNameCreater.createrCounterName(paramDefConfig.getParamValue()));
		}
	}
}
