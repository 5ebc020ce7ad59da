/*
 * Passes a counter entity only when its "Count" value exceeds 100; for example, 101 passes and 100
 * does not.
 */
package com.nokia.sai.stream.demo.terrace.filter;

import com.nokia.sai.stream.core.entity.CounterEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.filter.BaseFilter;

public class FilterDemo extends BaseFilter {

	private static final long serialVersionUID = 1L;


	@Override
	public void init() throws AppException {

	}

	@Override
	public void prepare() throws AppException {
	}

	@Override
	public boolean filter(Object obj) {
		CounterEntity data = (CounterEntity) obj;
		// The value is cast to Long and unboxed, so it must be present and stored as a Long.
		if ((Long) data.getCount("Count") > 100L) {
			return true;
		} else {
			return false;
		}
	}

}
