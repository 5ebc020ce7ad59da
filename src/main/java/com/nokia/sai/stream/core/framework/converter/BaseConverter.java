/*
 * Base for converters that maps each input item through convert, keeping input order and dropping
 * null results. setParams ignores its parameters unless a subclass overrides it.
 */
package com.nokia.sai.stream.core.framework.converter;

import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.framework.unit.IUnit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseConverter implements IUnit, IConverter{
	private static final long serialVersionUID = 5064272042937715201L;

	@Override
	public void setParams(List<ParamDefConfig> params) {
		
	}

	@Override
	public Collection<?> execute(Collection<?> datas) {
		// An empty input gives an empty new list, never the input itself.
		List<Object> retList = new ArrayList<Object>();
        for (Object data : datas) {
            Object ret = convert(data);
            if(ret != null){
            	retList.add(ret);
            }
        }
        
        return retList;
	}
}
