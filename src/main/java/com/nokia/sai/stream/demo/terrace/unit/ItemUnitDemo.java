/*
 * Item unit example that sets an "id" dimension to "test" and a "count" of 1 on each counter,
 * returning the same object. Setup is split in two, with init loading the config map and prepare
 * starting helper services.
 */
package com.nokia.sai.stream.demo.terrace.unit;

import com.nokia.sai.stream.core.entity.CounterEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.unit.ItemUnit;

import java.util.Map;

public class ItemUnitDemo extends ItemUnit {

    private static final long serialVersionUID = 1L;

    private Map<String, String> config;

    @Override
    public void init() throws AppException {
        // init runs before prepare, so the config is in place before initService is called.
        this.config = readFile();
    }

    @Override
    public void prepare() throws AppException {
        initService();
    }

    @Override
    public Object execute(Object data) {
        CounterEntity counter = (CounterEntity) data;

        counter.addDim("id", "test");
        // An int literal, so the stored count is boxed as Integer, not Long.
        counter.addCount("count", 1);

        return counter;
    }

    private Map<String, String> readFile(){
        return null;
    }

    private void initService(){
    }
}
