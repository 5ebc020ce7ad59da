/*
 * Contract for a formula that computes counters over a supplied list.
 */
package com.nokia.sai.stream.core.entity;

import com.nokia.sai.stream.core.exception.AppException;

import java.util.List;

public interface ICounterFormula {
    void calculate(List inList) throws AppException;
}
