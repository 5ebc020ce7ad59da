package com.nokia.sai.stream.demo.terrace.converter;

import com.nokia.sai.stream.core.entity.CounterEntity;
import com.nokia.sai.stream.core.entity.XdrEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.converter.BaseConverter;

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
		// Builds a new counter from the id and count attributes only. Nothing else from the record
		// is carried over.
		CounterEntity counter = new CounterEntity();
		counter.addCount("id", xdr.getAttr("id"));
		counter.addCount("count", xdr.getAttr("count"));
		return counter;
	}
}
