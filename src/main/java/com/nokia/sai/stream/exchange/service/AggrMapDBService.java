/*
 * Folds incoming counters into the inherited reduceMap, merging each counter into an earlier one
 * that has the same class, slice time and dimensions.
 */
package com.nokia.sai.stream.exchange.service;

import com.nokia.sai.stream.core.entity.CounterEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.ICache;
import com.nokia.sai.stream.core.shuffle.entity.CacheKeyEntity;
import com.nokia.sai.stream.exchange.entity.ReduceInfoEntity;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Collection;
import java.util.Map;

public class AggrMapDBService extends AbsAggrService {
	
	private  Map<String, ReduceInfoEntity> reduceInfoMap; 
	
	public AggrMapDBService(Map<String, ReduceInfoEntity> reduceInfoMap){
		this.reduceInfoMap = reduceInfoMap;
	}
	
	/**
	 * When the class level or the slice level is missing, it is created with a new cache holding
	 * just this counter. Otherwise the counter is stored under its key if that key is new, or
	 * merged into the stored counter with aggr. cardinalitySelf runs only on a counter when it is
	 * first stored. Example: two counters of one class with slice 5 and equal dims leave one
	 * entry, the first counter with the second aggregated into it.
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
				counterMap = buildMap(counter);
				counter.cardinalitySelf();
				counterMap.put(key, counter);
				sliceTimeMap.put(sliceTime, counterMap);
				reduceMap.put(className, sliceTimeMap);
				continue;
			}

			counterMap = sliceTimeMap.get(sliceTime);
			if (counterMap == null) {
				counterMap = buildMap(counter);
				counter.cardinalitySelf();
				counterMap.put(key,  counter);
				sliceTimeMap.put(sliceTime, counterMap);
				continue;
			} 

			CounterEntity oldCounter = counterMap.get(key);
			if (oldCounter == null) {
				counter.cardinalitySelf();
				counterMap.put(key,  counter);
			} else {
				oldCounter.aggr(counter);
				// The merged counter is the same object already stored, written back under its
				// key.
				counterMap.put(key,  oldCounter);
			}
		}

		
	}

	private <K, V> ICache<K, V> buildMap(CounterEntity counter) {
		return null;
	}
	
}
