package com.nokia.sai.stream.core.util;

import com.alibaba.fastjson.JSON;

/**
 * Turns objects of one class into JSON text and back, with fastjson.
 */
public class FastJsonSerializer<T> {

	private final Class<T> clazz;

	public FastJsonSerializer(Class<T> clazz) {
		this.clazz = clazz;
	}

	public String serialize2Str(T t) {
		return JSON.toJSONString(t);
	}

	/**
	 * Parses text written by serialize2Str back into the class given to the constructor.
	 */
	public T deserialize4Str(String str) {
		return JSON.parseObject(str, clazz);
	}
}
