/*
 * Parses a distribution rule of the form code@dim:v1,v2;dim:v3 into a counter class name plus, for
 * each dimension, its accepted values. matching then accepts a counter only when every listed
 * dimension's value, as text, is among that dimension's accepted values.
 */
package com.nokia.sai.stream.exchange.service;

import com.nokia.sai.stream.core.entity.CounterEntity;
import com.nokia.sai.stream.core.util.EntityNameCreater;

import java.util.ArrayList;
import java.util.List;

public class DistributeRule {
    private String groupingKey = null;
    private String counterClass = null;
    private List<String> dims = new ArrayList<String>();
    /**
     * Parallel to dims: values.get(i) holds the accepted values for dims.get(i).
     */
    private List<String[]> values = new ArrayList<String[]>();

    public String getGroupingKey() {
        return groupingKey;
    }

    public String getCounterClass() {
        return counterClass;
    }

    public DistributeRule(String groupingKey, String rule) {
        this.groupingKey = groupingKey;
        String[] codeAndDims = rule.split("@");
        this.counterClass = EntityNameCreater.createrCounterName(codeAndDims[0]);

        // A rule without '@' throws ArrayIndexOutOfBoundsException here, and so does a dimension
        // part without ':' below. For "abc@city:1,2;type:x", dims becomes [city, type] and values
        // becomes [[1,2],[x]].
        String[] dimRules = codeAndDims[1].split(";");

        for (String dimRule : dimRules) {
            String[] dimAndValues = dimRule.split(":");
            this.dims.add(dimAndValues[0]);
            this.values.add(dimAndValues[1].split(","));
        }
    }

    /**
     * Returns true for a rule with no dimensions; otherwise it stops at the first dimension whose
     * value is not listed.
     */
    public boolean matching(CounterEntity counter) {
        for (int i = 0; i < dims.size(); i++) {
            if(!contains(values.get(i), counter.getDim(dims.get(i)).toString())) {
                return false;
            }
        }
        return true;
    }

    private boolean contains(String[] values,  String value) {
        for (String point : values) {
            if (point.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
