package com.nokia.sai.stream.core.support.cache;

import com.nokia.sai.stream.core.interfaces.ICache;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Cache kept on the Java heap in a plain HashMap; keys and values are stored as they are.
 */
public class HeapCache<K, V> implements ICache<K, V> {

	private Map<K, V> cache = new HashMap<K, V>();

	@SuppressWarnings("unchecked")
	@Override
	public <V> V get(K key) {
		return (V) cache.get(key);
	}

	@Override
	public boolean put(K key, V value) {
		cache.put(key, value);
		return true;
	}

	@Override
	public boolean remove(K key) {
		return cache.remove(key) != null;
	}

	@Override
	public boolean replace(K key, V value) {
		// Same as put, so an absent key is inserted.
		return put(key, value);
	}

	@Override
	public Set<K> keySet() {
		return cache.keySet();
	}

	@Override
	public Collection<V> values() {
		return cache.values();
	}

	@Override
	public void clear() {
		cache.clear();
	}

	@Override
	public void close() {
		cache.clear();
	}
}
