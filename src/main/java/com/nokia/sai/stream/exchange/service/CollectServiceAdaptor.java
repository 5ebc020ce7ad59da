/*
 * Drains aggregated counters from a reduce map into one output list. Normally each class's slice
 * map goes through both BaseCollectService instances, which decide what to emit. When
 * setCollect(true) has been called, or the class's output has isDebugOut set, every counter is
 * emitted and the maps are emptied. isCollect is reset at the end of each call, so a forced
 * collect covers a single pass.
 */
package com.nokia.sai.stream.exchange.service;

import com.nokia.sai.stream.core.entity.CounterEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.ICache;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.shuffle.entity.CacheKeyEntity;
import com.nokia.sai.stream.exchange.entity.ReduceInfoEntity;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class CollectServiceAdaptor {

	/**
	 * Allowed collectorType values; the constructor rejects any output whose value is not listed.
	 */
	private static final int[] COLLECTOR_TYPES = new int[] { 0, 1 };
	private static final AppLogger logger = AppLoggerFactory.getLogger(CollectServiceAdaptor.class);
	
	protected Map<String, ReduceInfoEntity> reduceInfoMap;
	
	protected boolean isCollect = false;
	
	private List<BaseCollectService> collectServices = new ArrayList<>();

	/**
	 * Every output is validated before any collector is built, so a bad setting fails construction
	 * with an AppException naming its destCode. Both collectors get the same reduceInfoMap
	 * instance.
	 */
	public CollectServiceAdaptor(Map<String, ReduceInfoEntity> reduceInfoMap) throws AppException {
		this.reduceInfoMap = reduceInfoMap;
		for (ReduceInfoEntity reduceInfoEntity : this.reduceInfoMap.values()) {
			if (!checkCollectorType(reduceInfoEntity)) {
				throw new AppException(reduceInfoEntity.getDestCode()
						+ " Output config collectorType not in {0,1}. collectorType="
						+ reduceInfoEntity.getCollectorType());
			}
		}
		collectServices.add(new SimpleCollectService(this.reduceInfoMap));
		collectServices.add(new WindowCollectService(this.reduceInfoMap));
	}
	
	private boolean checkCollectorType(ReduceInfoEntity reduceInfoEntity) {
		for(int collectorType: COLLECTOR_TYPES) {
			if (reduceInfoEntity.getCollectorType() == collectorType) {
				return true;
			}
		}
		return false;
	}

	public Collection<CounterEntity> collect(
			Object2ObjectMap<String, Long2ObjectMap<ICache<CacheKeyEntity, CounterEntity>>> reduceMap)
			throws AppException {

		Collection<CounterEntity> result = new ArrayList<>();
		
		if (isCollect) {
			logger.info("[msg collect]:thread=" + Thread.currentThread().getName());
		}

		for (String className : reduceMap.keySet()) {
			ReduceInfoEntity reduceInfoEntity = reduceInfoMap.get(className);
			Long2ObjectMap<ICache<CacheKeyEntity, CounterEntity>> sliceTimeMap = reduceMap.get(className);
			
			// reduceInfoMap must hold an entry for each class in reduceMap. Results from the two
			// collectors are appended in list order.
			if (!isCollect && !reduceInfoEntity.isDebugOut()) {
				for (BaseCollectService collectService : collectServices) {
					result.addAll(collectService.collect(reduceInfoEntity, sliceTimeMap));
				}
				continue;
			}

			for (Long sliceTime : sliceTimeMap.keySet()) {
				ICache<CacheKeyEntity, CounterEntity> counterMap = sliceTimeMap.get(sliceTime);
				
				for (CacheKeyEntity key : counterMap.keySet()) {
					CounterEntity counter = counterMap.get(key);
					// Slice time and dims are copied from the map keys back onto each counter
					// before it is emitted.
					counter.setSliceTime(sliceTime);
					counter.setDims(key.getDims());
					result.add(counter);
				}
				
				logger.info("[Adaptor collect]: threadName={}, destCode={}, sliceTime={}, recordSize={}",
						Thread.currentThread().getName(), reduceInfoEntity.getDestCode(),
						sliceTime, counterMap.values().size());
				// Each cache is cleared after draining, then the class's slice map itself, so that
				// class starts empty for the next aggregation.
				counterMap.clear();
			}
			sliceTimeMap.clear();
		}

		// The flag is reset even when reduceMap is empty, so setCollect(true) affects only the
		// next call.
		isCollect = false;
		
		return result;
	}

	public boolean isCollect() {
		return isCollect;
	}

	public void setCollect(boolean isCollect) {
		this.isCollect = isCollect;
	}

}
