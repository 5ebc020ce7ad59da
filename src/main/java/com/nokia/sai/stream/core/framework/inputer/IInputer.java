/*
 * Contract for a serializable input source: a builder deserializes it, gives it the groupings it
 * sends entities through, and later opens, resets or closes it.
 */
package com.nokia.sai.stream.core.framework.inputer;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;

import java.io.Serializable;
import java.util.List;

public interface IInputer extends Serializable {

    public abstract void init() throws AppException;

    public abstract void open() throws AppException;

    public abstract void close() throws AppException;
    
    public abstract void reset() throws AppException;

    /**
     * Called by Inputerbuilder once at build time and again on each reset, each time with a newly
     * built list.
     */
    public void setGroupings(List<IGrouping> groupings);

    public void setParams(List<ParamDefConfig> params);

}
