/*
 * Stand-in for the metadata library's com.jalrorio.bighead.roe.meta.entity.bone.TableColumnOrderEntity, written from its callers in this project.
 */
package com.jalrorio.bighead.roe.meta.entity.bone;

import java.io.Serializable;
import java.util.List;

/**
 * Column order of a table: the dimension and value columns.
 */
public class TableColumnOrderEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long tableOid;
	private String sliceType;
	private List<TableColumnsAndOrderEntity> dimList;
	private List<TableColumnsAndOrderEntity> valueList;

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

	public List<TableColumnsAndOrderEntity> getDimList() {
		return dimList;
	}

	public void setDimList(List<TableColumnsAndOrderEntity> dimList) {
		this.dimList = dimList;
	}

	public List<TableColumnsAndOrderEntity> getValueList() {
		return valueList;
	}

	public void setValueList(List<TableColumnsAndOrderEntity> valueList) {
		this.valueList = valueList;
	}

}
