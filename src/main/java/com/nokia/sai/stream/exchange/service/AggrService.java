/*
 * Aggregates counters into the inherited reduceMap by class name, slice time and dimensions.
 * Per-class and per-slice caches are created on demand, and their heap or off-heap storage is
 * chosen from the output settings in reduceInfoMap.
 */
package com.nokia.sai.stream.exchange.service;

import com.nokia.sai.stream.core.entity.CounterEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.ICache;
import com.nokia.sai.stream.core.shuffle.entity.CacheKeyEntity;
import com.nokia.sai.stream.core.support.cache.HeapCache;
import com.nokia.sai.stream.core.support.cache.OffHeapCache;
import com.nokia.sai.stream.exchange.entity.ReduceInfoEntity;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Collection;
import java.util.Map;

public class AggrService extends AbsAggrService {
	
	private  Map<String, ReduceInfoEntity> reduceInfoMap; 
	
	public AggrService(Map<String, ReduceInfoEntity> reduceInfoMap){
		this.reduceInfoMap = reduceInfoMap;
	}
	
	/**
	 * A new class or a new slice gets a fresh cache holding only this counter. A new key in an
	 * existing cache stores the counter as is, and an existing key merges the counter into the
	 * stored one with aggr. cardinalitySelf runs only on counters stored for the first time, never
	 * on ones merged away.
	 */
	@Override
	public void reduceData(Collection<CounterEntity> collection) throws AppException {
		for (CounterEntity counter : collection) {
			String className = counter.getClass().getName();
			long sliceTime = counter.getSliceTime();
			
			CacheKeyEntity key = new CacheKeyEntity(sliceTime, counter.getDims());
			
			
			Long2ObjectMap<ICache<CacheKeyEntity, CounterEntity>> sliceTimeMap = reduceMap.get(className);
			ICache<CacheKeyEntity, CounterEntity> counterMap = null;
			
			if(sliceTimeMap == null ){
				sliceTimeMap = new Long2ObjectOpenHashMap<>();
				counterMap = buildCache(counter);
				counter.cardinalitySelf();
				counterMap.put(key, counter);
				sliceTimeMap.put(sliceTime, counterMap);
				reduceMap.put(className, sliceTimeMap);
				continue;
			}

			counterMap = sliceTimeMap.get(sliceTime);
			if (counterMap == null) {
				counterMap = buildCache(counter);
				counter.cardinalitySelf();
				counterMap.put(key, counter);
				sliceTimeMap.put(sliceTime, counterMap);
				continue;
			}

			CounterEntity oldCounter = counterMap.get(key);
			if (oldCounter == null) {
				counter.cardinalitySelf();
				counterMap.put(key,  counter);
			} else {
				oldCounter.aggr(counter);
				// The key is known to be present because get just returned its counter, so replace
				// writes the merged counter back into the cache.
				counterMap.replace(key, oldCounter);
			}
		}

		
	}

	/**
	 * Looks up the settings by the counter's class name, so reduceInfoMap must hold an entry for
	 * every counter class or this throws NullPointerException. cacheType 0 gives a HeapCache and
	 * any other value an OffHeapCache. The unchecked generic return lets the caller bind K and V
	 * to CacheKeyEntity and CounterEntity.
	 */
	@SuppressWarnings("unchecked")
	private <K, V> ICache<K, V> buildCache(CounterEntity counter) {
		ICache<K, V> cache = null;
		String className = counter.getClass().getName();
		int cacheType = reduceInfoMap.get(className).getCacheType();
		if (cacheType == 0) {
			cache = new HeapCache<>();
		} else {
			cache = new OffHeapCache<>();
		}
		return cache;
	}
	
}
