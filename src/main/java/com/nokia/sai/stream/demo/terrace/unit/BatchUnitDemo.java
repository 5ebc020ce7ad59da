/*
 * Batch unit example that merges counters of the same runtime class into one by summing their
 * "count" values. Each batch starts with an empty map, so counters are merged only within a single
 * execute call, never across batches.
 */
package com.nokia.sai.stream.demo.terrace.unit;

import com.nokia.sai.stream.core.entity.CounterEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.unit.BatchUnit;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class BatchUnitDemo extends BatchUnit {

    private static final long serialVersionUID = 1L;

    @Override
    public void init() throws AppException {

    }

    @Override
    public void prepare() throws AppException {

    }

    @Override
    public Collection<?> execute(Collection<?> datas) {
        Map<String, CounterEntity> counterMap = new HashMap<String, CounterEntity>();
        for (Object data : datas) {
            CounterEntity counter = (CounterEntity) data;

            // The first counter of each class is kept as the accumulator itself, so that input
            // object is mutated by later merges.
            if(!counterMap.containsKey(counter.getClass().getName())){
                counterMap.put(counter.getClass().getName(), counter);
            }else{
                CounterEntity reduce = counterMap.get(counter.getClass().getName());
                // Counts must be Long or the cast fails; for example, three counters of one class
                // with counts 2, 3 and 4 collapse into the first one with count 9.
                reduce.addCount("count", (Long)reduce.getCount("count") + (Long)counter.getCount("count"));
            }

        }

        // HashMap values, so the merged counters come back in no defined order, one per distinct
        // class.
        return counterMap.values();
    }

}
