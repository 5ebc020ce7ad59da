/*
 * Base for aggregation services that fold counters into reduceMap. The map is a three-level store
 * keyed by counter class name, then by slice time, then by a cache from dimension key to counter.
 * It has the shape CollectServiceAdaptor.collect reads and clears.
 */
package com.nokia.sai.stream.exchange.service;

import com.nokia.sai.stream.core.entity.CounterEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.ICache;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.shuffle.entity.CacheKeyEntity;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.Collection;

public abstract class AbsAggrService {
	protected static final AppLogger logger = AppLoggerFactory.getLogger(AbsAggrService.class);
	
	/**
	 * getReduceMap returns this live instance, so anything the caller clears is cleared here too.
	 */
	protected Object2ObjectMap<String, Long2ObjectMap<ICache<CacheKeyEntity, CounterEntity>>> reduceMap = new Object2ObjectOpenHashMap<>();
	
	public Object2ObjectMap<String, Long2ObjectMap<ICache<CacheKeyEntity, CounterEntity>>> getReduceMap() {
		return reduceMap;
	}
	
	public abstract void reduceData(Collection<CounterEntity> counterEntityList) throws AppException;
	
}
