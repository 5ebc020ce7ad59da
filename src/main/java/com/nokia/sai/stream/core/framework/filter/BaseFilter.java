/*
 * Base for filters that keeps, in input order, the items for which filter returns true. setParams
 * ignores its parameters by default.
 */
package com.nokia.sai.stream.core.framework.filter;

import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.framework.unit.IUnit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseFilter implements IUnit, IFilter{
	private static final long serialVersionUID = 1L;

	@Override
	public void setParams(List<ParamDefConfig> params) {
		
	}
	
	@Override
	public Collection<?> execute(Collection<?> datas) {
		List<Object> retList = new ArrayList<Object>();
		for (Object data : datas) {
            if(filter(data)){
            	retList.add(data);
            }
        }
        
        return retList;
	}
}
