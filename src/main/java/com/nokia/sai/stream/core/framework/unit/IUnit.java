/*
 * Contract every processing unit meets: setParams receives configuration, init and prepare do
 * setup that may fail with AppException, and execute maps an input batch to the output batch
 * handed to the next units.
 */
package com.nokia.sai.stream.core.framework.unit;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

public interface IUnit extends Serializable {
    void init() throws AppException;
    void prepare() throws AppException;
    Collection<?> execute(Collection<?> datas);
    void setParams(List<ParamDefConfig> params);
}
