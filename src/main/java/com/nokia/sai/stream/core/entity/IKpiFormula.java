package com.nokia.sai.stream.core.entity;

import com.nokia.sai.stream.core.exception.AppException;

/**
 * KpiEntity binds itself through setCounterEntity before it delegates calculate and
 * counterKpiMapping to the formula.
 */
public interface IKpiFormula {
	
	/**
	 * 设置kpiEntity
	 * @param kpiEntity
	 */
	void setCounterEntity(CounterEntity kpiEntity) ;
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
