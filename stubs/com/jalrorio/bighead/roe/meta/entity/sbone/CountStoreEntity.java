/*
 * Stand-in for the metadata library's com.jalrorio.bighead.roe.meta.entity.sbone.CountStoreEntity, written from its callers in this project.
 */
package com.jalrorio.bighead.roe.meta.entity.sbone;

import java.io.Serializable;

/**
 * One stored column of a counter and the source attribute it holds.
 */
public class CountStoreEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String attrName;
	private String columnName;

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

}
