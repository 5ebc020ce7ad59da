/*
 * Aggregates counters in memory and hands them out once their time slice is due. reduceData groups
 * counters by class simple name, then by slice time, then by counter equality, merging each repeat
 * into the first counter kept. getReduceData removes and returns the groups that are ready, using
 * per-class settings from reduceInfoMap, a shared debug timer and the one-shot isOut flag set
 * through setOut. Slice boundaries come from sliceMap, which maps each slice type to a length in
 * seconds and to a date pattern that turns an instant into a numeric slice time.
 */
package com.nokia.sai.stream.exchange.service;

import com.nokia.sai.stream.core.constants.SliceEnum;
import com.nokia.sai.stream.core.entity.CounterEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.TimerUtil;
import com.nokia.sai.stream.exchange.entity.ReduceInfoEntity;
import com.nokia.sai.stream.exchange.entity.SliceEntity;

import it.unimi.dsi.fastutil.chars.Char2ObjectMap;
import it.unimi.dsi.fastutil.chars.Char2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * 处理合并及对合并数据的输出
 * 
 */
public class ReduceService {
    private static final AppLogger logger = AppLoggerFactory.getLogger(ReduceService.class);
    /**
     * Filled by createSliceMap from the constructor. The initializer must stay, because
     * createSliceMap writes into this same instance.
     */
    private Char2ObjectMap<SliceEntity> sliceMap = new Char2ObjectOpenHashMap<SliceEntity>();
    /**
     * Maps class simple name to slice time to counter map. A counter serves as both key and value,
     * so a lookup by an equal incoming counter returns the stored one to merge into.
     */
    private Object2ObjectMap<String, Long2ObjectMap<Object2ObjectMap<CounterEntity, CounterEntity>>> reduceMap = //
    new Object2ObjectOpenHashMap<String, Long2ObjectMap<Object2ObjectMap<CounterEntity, CounterEntity>>>();
    private Map<String, ReduceInfoEntity> reduceInfoMap;
    /**
     * One timer shared by all debug classes; 0 means that no debug output has started yet.
     */
    private long lastDebugOutTime = 0;
    private boolean isOut = false; // 是否输出数据
    /**
     * Lets getReduceData reset lastDebugOutTime only after the whole loop, so every debug class in
     * one call is measured against the same start time.
     */
    private boolean debugOutExecuted = false; // 是否刚刚执行完DEBUG输出

    /**
     * 构造函数
     * 
     * @param reduceInfoMap
     */
    public ReduceService(Map<String, ReduceInfoEntity> reduceInfoMap) {
        this.reduceInfoMap = reduceInfoMap;
        this.sliceMap = createSliceMap();
    }

    /**
     * 合并数据
     * 
     * @param counters
     *            待合并的counter
     * @throws AppException
     */
    public void reduceData(Collection<CounterEntity> counters) throws AppException {
        // The first counter of a group gets cardinalitySelf once before it is stored. Later equal
        // counters are folded into it with aggr and are not stored themselves.
        for (CounterEntity counter : counters) {
            // 得到className
            String className = counter.getClass().getSimpleName();
            // 取出时间列表
            Long2ObjectMap<Object2ObjectMap<CounterEntity, CounterEntity>> sliceTimeMap = reduceMap.get(className);
            if (sliceTimeMap == null) {
                sliceTimeMap = new Long2ObjectOpenHashMap<Object2ObjectMap<CounterEntity, CounterEntity>>();
                Object2ObjectMap<CounterEntity, CounterEntity> counterMap = new Object2ObjectOpenHashMap<CounterEntity, CounterEntity>();
                // 基数计算，纬度的基数
                counter.cardinalitySelf();
                counterMap.put(counter, counter);
                sliceTimeMap.put(counter.getSliceTime(), counterMap);
                reduceMap.put(className, sliceTimeMap);
            } else {
                long sliceTime = counter.getSliceTime();
                Object2ObjectMap<CounterEntity, CounterEntity> counterMap = sliceTimeMap.get(sliceTime);
                if (counterMap == null) {
                    counterMap = new Object2ObjectOpenHashMap<CounterEntity, CounterEntity>();
                    // 基数计算，纬度的基数
                    counter.cardinalitySelf();
                    counterMap.put(counter, counter);
                    sliceTimeMap.put(sliceTime, counterMap);
                } else {
                    CounterEntity oldCounter = counterMap.get(counter);
                    if (oldCounter == null) {
                        counter.cardinalitySelf();
                        counterMap.put(counter, counter);
                    } else {
                        oldCounter.aggr(counter);
                    }
                }
            }
        }
    }

    /**
     * 获取合并后的数据, 用于输出
     * 
     * @return 合并后的数据
     * @throws AppException
     */
    public Collection<CounterEntity> getReduceData() throws AppException {
        Collection<CounterEntity> result = new ArrayList<CounterEntity>();
        for (String className : this.reduceMap.keySet()) {
            // Every class name present must have an entry here, or the non-forced branches throw
            // NullPointerException.
            ReduceInfoEntity reduceInfoEntity = this.reduceInfoMap.get(className);

            // Forced output flushes every slice of every class. The flag is cleared after the loop.
            if(isOut) {
                Long2ObjectMap<Object2ObjectMap<CounterEntity, CounterEntity>> sliceTimeMap = reduceMap.get(className);
                for (Object2ObjectMap<CounterEntity, CounterEntity> counterMap : sliceTimeMap.values()) {
                    result.addAll(counterMap.values());
                }
                sliceTimeMap.clear();
                continue;
            }

            // Debug classes ignore slice boundaries. Everything accumulates until more than 60000
            // ms have passed since the timer started or was last reset, and then all slices are
            // emitted together.
            if (reduceInfoEntity.isDebugOut()) {
                if (this.lastDebugOutTime == 0) {
                    this.lastDebugOutTime = TimerUtil.currentTimeMillis;
                }
                if (TimerUtil.currentTimeMillis - this.lastDebugOutTime > 60000L) {
                    Long2ObjectMap<Object2ObjectMap<CounterEntity, CounterEntity>> sliceTimeMap = reduceMap.get(className);
                    for (Object2ObjectMap<CounterEntity, CounterEntity> counterMap : sliceTimeMap.values()) {
                        result.addAll(counterMap.values());
                    }
                    // The slice map is cleared rather than removed, so the class keeps its empty
                    // slice map and reduceData takes its existing-class path next time.
                    sliceTimeMap.clear();
                    this.debugOutExecuted = true;
                }
            } else {
                long sysSliceTime = createCurrentSliceTime(reduceInfoEntity.getSliceType(), 0);
                long currentSliceTime = createCurrentSliceTime(reduceInfoEntity.getSliceType(), reduceInfoEntity.getDelayOutSeconds());
                Long2ObjectMap<Object2ObjectMap<CounterEntity, CounterEntity>> sliceTimeMap = reduceMap.get(className);
                for (Iterator<Map.Entry<Long, Object2ObjectMap<CounterEntity, CounterEntity>>> iterator = sliceTimeMap.entrySet().iterator(); iterator
                        .hasNext();) {
                    Map.Entry<Long, Object2ObjectMap<CounterEntity, CounterEntity>> entry = iterator.next();
                    long sliceTime = entry.getKey();
                    // A slice is emitted when it is older than the delayed slice or newer than the
                    // current one. With 5-minute slices, a clock at 10:07:30 and a 120 s delay,
                    // both bounds are the 10:05 slice, so 10:00 is emitted and 10:05 stays. With a
                    // 600 s delay the lower bound is 9:55, so 9:55 through 10:05 are kept. Counter
                    // slice times must use the same numeric format for this comparison to hold.
                    if (sliceTime < currentSliceTime || sliceTime > sysSliceTime) {
                        result.addAll(entry.getValue().values());
                        iterator.remove();
                    }
                }
            }
        }
        if (this.debugOutExecuted) {
            this.debugOutExecuted = false;
            this.lastDebugOutTime = TimerUtil.currentTimeMillis;
        }
        // isOut forces only one full flush; it is cleared even when no class was present.
        this.isOut = false;
        return result;
    }

    /**
     * 根据时间片类型和延迟秒数得到时间片
     * 
     * @param sliceType
     * @param delayTimeSeconds
     * @return
     */
    private long createCurrentSliceTime(char sliceType, int delayTimeSeconds) {
        SliceEntity sliceEntity = sliceMap.get(sliceType);
        final int modSecond = sliceEntity.getModSecond();
        SimpleDateFormat sdf = sliceEntity.getSdf();

        // Floors the delayed clock to a multiple of the slice length, then formats that instant
        // with the slice's pattern and parses the digits as the slice time. For example, 607 s
        // with a 300 s slice gives 600 s.
        Long sliceTimeMillis = ((TimerUtil.currentTimeSeconds - delayTimeSeconds) / modSecond) * modSecond * 1000L;
        return Long.parseLong(sdf.format(new Date(sliceTimeMillis)));
    }

    private Char2ObjectMap<SliceEntity> createSliceMap() {
        sliceMap.put(SliceEnum.SLICE_1MIN.getShortName(), //
                new SliceEntity(SliceEnum.SLICE_1MIN.getValue(), new SimpleDateFormat("yyyyMMddHHmm")));
        sliceMap.put(SliceEnum.SLICE_5MIN.getShortName(), //
                new SliceEntity(SliceEnum.SLICE_5MIN.getValue(), new SimpleDateFormat("yyyyMMddHHmm")));
        sliceMap.put(SliceEnum.SLICE_10MIN.getShortName(), //
                new SliceEntity(SliceEnum.SLICE_10MIN.getValue(), new SimpleDateFormat("yyyyMMddHHmm")));
        sliceMap.put(SliceEnum.SLICE_15MIN.getShortName(), //
                new SliceEntity(SliceEnum.SLICE_15MIN.getValue(), new SimpleDateFormat("yyyyMMddHHmm")));
        sliceMap.put(SliceEnum.SLICE_30MIN.getShortName(), //
                new SliceEntity(SliceEnum.SLICE_30MIN.getValue(), new SimpleDateFormat("yyyyMMddHHmm")));
        sliceMap.put(SliceEnum.SLICE_60MIN.getShortName(), //
                new SliceEntity(SliceEnum.SLICE_60MIN.getValue(), new SimpleDateFormat("yyyyMMddHH")));
        sliceMap.put(SliceEnum.SLICE_DAY.getShortName(), //
                new SliceEntity(SliceEnum.SLICE_DAY.getValue(), new SimpleDateFormat("yyyyMMdd")));
        sliceMap.put(SliceEnum.SLICE_WEEK.getShortName(), //
                new SliceEntity(SliceEnum.SLICE_WEEK.getValue(), new SimpleDateFormat("yyyyMMdd")));
        sliceMap.put(SliceEnum.SLICE_MONTH.getShortName(), //
                new SliceEntity(SliceEnum.SLICE_MONTH.getValue(), new SimpleDateFormat("yyyyMM")));
        sliceMap.put(SliceEnum.SLICE_YEAR.getShortName(), //
                new SliceEntity(SliceEnum.SLICE_YEAR.getValue(), new SimpleDateFormat("yyyy")));

        return sliceMap;
    }

    /**
     * Setting this to true makes the next getReduceData emit every slice of every class regardless
     * of timing.
     */
    public void setOut(boolean isOut) throws AppException {
        this.isOut = isOut;
    }

    public boolean isOut() {
        return isOut;
    }
}
