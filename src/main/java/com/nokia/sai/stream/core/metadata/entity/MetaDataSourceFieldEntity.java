/*
 * A serializable bean of a field's name, position and fixed width.
 */
package com.nokia.sai.stream.core.metadata.entity;

import java.io.Serializable;

/**
 * One input field of a datasource: name, position and fixed width.
 */
public class MetaDataSourceFieldEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fieldName;
	/**
	 * fieldNumber and dataLength are boxed Integers, so they start as null, not 0; unboxing either
	 * one while it is unset throws NullPointerException.
	 */
	private Integer fieldNumber;
	private Integer dataLength;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public Integer getFieldNumber() {
		return fieldNumber;
	}

	public void setFieldNumber(Integer fieldNumber) {
		this.fieldNumber = fieldNumber;
	}

	public Integer getDataLength() {
		return dataLength;
	}

	public void setDataLength(Integer dataLength) {
		this.dataLength = dataLength;
	}

}
