/*
 * Base for units that handle a whole batch in one execute call; it only supplies an empty
 * setParams, leaving init, prepare and execute to subclasses.
 */
package com.nokia.sai.stream.core.framework.unit;

import com.nokia.sai.stream.core.framework.config.ParamDefConfig;

import java.util.List;

public abstract class BatchUnit implements IUnit{

    private static final long serialVersionUID = 1L;
    
    public BatchUnit(){
    }

    public void setParams(List<ParamDefConfig> params) {
        
    }
    
    
    
}
