/*
 * Flat unit example that fans one counter out into two new counters of the class registered for
 * the input's destination code. The first new counter carries the input's "id" dimension, the
 * second its "name" dimension, and both copy the same "count".
 */
package com.nokia.sai.stream.demo.terrace.unit;

import com.nokia.sai.stream.core.entity.CounterEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.unit.FlatUnit;
import com.nokia.sai.stream.core.util.JavassistUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FlatUnitDemo extends FlatUnit {

    private static final long serialVersionUID = 1L;

    @Override
    public void init() throws AppException {
    }

    @Override
    public void prepare() throws AppException {

    }

    @Override
    public Collection<?> execute(Object data) {
        CounterEntity counter = (CounterEntity) data;
        List<CounterEntity> counters = new ArrayList<CounterEntity>();

        // A separate instance per output, so the two counters share no state; both use the input's
        // own destination code.
        CounterEntity counterA = JavassistUtil.getCounterInstance(counter.getMetaResource().getDestCode());
        counterA.addCount("id", counter.getDim("id"));
        // Both outputs get the full count, so summing them downstream counts each input twice.
        counterA.addCount("count", counter.getCount("count"));
        counters.add(counterA);

        CounterEntity counterB = JavassistUtil.getCounterInstance(counter.getMetaResource().getDestCode());
        counterB.addCount("name", counter.getDim("name"));
        counterB.addCount("count", counter.getCount("count"));
        counters.add(counterB);

        // Always exactly two counters for each input, in id-then-name order.
        return counters;
    }

}
