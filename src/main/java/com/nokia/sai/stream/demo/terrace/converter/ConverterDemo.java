/*
 * Converts an XDR record into a counter. The XDR class name selects its mapping list in the
 * metadata, and the first mapping's destination code names the counter type that JavassistUtil
 * instantiates. The "id" and "count" attributes are then added as its counts.
 */
package com.nokia.sai.stream.demo.terrace.converter;

import com.nokia.sai.stream.core.entity.CounterEntity;
import com.nokia.sai.stream.core.entity.XdrEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.converter.BaseConverter;
import com.nokia.sai.stream.core.metadata.MetaDataResource;
import com.nokia.sai.stream.core.util.JavassistUtil;

public class ConverterDemo extends BaseConverter {
	private static final long serialVersionUID = 1L;

	@Override
	public void init() throws AppException {

	}

	@Override
	public void prepare() throws AppException {

	}

	@Override
	public Object convert(Object data) {
		XdrEntity xdr = (XdrEntity) data;
		// Only the first mapping in the list is used, even when several exist.
		CounterEntity counter = JavassistUtil.getCounterInstance(MetaDataResource.getXdr2CounterListMap().get(xdr.getClass().getName()).get(0).getDestCode());
		counter.addCount("id", xdr.getAttr("id"));
		counter.addCount("count", xdr.getAttr("count"));
		return counter;
	}
}
