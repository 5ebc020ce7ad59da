/*
 * Serializable output layout for one destination: source code, table oid, slice type, a row
 * number, dimension and count orderings as Short lists, an attribute-name ordering and a
 * directOutput flag. MetaService.getTableColumnOrder returns it for a destCode.
 */
package com.nokia.sai.stream.core.metadata.entity;

import java.io.Serializable;
import java.util.List;

public class MetaCounterOutEntity implements Serializable {

	private static final long serialVersionUID = -4585244462439317018L;
	/**
	 * directOutput starts false and rowNumber starts 0; the three order lists stay null until set.
	 */
	private boolean directOutput = false;
	private String sourceCode;
	private Long tableOid;
	private String sliceType;
	private int rowNumber = 0;
	/**
	 * The order lists hold Short values, so readers unbox them before using them as int positions.
	 */
	private List<Short> dimOrderList;
	private List<Short> countOrderList;
	private List<String> attrOrderList;
	
	public String getSourceCode() {
		return sourceCode;
	}
	public void setSourceCode(String sourceCode) {
		this.sourceCode = sourceCode;
	}
	public Long getTableOid() {
		return tableOid;
	}
	public void setTableOid(Long tableOid) {
		this.tableOid = tableOid;
	}
	public String getSliceType() {
		return sliceType;
	}
	public void setSliceType(String sliceType) {
		this.sliceType = sliceType;
	}
	public int getRowNumber() {
		return rowNumber;
	}
	public void setRowNumber(int rowNumber) {
		this.rowNumber = rowNumber;
	}
	public List<Short> getDimOrderList() {
		return dimOrderList;
	}
	public void setDimOrderList(List<Short> dimOrderList) {
		this.dimOrderList = dimOrderList;
	}
	public List<Short> getCountOrderList() {
		return countOrderList;
	}
	public void setCountOrderList(List<Short> countOrderList) {
		this.countOrderList = countOrderList;
	}
	public boolean isDirectOutput() {
		return directOutput;
	}
	public void setDirectOutput(boolean directOutput) {
		this.directOutput = directOutput;
	}
	public List<String> getAttrOrderList() {
		return attrOrderList;
	}
	public void setAttrOrderList(List<String> attrOrderList) {
		this.attrOrderList = attrOrderList;
	}
	
}
