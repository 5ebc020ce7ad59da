package com.nokia.sai.stream.core.interfaces;

import java.util.Collection;
import java.util.Set;

/**
 * 缓存接口
 */
public interface ICache<K, V> {
	
	/**
	 * get cache by key
	 */
	<V> V get(K key); 
	
	/**
	 * put cache by key/value
	 */
	boolean put(K key, V value);

	/**
	 * remove cache by key
	 */
	boolean remove(K key);

	/**
	 * update cache by key/value
	 */
	boolean replace(K key, V value);

	/**
	 * get all keys
	 */
	Set<K> keySet();

	/**
	 * get all values
	 */
	Collection<V> values();
	
	/**
	 * clear all cache
	 */
	void clear();

	/**
	 * close cache client
	 */
	void close();
}
