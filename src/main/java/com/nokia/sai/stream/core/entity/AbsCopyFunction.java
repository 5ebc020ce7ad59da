/*
 * Base for mappers that copy values from a CounterEntity into a KPI formula entity. Subclasses
 * implement counterKpiMapping with the protected copy helpers, and each helper delegates to the
 * linked AbsKpiEntityFormula.
 */
package com.nokia.sai.stream.core.entity;

import com.nokia.sai.stream.core.exception.AppException;

public abstract class AbsCopyFunction {
	/**
	 * Set by AbsKpiEntityFormula.setCopyFunction; it must be non-null before any copy helper runs.
	 */
	private AbsKpiEntityFormula absKpiEntityFormula;
	
	/**
	 * 将counterEntity中的值赋值到KpiEntity中
	 * @param counterEntity
	 */
	abstract public void counterKpiMapping(CounterEntity counterEntity) throws AppException;
	
	public AbsKpiEntityFormula getAbsKpiEntityFormula() {
		return absKpiEntityFormula;
	}

	public void setAbsKpiEntityFormula(AbsKpiEntityFormula absKpiEntityFormula) {
		this.absKpiEntityFormula = absKpiEntityFormula;
	}
	
	/**
	 * The linked formula is the copy target: its own dims and counts are written.
	 */
	protected void copyDim(int counterIndex, int kpiIndex, CounterEntity counter) throws AppException {
		absKpiEntityFormula.copyDim(counterIndex, kpiIndex, counter);
	}

	protected void copyTimeDim(int counterIndex, int kpiIndex, CounterEntity counter, String kpiSliceType) throws AppException {
		absKpiEntityFormula.copyTimeDim(counterIndex, kpiIndex, counter, kpiSliceType);
	}

	protected void copyCount(int counterIndex, int kpiIndex, CounterEntity counter) throws AppException {
		absKpiEntityFormula.copyCount(counterIndex, kpiIndex, counter);
	}
}
