/*
 * Passes or rejects counters by class name, using a list of counter names and an in or out mode
 * set from params.
 */
package com.nokia.sai.stream.exchange.unit;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.framework.filter.BaseFilter;
import com.nokia.sai.stream.core.util.EntityNameCreater;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter counterEntity
 */
public class CounterFilter extends BaseFilter {

    private static final long serialVersionUID = 2575234047481143153L;

    /**
     * Hash codes of class names built from the configured codes. Only hashes are compared, so
     * names sharing a hash are treated alike.
     */
    private List<Integer> counters = new ArrayList<Integer>();

    private boolean isin = true;//过滤方式

    @Override
    public void init() throws AppException {}

    @Override
    public void prepare() throws AppException {}

    /**
     * Filter
     */
    @Override
    public boolean filter(Object data) {
        // With no names configured, "in" mode passes nothing.
        if (isin) {
            return this.counters.contains(data.getClass().getName().hashCode());
        } else {
            return !this.counters.contains(data.getClass().getName().hashCode());
        }
    }

    @Override
    public void setParams(List<ParamDefConfig> params) {
        if ((null == params) || (0 == params.size())) { return;}
        for (ParamDefConfig paramDefConfig : params) {
            String paramValue = paramDefConfig.getParamValue();
            String paramName = paramDefConfig.getParamName();
            if (paramName.equals("filterType")) {
                if ("in".equalsIgnoreCase(paramValue)) {
                    this.isin = true;
                } else {
                    // Any filterType other than "in", ignoring case, selects exclusion.
                    this.isin = false;
                }
            } else {
                // Every other param is a ";"-separated list of codes, and each code is turned into
                // a counter class name.
                String[] counterNames = paramValue.split(";");
                for (String destCode : counterNames) {
                    this.counters.add(EntityNameCreater.createrCounterName(destCode).hashCode());
                }
            }
        }
    }

}
