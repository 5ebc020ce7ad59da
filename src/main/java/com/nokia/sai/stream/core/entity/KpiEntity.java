/*
 * A counter entity that hands its KPI calculation and its counter-to-KPI mapping to a formula
 * object chosen at construction.
 */
package com.nokia.sai.stream.core.entity;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.kpi.KpiFormulaMaker;

/**
 * KPI的基本方法
 */
public class KpiEntity extends CounterEntity implements IKpiEntity{
	private static final long serialVersionUID = 1L;
	private final AppLogger logger  = AppLoggerFactory.getLogger(KpiEntity.class);
	private IKpiFormula kpiFormula;
	public KpiEntity() throws AppException {
		super();
		// The formula is looked up by runtime class name, so each subclass gets its own formula;
		// it is then bound to this entity so its reads and writes act on this entity's arrays.
		kpiFormula = KpiFormulaMaker.getKpiFormula(this.getClass().getName());
		kpiFormula.setCounterEntity(this);
	}
	
	@Override
	public void calculate() throws AppException {
		kpiFormula.calculate();
	}

	@Override
	public void counterKpiMapping(CounterEntity counterEntity) throws AppException {
		kpiFormula.counterKpiMapping(counterEntity);
	}
}
