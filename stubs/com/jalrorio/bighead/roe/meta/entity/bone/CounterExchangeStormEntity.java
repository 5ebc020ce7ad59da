/*
 * Stand-in for the metadata library's com.jalrorio.bighead.roe.meta.entity.bone.CounterExchangeStormEntity, written from its callers in this project.
 */
package com.jalrorio.bighead.roe.meta.entity.bone;

import java.io.Serializable;
import java.util.List;

/**
 * Exchange of one counter to one KPI table: the dimension, count and sort/calc KPI mappings.
 */
public class CounterExchangeStormEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long tableOid;
	private String fTableName;
	private String sliceType;
	private int sliceTimeIndex;
	private List<Counter2KpiStormEntity> dimExchangeList;
	private List<Counter2KpiStormEntity> countExchangeList;
	private List<Counter2KpiStormEntity> sortCalcKpiList;

	public Long getTableOid() {
		return tableOid;
	}

	public void setTableOid(Long tableOid) {
		this.tableOid = tableOid;
	}

	public String getfTableName() {
		return fTableName;
	}

	public void setfTableName(String fTableName) {
		this.fTableName = fTableName;
	}

	public String getSliceType() {
		return sliceType;
	}

	public void setSliceType(String sliceType) {
		this.sliceType = sliceType;
	}

	public int getSliceTimeIndex() {
		return sliceTimeIndex;
	}

	public void setSliceTimeIndex(int sliceTimeIndex) {
		this.sliceTimeIndex = sliceTimeIndex;
	}

	public List<Counter2KpiStormEntity> getDimExchangeList() {
		return dimExchangeList;
	}

	public void setDimExchangeList(List<Counter2KpiStormEntity> dimExchangeList) {
		this.dimExchangeList = dimExchangeList;
	}

	public List<Counter2KpiStormEntity> getCountExchangeList() {
		return countExchangeList;
	}

	public void setCountExchangeList(List<Counter2KpiStormEntity> countExchangeList) {
		this.countExchangeList = countExchangeList;
	}

	public List<Counter2KpiStormEntity> getSortCalcKpiList() {
		return sortCalcKpiList;
	}

	public void setSortCalcKpiList(List<Counter2KpiStormEntity> sortCalcKpiList) {
		this.sortCalcKpiList = sortCalcKpiList;
	}

}
