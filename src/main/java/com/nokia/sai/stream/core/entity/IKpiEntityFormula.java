/*
 * Contract for a KPI formula whose calculate takes no arguments.
 */
package com.nokia.sai.stream.core.entity;

import com.nokia.sai.stream.core.exception.AppException;

public interface IKpiEntityFormula {
	/**
	 * kpi计算
	 * @throws AppException
	 */
	void calculate() throws AppException ;  
}
