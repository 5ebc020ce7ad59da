/*
 * Contract for a serializable resource that Resourcebuilder deserializes and opens. It accepts
 * params but, unlike an inputer, no groupings.
 */
package com.nokia.sai.stream.core.framework.resource;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;

import java.io.Serializable;
import java.util.List;

/**
 * 
 * IResource
 *
 */
public interface IResource extends Serializable {

    public abstract void init() throws AppException;

    public abstract void open() throws AppException;

    public void setParams(List<ParamDefConfig> params);

}
