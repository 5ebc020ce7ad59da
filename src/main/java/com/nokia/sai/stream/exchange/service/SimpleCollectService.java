/*
 * Emits due slices from per-slice counter caches for reduce entries whose collector type is 0, and
 * returns an empty result for any other type. A slice is due when its time is before the delayed
 * current slice or after the current one, as computed by createCurrentSliceTime from
 * BaseCollectService. Each due cache's counters are stamped with their slice time and with the
 * dimensions held in their cache key. The cache is then cleared, closed and dropped from
 * sliceTimeMap.
 */
package com.nokia.sai.stream.exchange.service;

import com.nokia.sai.stream.core.entity.CounterEntity;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.ICache;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.shuffle.entity.CacheKeyEntity;
import com.nokia.sai.stream.exchange.entity.ReduceInfoEntity;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class SimpleCollectService extends BaseCollectService {
    private static final AppLogger logger = AppLoggerFactory.getLogger(SimpleCollectService.class);

    public SimpleCollectService(Map<String, ReduceInfoEntity> reduceInfoMap) {
        super(reduceInfoMap);

    }

    @Override
    public Collection<CounterEntity> collect(ReduceInfoEntity reduceInfoEntity, Long2ObjectMap<ICache<CacheKeyEntity, CounterEntity>> sliceTimeMap) {
        Collection<CounterEntity> result = new ArrayList<CounterEntity>();

        if (reduceInfoEntity.getCollectorType() != 0) {
            return result;
        }

        long sysSliceTime = createCurrentSliceTime(reduceInfoEntity.getSliceType(), 0);
        long currentSliceTime = createCurrentSliceTime(reduceInfoEntity.getSliceType(), reduceInfoEntity.getDelayOutSeconds());
        for (Iterator<Map.Entry<Long, ICache<CacheKeyEntity, CounterEntity>>> iterator = sliceTimeMap.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<Long, ICache<CacheKeyEntity, CounterEntity>> entry = iterator.next();
            long sliceTime = entry.getKey();
            if (sliceTime < currentSliceTime || sliceTime > sysSliceTime) {
                ICache<CacheKeyEntity, CounterEntity> counterMap = entry.getValue();
                for (CacheKeyEntity key : counterMap.keySet()) {
                    CounterEntity counter = counterMap.get(key);
                    // Slice time and dims are taken from the map key and the cache key,
                    // overwriting whatever the counter held.
                    counter.setSliceTime(sliceTime);
                    counter.setDims(key.getDims());
                    result.add(counter);
                }
                // Logged before clear, so recordSize reports the number of counters just emitted.
                logger.info("[Simple collect]: threadName={}, destCode={}, sliceTime={}, recordSize={}", Thread.currentThread().getName(),
                        reduceInfoEntity.getDestCode(), sliceTime, counterMap.values().size());
                counterMap.clear();
                counterMap.close();
                // Removing through the iterator keeps the ongoing iteration valid; the caller's
                // map loses the slice for good.
                iterator.remove();
            }
        }
        return result;
    }

}
