/*
 * Base for units that expand each item into a collection; the batch execute concatenates those
 * collections in input order and skips null ones.
 */
package com.nokia.sai.stream.core.framework.unit;

import com.nokia.sai.stream.core.framework.config.ParamDefConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class FlatUnit implements IUnit{

    private static final long serialVersionUID = 1L;
    
    public FlatUnit(){
    }

    public void setParams(List<ParamDefConfig> params) {
    }
    
    @SuppressWarnings("unchecked")
    public Collection<?> execute(Collection<?> datas){
        List<Object> retList = new ArrayList<Object>();
        for(Object data: datas){
            // Because data is typed Object, this calls the per-item overload; e.g. items [x, y]
            // yielding [1, 2] and null give [1, 2].
            Collection<?> subRetList = execute(data);
            if(subRetList != null){
                retList.addAll(subRetList);
            }
        }
        return retList;
    }

    public abstract Collection<?> execute(Object data);
    
}
