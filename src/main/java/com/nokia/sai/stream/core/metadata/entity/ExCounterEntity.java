/*
 * A serializable bean of five settings, read and written only through getters and setters, with no
 * checks between them.
 */
package com.nokia.sai.stream.core.metadata.entity;

import java.io.Serializable;

/**
 * One field of an ex-counter output: its name, position, types and the datasource attribute
 * position it is taken from (fieldNumberSub).
 */
public class ExCounterEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fieldName;
	private int fieldNumber;
	private int fieldType;
	/**
	 * fieldType and dataType are kept as independent int codes.
	 */
	private int dataType;
	/**
	 * fieldNumberSub points at the datasource attribute position and is separate from fieldNumber,
	 * the field's own position; both are 0 until set.
	 */
	private int fieldNumberSub;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public int getFieldNumber() {
		return fieldNumber;
	}

	public void setFieldNumber(int fieldNumber) {
		this.fieldNumber = fieldNumber;
	}

	public int getFieldType() {
		return fieldType;
	}

	public void setFieldType(int fieldType) {
		this.fieldType = fieldType;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public int getFieldNumberSub() {
		return fieldNumberSub;
	}

	public void setFieldNumberSub(int fieldNumberSub) {
		this.fieldNumberSub = fieldNumberSub;
	}

}
