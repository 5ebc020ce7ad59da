/*
 * Base for units that map each item to at most one result; the batch execute keeps non-null
 * results in input order, so returning null drops the item.
 */
package com.nokia.sai.stream.core.framework.unit;

import com.nokia.sai.stream.core.framework.config.ParamDefConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class ItemUnit implements IUnit {

    private static final long serialVersionUID = 1L;

    public ItemUnit() {

    }

    public void setParams(List<ParamDefConfig> params) {
    }

    @SuppressWarnings("unchecked")
    public Collection<?> execute(Collection<?> datas) {
        List<Object> retList = new ArrayList<Object>();
        for (Object data : datas) {
            // e.g. inputs [a, b] where b maps to null give a one-element list holding a's result.
            Object ret = execute(data);
            if (ret != null) {
                retList.add(ret);
            }
        }
        return retList;
    }

    public abstract Object execute(Object data);

}
