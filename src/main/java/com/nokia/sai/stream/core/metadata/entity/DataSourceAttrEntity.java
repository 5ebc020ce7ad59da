/*
 * A serializable bean with one private field per attribute setting and a plain getter and setter
 * for each. It keeps no rules between its fields and checks no value.
 */
package com.nokia.sai.stream.core.metadata.entity;

import java.io.Serializable;

/**
 * One attribute (column) of a datasource: its name, position, type codes and, for the report
 * time column, the date format code.
 */
public class DataSourceAttrEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * oid is a long, while the other numeric settings are ints; every numeric field is 0 until it
	 * is set.
	 */
	private long oid;
	private String fieldName;
	private int fieldNumber;
	private int fieldType;
	private String fieldDesc;
	/**
	 * reportTimeTag and dateFormat are plain int codes with no range check, and their default of 0
	 * cannot be told apart from an explicit 0.
	 */
	private int reportTimeTag;
	/**
	 * dataType is an int code here, whereas MetaSourceFieldEntity and MetaCountAttrEntity hold
	 * dataType as a String.
	 */
	private int dataType;
	private int dateFormat;

	public long getOid() {
		return oid;
	}

	public void setOid(long oid) {
		this.oid = oid;
	}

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

	public String getFieldDesc() {
		return fieldDesc;
	}

	public void setFieldDesc(String fieldDesc) {
		this.fieldDesc = fieldDesc;
	}

	public int getReportTimeTag() {
		return reportTimeTag;
	}

	public void setReportTimeTag(int reportTimeTag) {
		this.reportTimeTag = reportTimeTag;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public int getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(int dateFormat) {
		this.dateFormat = dateFormat;
	}

}
