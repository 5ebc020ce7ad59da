/*
 * Serializable description of one column mapping: a slot in a count array and one in a KPI array,
 * a KPI code, flags for slice time and calculation, and data type, aggregation type and formula
 * strings. MetaCounterExchangeEntity holds lists of these.
 */
package com.nokia.sai.stream.core.metadata.entity;

import java.io.Serializable;

public class MetaCounter2KpiEntity implements Serializable {

	private static final long serialVersionUID = -8107905704290840499L;
	/**
	 * Starts at -1 while kpiArrIndex starts at 0, so a count index that was never set stays
	 * distinguishable by -1.
	 */
	private int countArrIndex = -1;
	private int kpiArrIndex;
	private String kpiCode;
	private boolean isSliceTime;
	private boolean isCalc;
	private String dataType;
	private String aggrType;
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

	public boolean isSliceTime() {
		return isSliceTime;
	}

	/**
	 * The setters drop the is prefix of the field names, so bean tools see properties named
	 * sliceTime and calc.
	 */
	public void setSliceTime(boolean isSliceTime) {
		this.isSliceTime = isSliceTime;
	}

	public boolean isCalc() {
		return isCalc;
	}

	public void setCalc(boolean isCalc) {
		this.isCalc = isCalc;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getAggrType() {
	    return aggrType;
    }

	public void setAggrType(String aggrType) {
	    this.aggrType = aggrType;
    }

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	@Override
	public String toString() {
		return "MetaCounter2KpiEntity [countArrIndex=" + countArrIndex
				+ ", kpiArrIndex=" + kpiArrIndex + ", kpiCode=" + kpiCode
				+ ", isSliceTime=" + isSliceTime + ", isCalc=" + isCalc
				+ ", dataType=" + dataType + ", aggrType=" + aggrType
				+ ", formula=" + formula + "]";
	}

}
