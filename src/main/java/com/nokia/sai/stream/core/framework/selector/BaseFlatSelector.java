/*
 * Base for selectors that map each input item to a list of selected entities and run as a unit,
 * flattening all lists into one result; setParams ignores its parameters.
 */
package com.nokia.sai.stream.core.framework.selector;

import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.framework.unit.IUnit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseFlatSelector implements IUnit, IFlatSelector {

    private static final long serialVersionUID = 1L;

    public BaseFlatSelector() {

    }

    @Override
    public void setParams(List<ParamDefConfig> params) {

    }

    @Override
    public Collection<?> execute(Collection<?> datas) {
        // Lists are concatenated in input order, so an item selecting three entities contributes
        // three consecutive elements.
        List<Object> result = new ArrayList<Object>();
        for (Object obj : datas) {
            result.addAll(select(obj));
        }
        return result;
    }

}
