/*
 * Stand-in for the metadata library's com.jalrorio.bighead.roe.meta.entity.glassfish.DatasourceFieldEntity, written from its callers in this project.
 */
package com.jalrorio.bighead.roe.meta.entity.glassfish;

import java.io.Serializable;

/**
 * One input field of a datasource.
 */
public class DatasourceFieldEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fieldName;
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
