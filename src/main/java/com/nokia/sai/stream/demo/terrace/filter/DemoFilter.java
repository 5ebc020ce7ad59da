/*
 * Accepts counter entities of one configured class when they carry a dimension "xxx". prepare
 * fills the class-name map that filter reads, so it must run first or every entity is rejected.
 */
package com.nokia.sai.stream.demo.terrace.filter;

import com.nokia.sai.stream.core.entity.CounterEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.filter.BaseFilter;
import com.nokia.sai.stream.core.util.EntityNameCreater;

import java.util.HashMap;
import java.util.Map;

public class DemoFilter extends BaseFilter {

	private static final long serialVersionUID = 1L;


	@Override
	public void init() throws AppException {

	}

	@Override
	public void prepare() throws AppException {

		// The two names are mapped to business types 1 and 2, and each type selects a branch in
		// filter.
		String cname_1 = EntityNameCreater.createrCounterName("F_1");
		String cname_2 = EntityNameCreater.createrCounterName("F_2");
		classNameMap.put(cname_1, 1);
		classNameMap.put(cname_2, 2);
	}

	private Map<String, Integer> classNameMap = new HashMap<String, Integer>();

	@Override
	public boolean filter(Object obj) {
		CounterEntity data = (CounterEntity) obj;
		// Entities of any class other than the two mapped classes are rejected.
		Integer bizType = classNameMap.get(data.getClass().getName());
		if (bizType == null) {
			return false;
		}
		if (bizType == 1) {
			Object var =  data.getDim("xxx");
			if(var != null)
			{
				return true;
			}
		}
		// Type 2 has no accepting condition, so such entities fall through to false.
		if (bizType == 2) {

		}
		return false;
	}

}
