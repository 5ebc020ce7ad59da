/*
 * Stand-in for the metadata library's com.jalrorio.bighead.roe.meta.entity.sbone.CountAttrEntity, written from its callers in this project.
 */
package com.jalrorio.bighead.roe.meta.entity.sbone;

import java.io.Serializable;

/**
 * One count attribute of a source record.
 */
public class CountAttrEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private int arrIndex;
	private String attrName;
	private String dataType;
	private Long aggrType;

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

	public Long getAggrType() {
		return aggrType;
	}

	public void setAggrType(Long aggrType) {
		this.aggrType = aggrType;
	}

}
