package com.nokia.sai.stream.core.interfaces;

/**
 * CacheSerializer interface for serialize/deserialize between value type and byte[]
 */
public interface ICacheSerializer<T> {

	/**
	 * serialize to byte[]
	 */
	byte[] serialize(T t);

	/**
	 * deserialize to T type
	 */
	<T> T deserialize(byte[] data);
}
