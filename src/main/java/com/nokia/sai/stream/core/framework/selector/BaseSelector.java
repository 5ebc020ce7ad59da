/*
 * Base for selectors that map each input item to at most one selected entity and run as a unit;
 * setParams ignores its parameters.
 */
package com.nokia.sai.stream.core.framework.selector;

import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.framework.grouping.entity.ISelectedEntity;
import com.nokia.sai.stream.core.framework.unit.IUnit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseSelector implements IUnit, ISelector {

    private static final long serialVersionUID = 1L;

    public BaseSelector() {

    }

    @Override
    public void setParams(List<ParamDefConfig> params) {

    }

    @Override
    public Collection<?> execute(Collection<?> datas) {
        List<Object> result = new ArrayList<Object>();
        for (Object obj : datas) {
            ISelectedEntity selectedEntity = select(obj);
            // A null from select drops the item, so the result can be shorter than the input; e.g.
            // inputs [a, b, c] with b unselected give [entity(a), entity(c)].
            if (selectedEntity != null) {
                result.add(selectedEntity);
            }
        }
        return result;
    }

}
