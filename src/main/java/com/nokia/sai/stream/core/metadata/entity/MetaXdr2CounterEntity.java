/*
 * Serializable description of one counter destination: its oid, code, slice type and table oid, a
 * flag and index for a slice-time dimension, and two lists of MetaCountAttrEntity split into
 * dimensions and counters. All state is plain fields behind getters and setters, and toString
 * prints every field for logging.
 */
package com.nokia.sai.stream.core.metadata.entity;

import java.io.Serializable;
import java.util.List;

public class MetaXdr2CounterEntity implements Serializable{

	private static final long serialVersionUID = -3833688508895722666L;

	private Long destOid;
	private String destCode;
	private String sliceType;
	private Long tableOid;

	/**
	 * The accessors drop the is prefix (isExistSliceTimeDim and setExistSliceTimeDim), the
	 * JavaBeans boolean form, so bean tools see this property as existSliceTimeDim.
	 */
	private boolean isExistSliceTimeDim;
	/**
	 * Defaults to 0 when never set, and 0 is also a legal index, so the value alone does not show
	 * whether it was assigned.
	 */
	private int sliceTimeIndex;

	/**
	 * Both lists share the MetaCountAttrEntity element type, and the getters hand out the stored
	 * list itself, not a copy.
	 */
	private List<MetaCountAttrEntity> dimList;
	private List<MetaCountAttrEntity> countList;

	public Long getDestOid() {
		return destOid;
	}

	public void setDestOid(Long destOid) {
		this.destOid = destOid;
	}

	public String getDestCode() {
		return destCode;
	}

	public void setDestCode(String destCode) {
		this.destCode = destCode;
	}

	public String getSliceType() {
		return sliceType;
	}

	public void setSliceType(String sliceType) {
		this.sliceType = sliceType;
	}

	public Long getTableOid() {
		return tableOid;
	}

	public void setTableOid(Long tableOid) {
		this.tableOid = tableOid;
	}

	public boolean isExistSliceTimeDim() {
		return isExistSliceTimeDim;
	}

	public void setExistSliceTimeDim(boolean isExistSliceTimeDim) {
		this.isExistSliceTimeDim = isExistSliceTimeDim;
	}

	public int getSliceTimeIndex() {
		return sliceTimeIndex;
	}

	public void setSliceTimeIndex(int sliceTimeIndex) {
		this.sliceTimeIndex = sliceTimeIndex;
	}

	public List<MetaCountAttrEntity> getDimList() {
		return dimList;
	}

	public void setDimList(List<MetaCountAttrEntity> dimList) {
		this.dimList = dimList;
	}

	public List<MetaCountAttrEntity> getCountList() {
		return countList;
	}

	public void setCountList(List<MetaCountAttrEntity> countList) {
		this.countList = countList;
	}

	@Override
	public String toString() {
		return "MetaXdr2CounterEntity [destOid=" + destOid + ", destCode=" + destCode + ", sliceType=" + sliceType
				+ ", tableOid=" + tableOid + ", isExistSliceTimeDim=" + isExistSliceTimeDim + ", sliceTimeIndex="
				+ sliceTimeIndex + ", dimList=" + dimList + ", countList=" + countList + "]";
	}

}
