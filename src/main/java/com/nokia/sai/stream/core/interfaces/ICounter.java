/*
 * Declares the aggregation contract: dimensions and counts are placed by int index, then
 * aggregated into a CounterEntity.
 */
package com.nokia.sai.stream.core.interfaces;

import com.nokia.sai.stream.core.entity.CounterEntity;

/**
 * 指标聚合计算接口
 */
public interface ICounter {
    void addDim(int index, Object obj);
    void addCount(int index, Object result);
    void aggr(final CounterEntity counter);
}
