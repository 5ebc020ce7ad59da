package com.nokia.sai.stream.core.entity;

import com.nokia.sai.stream.core.exception.AppException;

/**
 * A KPI that calculates itself and maps its values from a counter.
 */
public interface IKpiEntity {
	/**
	 * kpi计算
	 * @throws AppException
	 */
	void calculate() throws AppException ;
	/**
	 * kpi关联的counter的指标映射关系
	 * @param counterEntity
	 * @throws AppException
	 */
	void counterKpiMapping(CounterEntity counterEntity)  throws AppException;
}
