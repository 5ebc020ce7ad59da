/*
 * A serializable bean with getters, setters and a toString that lists all three fields for logs.
 */
package com.nokia.sai.stream.core.metadata.entity;

import java.io.Serializable;

/**
 * One derived attribute of a source record: its index in the record, name and data type.
 */
public class MetaSourceAttrEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * arrIndex is the attribute's slot in the record array. It is 0 when never set, which is also
	 * a valid first slot.
	 */
	private int arrIndex;
	private String attrName;
	private String dataType;

	public int getArrIndex() {
		return arrIndex;
	}

	public void setArrIndex(int arrIndex) {
		this.arrIndex = arrIndex;
	}

	public String getAttrName() {
		return attrName;
	}

	public void setAttrName(String attrName) {
		this.attrName = attrName;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	@Override
	public String toString() {
		return "MetaSourceAttrEntity [arrIndex=" + arrIndex + ", attrName=" + attrName + ", dataType=" + dataType + "]";
	}

}
