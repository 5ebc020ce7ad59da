/*
 * Runs each KPI formula entity's calculation in place and passes every item on, whatever its type.
 */
package com.nokia.sai.stream.exchange.unit;

import com.nokia.sai.stream.core.entity.IKpiEntityFormula;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.unit.ItemUnit;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

public class KpiCalculateUnit extends ItemUnit {
	private static final AppLogger logger = AppLoggerFactory.getLogger(KpiCalculateUnit.class);
	private static final long serialVersionUID = 1L;

	@Override
	public void init() throws AppException {
	}

	@Override
	public void prepare() throws AppException {
	}

	@Override
	public Object execute(Object data) {
		if (data instanceof IKpiEntityFormula) {
			final IKpiEntityFormula kpiEntityFormula = (IKpiEntityFormula) data;
			// A failed calculation is only logged. The entity still goes downstream with whatever
			// values it held, and the stream does not stop because of one bad record.
			try {
				kpiEntityFormula.calculate();
			} catch (final Exception e) {
				logger.error("kpiEntityFormula.calculate() Exception", e);
			}
		}
		return data;
	}
}
