/*
 * A converter with empty init and prepare whose convert returns null for every input.
 */
package com.nokia.sai.stream.inout.converter;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.converter.BaseConverter;

public class DemoConverter extends BaseConverter{

	private static final long serialVersionUID = 1L;

	@Override
	public void init() throws AppException {
	}

	@Override
	public void prepare() throws AppException {
	}

	@Override
	public Object convert(Object data) {
		return null;
	}
}
