/*
 * Stand-in for the metadata library's com.jalrorio.bighead.roe.meta.entity.sbone.CounterInfo4StormEntity, written from its callers in this project.
 */
package com.jalrorio.bighead.roe.meta.entity.sbone;

import java.io.Serializable;
import java.util.List;

/**
 * Output description of a counter: its slice, table and column lists.
 */
public class CounterInfo4StormEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long destOid;
	private String destCode;
	private String sliceType;
	private Long tableOid;
	private int sliceTimeIndex;
	private boolean directOutput;
	private List<CountStoreEntity> attrOrderList;
	private List<CountStoreEntity> dimOrderList;
	private List<CountStoreEntity> countOrderList;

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

	public int getSliceTimeIndex() {
		return sliceTimeIndex;
	}

	public void setSliceTimeIndex(int sliceTimeIndex) {
		this.sliceTimeIndex = sliceTimeIndex;
	}

	public boolean isDirectOutput() {
		return directOutput;
	}

	public void setDirectOutput(boolean directOutput) {
		this.directOutput = directOutput;
	}

	public List<CountStoreEntity> getAttrOrderList() {
		return attrOrderList;
	}

	public void setAttrOrderList(List<CountStoreEntity> attrOrderList) {
		this.attrOrderList = attrOrderList;
	}

	public List<CountStoreEntity> getDimOrderList() {
		return dimOrderList;
	}

	public void setDimOrderList(List<CountStoreEntity> dimOrderList) {
		this.dimOrderList = dimOrderList;
	}

	public List<CountStoreEntity> getCountOrderList() {
		return countOrderList;
	}

	public void setCountOrderList(List<CountStoreEntity> countOrderList) {
		this.countOrderList = countOrderList;
	}

}
