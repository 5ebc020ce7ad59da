/*
 * Routes a counter to one target by its "id" dimension. "1" goes to 1, "2" goes to 2, and anything
 * else returns null, which selects no target.
 */
package com.nokia.sai.stream.demo.canal.selector;

import com.nokia.sai.stream.core.entity.CounterEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.grouping.entity.ISelectedEntity;
import com.nokia.sai.stream.core.framework.grouping.entity.SelectedEntity;
import com.nokia.sai.stream.core.framework.selector.BaseSelector;

public class SingleSelectorDemo extends BaseSelector {
	private static final long serialVersionUID = 1L;

	@Override
	public void init() throws AppException {

	}
	
	@Override
	public void prepare() throws AppException {

	}

	@Override
	public ISelectedEntity select(Object data) {
		CounterEntity counter = (CounterEntity)data;

		// A null dimension value throws NullPointerException here, since equals is called on it.
		if(counter.getDim("id").equals("1")){
			return new SelectedEntity(1,counter);
		}
		if(counter.getDim("id").equals("2")){

			return new SelectedEntity(2,counter);
		}
		return null;
	}
}
