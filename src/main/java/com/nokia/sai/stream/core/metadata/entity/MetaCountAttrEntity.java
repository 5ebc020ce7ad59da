/*
 * A serializable bean that maps one counter column between two arrays. It has getters, setters and
 * a toString that prints every field for logging.
 */
package com.nokia.sai.stream.core.metadata.entity;

import java.io.Serializable;

/**
 * One dimension or count column of a counter: its index in the counter array, its index in the
 * source record, names, data type and aggregation type.
 */
public class MetaCountAttrEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * arrIndex is the position in the counter array and xdrArrIndex the position in the source
	 * record. Both are ints that start at 0, so an index that was never set points at the first
	 * slot.
	 */
	private int arrIndex;
	private int xdrArrIndex;
	private String attrName;
	private String columnName;
	/**
	 * dataType is held as text here.
	 */
	private String dataType;
	/**
	 * aggrType is a boxed Long, so it can stay null when no aggregation is set; unboxing it into a
	 * long then throws NullPointerException.
	 */
	private Long aggrType;

	public int getArrIndex() {
		return arrIndex;
	}

	public void setArrIndex(int arrIndex) {
		this.arrIndex = arrIndex;
	}

	public int getXdrArrIndex() {
		return xdrArrIndex;
	}

	public void setXdrArrIndex(int xdrArrIndex) {
		this.xdrArrIndex = xdrArrIndex;
	}

	public String getAttrName() {
		return attrName;
	}

	public void setAttrName(String attrName) {
		this.attrName = attrName;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public Long getAggrType() {
		return aggrType;
	}

	public void setAggrType(Long aggrType) {
		this.aggrType = aggrType;
	}

	@Override
	public String toString() {
		return "MetaCountAttrEntity [arrIndex=" + arrIndex + ", xdrArrIndex=" + xdrArrIndex + ", attrName=" + attrName + ", columnName=" + columnName + ", dataType=" + dataType + ", aggrType=" + aggrType + "]";
	}

}
