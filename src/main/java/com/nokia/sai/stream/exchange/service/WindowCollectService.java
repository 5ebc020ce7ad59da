/*
 * Emits aggregated counters for a sliding window of time slices. The constructor reads each
 * destination's window length in slices, and collect is then called repeatedly with a map from
 * slice time to counter cache. When the window start has moved, collect merges the caches of the
 * window's slices into one counter per key and drops only the oldest slice, so the newer slices
 * are merged again later. Slices outside the window are flushed unmerged. stepMap and
 * lastWindowOutMap carry per-destination state between calls.
 */
package com.nokia.sai.stream.exchange.service;

import com.nokia.sai.stream.core.constants.SliceEnum;
import com.nokia.sai.stream.core.entity.CounterEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.ICache;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.shuffle.entity.CacheKeyEntity;
import com.nokia.sai.stream.exchange.entity.ReduceInfoEntity;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WindowCollectService extends BaseCollectService {
    private static final AppLogger logger = AppLoggerFactory.getLogger(WindowCollectService.class);

    /**
     * Window length in slices per destination code; it is 1 when no "step" param is given.
     */
    private Map<String, Integer> stepMap = new HashMap<String, Integer>();

    /**
     * Start slice of the last window emitted per destination. Starting at 0 lets the first collect
     * emit, and after that it keeps a window from being emitted twice.
     */
    private Map<String, Long> lastWindowOutMap = new HashMap<String, Long>();

    public WindowCollectService(Map<String, ReduceInfoEntity> reduceInfoMap) {
        super(reduceInfoMap);
        for (String destCode : reduceInfoMap.keySet()) {
            ReduceInfoEntity reduceInfoEntity = reduceInfoMap.get(destCode);
            if (reduceInfoEntity.getParams() == null) {continue;}
            int step  = 1;
            for (ParamDefConfig paramDefConfig : reduceInfoEntity.getParams()) {
                if ("step".equalsIgnoreCase(paramDefConfig.getParamName())) {
                    // The name is matched ignoring case, and the first match wins.
                    step = Integer.parseInt(paramDefConfig.getParamValue());
                    break;
                }

            }
            this.stepMap.put(reduceInfoEntity.getDestCode(), step);
            this.lastWindowOutMap.put(reduceInfoEntity.getDestCode(), 0L);
        }
    }

    @Override
    public Collection<CounterEntity> collect(ReduceInfoEntity reduceInfoEntity, Long2ObjectMap<ICache<CacheKeyEntity, CounterEntity>> sliceTimeMap) throws AppException {
        Collection<CounterEntity> result = new ArrayList<CounterEntity>();
        // only the window collector type is handled here
        if (reduceInfoEntity.getCollectorType() != 1) {return result;}
        String destCode = reduceInfoEntity.getDestCode();
        char sliceType = reduceInfoEntity.getSliceType();
        int step = this.stepMap.get(destCode);
        long currentSliceTime = this.createCurrentSliceTime(sliceType, reduceInfoEntity.getDelayOutSeconds());
        // With step 3 and current slice T, the window starts at T-3 and covers T-3, T-2 and T-1.
        long targetSliceTime = this.slidingSliceTime(currentSliceTime, sliceType, -step);

        if (targetSliceTime != this.lastWindowOutMap.get(destCode)) {
            // Counters are used as their own keys, so CounterEntity's equals and hashCode decide
            // which ones are merged.
            Object2ObjectMap<CounterEntity, CounterEntity> target = new Object2ObjectOpenHashMap<CounterEntity, CounterEntity>();
            for (int i = 0; i < step; i++) {
                ICache<CacheKeyEntity, CounterEntity> other = sliceTimeMap.get(this.slidingSliceTime(targetSliceTime, sliceType, i));
                if (other != null) {
                    // Merged counters are stamped with currentSliceTime rather than with their
                    // source slice.
                    this.merge(target, other, currentSliceTime);
                }
            }
            result.addAll(target.values());
            // Clear counterCache
            ICache<CacheKeyEntity, CounterEntity> targetCache = sliceTimeMap.get(targetSliceTime);
            if (targetCache != null) {
                targetCache.clear();
                targetCache.close();
            }
            sliceTimeMap.remove(targetSliceTime);
            this.lastWindowOutMap.put(destCode, targetSliceTime);
            logger.info("[Window collect]: threadName={}, destCode={}, sliceTime={}  ~ {}, recordSize={}", Thread.currentThread().getName(), destCode, targetSliceTime, this.slidingSliceTime(targetSliceTime, sliceType, step - 1), target.values().size());
        }

        long sysSliceTime = this.createCurrentSliceTime(sliceType, 0);
        for (Iterator<Map.Entry<Long, ICache<CacheKeyEntity, CounterEntity>>> iterator = sliceTimeMap.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<Long, ICache<CacheKeyEntity, CounterEntity>> entry = iterator.next();
            long sliceTime = entry.getKey();
            // Keeps slices after the window start up to the current system slice. Other slices,
            // such as late data for an already emitted slice or slices ahead of the system slice,
            // are emitted as they are and removed.
            if (sliceTime > targetSliceTime && sliceTime <= sysSliceTime) { continue;}

            ICache<CacheKeyEntity, CounterEntity> counterMap = entry.getValue();
            for (CacheKeyEntity key : counterMap.keySet()) {
                CounterEntity counter = counterMap.get(key);
                // These counters keep their own slice time.
                counter.setSliceTime(sliceTime);
                counter.setDims(key.getDims());
                result.add(counter);
            }
            logger.info("[Window collect(out of window)]: thread={}, destCode={}, sliceTime={}, recordSize={}",
                Thread.currentThread().getName(), destCode, sliceTime, entry.getValue().values().size());
            counterMap.clear();
            counterMap.close();
            iterator.remove();
        }

        return result;
    }

    /**
     * Folds one slice cache into target. The first counter for a key is cloned and restamped, so
     * later aggr calls change the clone rather than the cached object, and further counters for
     * that key are added into it.
     */
    private void merge(Map<CounterEntity, CounterEntity> target, ICache<CacheKeyEntity, CounterEntity> other, long targetSliceTime) throws AppException {
        for (CacheKeyEntity key : other.keySet()) {
            CounterEntity counter = other.get(key);
            // A counter read back from the off-heap cache lacks its transient dims.
            counter.setDims(key.getDims());
            CounterEntity oldCounter = target.get(counter);
            if (oldCounter == null) {
                oldCounter = counter.cloneCounter();
                oldCounter.setSliceTime(targetSliceTime);
                oldCounter.setDims(key.getDims());
                target.put(oldCounter, oldCounter);
            } else {
                oldCounter.aggr(counter);
            }
        }
    }

    /**
     * Parses the formatted slice time with the slice type's date format, adds getModSecond() times
     * step seconds and formats the result back. If getModSecond() is 900, step -2 moves 1,800,000
     * ms, which is two slices back.
     */
    private long slidingSliceTime(long sliceTime, char sliceType, int step) throws AppException {
        long slidingTimeMS = sliceMap.get(sliceType).getModSecond() * step * 1000;
        long sliceTimeMS = 0;
        try {
            sliceTimeMS = sliceMap.get(sliceType).getSdf().parse(String.valueOf(sliceTime)).getTime();
        } catch (ParseException e) {
            throw new AppException("", e);
        }
        return Long.parseLong(sliceMap.get(sliceType).getSdf().format(new Date(sliceTimeMS + slidingTimeMS)));
    }

    /**
     * Prints the 60-minute slice value and the hourly slice one step before the current one.
     */
    public static void main(String[] args) throws AppException {
        System.out.println(SliceEnum.SLICE_60MIN.getValue());

        WindowCollectService windowCollectService = new WindowCollectService(new HashMap<String, ReduceInfoEntity>());
        System.out.println(windowCollectService.slidingSliceTime(windowCollectService.createCurrentSliceTime('H', 60), 'H', -1));
    }

}
