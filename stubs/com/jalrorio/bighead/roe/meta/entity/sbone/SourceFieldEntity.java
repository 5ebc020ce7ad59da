/*
 * Stand-in for the metadata library's com.jalrorio.bighead.roe.meta.entity.sbone.SourceFieldEntity, written from its callers in this project.
 */
package com.jalrorio.bighead.roe.meta.entity.sbone;

import java.io.Serializable;

/**
 * One input field of a source record.
 */
public class SourceFieldEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fieldName;
	private int fieldNumber;
	private int arrIndex;
	private String dataType;
	private int reportTimeTag;
	private int dateFormat;
	private String attrName;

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

	public int getArrIndex() {
		return arrIndex;
	}

	public void setArrIndex(int arrIndex) {
		this.arrIndex = arrIndex;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public int getReportTimeTag() {
		return reportTimeTag;
	}

	public void setReportTimeTag(int reportTimeTag) {
		this.reportTimeTag = reportTimeTag;
	}

	public int getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(int dateFormat) {
		this.dateFormat = dateFormat;
	}

	public String getAttrName() {
		return attrName;
	}

	public void setAttrName(String attrName) {
		this.attrName = attrName;
	}

}
