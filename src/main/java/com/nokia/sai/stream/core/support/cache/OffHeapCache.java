/*
 * Stores keys and values of any type off the Java heap by turning each into a byte array with Kryo
 * and keeping the byte pairs in an OHC cache. Lookups go through the serialized form of the key,
 * so two keys match only when they serialize to the same bytes. Each instance owns its two
 * serializers and its cache, and close releases all three.
 */
package com.nokia.sai.stream.core.support.cache;

import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.ICache;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.support.kryo.KryoSerializer;
import com.nokia.sai.stream.core.support.ohc.OhcSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.caffinitas.ohc.CloseableIterator;
import org.caffinitas.ohc.OHCache;
import org.caffinitas.ohc.OHCacheBuilder;

public class OffHeapCache<K, V> implements ICache<K, V> {
	private static final AppLogger logger = AppLoggerFactory.getLogger(OffHeapCache.class);
	/**
	 * Serves as both the low-free-space threshold and the growth step: 10 * 1024 * 1024 =
	 * 10,485,760 bytes (10 MiB).
	 */
	private static final int freeCapacity = 10 * 1024 * 1024;
	private KryoSerializer<K> keySerializer = new KryoSerializer<K>();
	private KryoSerializer<V> valueSerializer = new KryoSerializer<V>();
	private OHCache<byte[], byte[]> cache = OHCacheBuilder.<byte[], byte[]> newBuilder()
			.keySerializer(new OhcSerializer()).valueSerializer(new OhcSerializer()).build();

	@SuppressWarnings("unchecked")
	@Override
	public <V> V get(K key) {
		// The method declares its own type parameter V, so the deserialized object is cast
		// unchecked to whatever type the caller expects; a missing key yields null.
		byte[] value = cache.get(keySerializer.serialize(key));
		return value == null ? null : (V) (valueSerializer.deserialize(value));
	}

	@Override
	public boolean put(K key, V value) {
		// When less than 10 MiB is free, capacity grows by 10 MiB before inserting, e.g. a 64 MiB
		// cache with 8 MiB free becomes 74 MiB.
		if (cache.freeCapacity() < freeCapacity) {
			cache.setCapacity(cache.capacity() + freeCapacity);// 增加扩容内存大小
		}
		return cache.put(keySerializer.serialize(key), valueSerializer.serialize(value));
	}

	@Override
	public boolean remove(K key) {
		return cache.remove(keySerializer.serialize(key));
	}

	@Override
	public boolean replace(K key, V value) {
		// Behaves the same as put, storing the value whether or not the key was already present.
		return put(key, value);
	}

	@Override
	public Set<K> keySet() {
		Set<K> result = new HashSet<K>();
		// Closing the iterator may throw IOException; it is only logged, and the keys collected so
		// far are returned.
		try (CloseableIterator<byte[]> iterator = cache.keyIterator()) {
			while (iterator.hasNext()) {
				result.add(keySerializer.deserialize(iterator.next()));
			}
		} catch (IOException e) {
			logger.error("OffHeapCache keySet error, ", e);
		}
		return result;
	}

	@Override
	public Collection<V> values() {
		List<V> result = new ArrayList<V>();
		try (CloseableIterator<byte[]> iterator = cache.keyIterator()) {
			while (iterator.hasNext()) {
				// Each value is read by looking up the key's bytes again, so the list order
				// follows the key iteration order.
				result.add(valueSerializer.deserialize(cache.get(iterator.next())));
			}
		} catch (IOException e) {
			logger.error("OffHeapCache values error, ", e);
		}
		return result;
	}

	@Override
	public void clear() {
		cache.clear();
	}

	@Override
	public void close() {
		try {
			// Serializers close before the cache; an IOException from any of these closes is only
			// logged.
			keySerializer.close();
			valueSerializer.close();
			cache.close();
		} catch (IOException e) {
			logger.error("OffHeapCache close error, ", e);
		}
	}
}
