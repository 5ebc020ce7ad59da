/*
 * Routes a counter by its "id" dimension. "1" selects targets 1 and 2, "2" selects 2 and 3, and
 * any other id returns null.
 */
package com.nokia.sai.stream.demo.canal.selector;

import com.nokia.sai.stream.core.entity.CounterEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.grouping.entity.ISelectedEntity;
import com.nokia.sai.stream.core.framework.grouping.entity.MultiSelectedEntity;
import com.nokia.sai.stream.core.framework.selector.BaseSelector;

public class MultiSelectorDemo extends BaseSelector {
	private static final long serialVersionUID = 1L;

	@Override
	public void init() throws AppException  {
		
	}

	@Override
	public void prepare() throws AppException  {
		
	}

	@Override
	public ISelectedEntity select(Object data) {
		CounterEntity counter = (CounterEntity)data;
		
		// Because equals is called on the dimension value, a counter whose getDim returns null
		// throws NullPointerException instead of reaching the null return.
		if(counter.getDim("id").equals("1")){
			return new MultiSelectedEntity(new int[]{1,2},counter);
		}
		if(counter.getDim("id").equals("2")){
			return new MultiSelectedEntity(new int[]{2,3},counter);
		}
		return null;
	}
}
