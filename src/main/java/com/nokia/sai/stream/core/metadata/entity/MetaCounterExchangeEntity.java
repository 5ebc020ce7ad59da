/*
 * Serializable exchange definition for one table: its oid, name, slice type and slice time index,
 * plus three lists of MetaCounter2KpiEntity for dimensions, counts and the sortCalcKpiList. It is
 * the element type of MetaService.getCounter2ExchangeInfo.
 */
package com.nokia.sai.stream.core.metadata.entity;

import java.io.Serializable;
import java.util.List;

public class MetaCounterExchangeEntity implements Serializable {

	private static final long serialVersionUID = 8872326597493051310L;
	/**
	 * A Long, not long, so the table oid can be null when unset; the three lists are also null
	 * until their setters run.
	 */
	private Long tableOid;
	private String fTableName;
	private String sliceType;
	private int sliceTimeIndex;
	private List<MetaCounter2KpiEntity> dimExchangeList;
	private List<MetaCounter2KpiEntity> countExchangeList;
	private List<MetaCounter2KpiEntity> sortCalcKpiList;

	public Long getTableOid() {
		return tableOid;
	}

	public void setTableOid(Long tableOid) {
		this.tableOid = tableOid;
	}

	/**
	 * The lowercase f after get and set makes bean tools map this pair to the property fTableName.
	 */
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

	public List<MetaCounter2KpiEntity> getDimExchangeList() {
		return dimExchangeList;
	}

	public void setDimExchangeList(List<MetaCounter2KpiEntity> dimExchangeList) {
		this.dimExchangeList = dimExchangeList;
	}

	public List<MetaCounter2KpiEntity> getCountExchangeList() {
		return countExchangeList;
	}

	public void setCountExchangeList(
			List<MetaCounter2KpiEntity> countExchangeList) {
		this.countExchangeList = countExchangeList;
	}

	public List<MetaCounter2KpiEntity> getSortCalcKpiList() {
		return sortCalcKpiList;
	}

	public void setSortCalcKpiList(List<MetaCounter2KpiEntity> sortCalcKpiList) {
		this.sortCalcKpiList = sortCalcKpiList;
	}

	/**
	 * Prints every field, including the three lists in full.
	 */
	@Override
	public String toString() {
		return "MetaCounterExchangeEntity [tableOid=" + tableOid
				+ ", fTableName=" + fTableName + ", sliceType=" + sliceType
				+ ", sliceTimeIndex=" + sliceTimeIndex + ", dimExchangeList="
				+ dimExchangeList + ", countExchangeList=" + countExchangeList
				+ ", sortCalcKpiList=" + sortCalcKpiList + "]";
	}

}
