/*
 * Stand-in for the metadata library's com.jalrorio.bighead.roe.meta.entity.bone.Counter2KpiStormEntity, written from its callers in this project.
 */
package com.jalrorio.bighead.roe.meta.entity.bone;

import java.io.Serializable;

/**
 * Mapping of one counter column to one KPI column.
 */
public class Counter2KpiStormEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private int countArrIndex;
	private int kpiArrIndex;
	private String kpiCode;
	private String dataType;
	private boolean sliceTime;
	private String aggrType;
	private boolean calc;
	private String formula;

	public int getCountArrIndex() {
		return countArrIndex;
	}

	public void setCountArrIndex(int countArrIndex) {
		this.countArrIndex = countArrIndex;
	}

	public int getKpiArrIndex() {
		return kpiArrIndex;
	}

	public void setKpiArrIndex(int kpiArrIndex) {
		this.kpiArrIndex = kpiArrIndex;
	}

	public String getKpiCode() {
		return kpiCode;
	}

	public void setKpiCode(String kpiCode) {
		this.kpiCode = kpiCode;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public boolean isSliceTime() {
		return sliceTime;
	}

	public void setSliceTime(boolean sliceTime) {
		this.sliceTime = sliceTime;
	}

	public String getAggrType() {
		return aggrType;
	}

	public void setAggrType(String aggrType) {
		this.aggrType = aggrType;
	}

	public boolean isCalc() {
		return calc;
	}

	public void setCalc(boolean calc) {
		this.calc = calc;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

}
