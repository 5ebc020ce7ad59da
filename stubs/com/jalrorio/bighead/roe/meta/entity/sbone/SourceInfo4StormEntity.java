/*
 * Stand-in for the metadata library's com.jalrorio.bighead.roe.meta.entity.sbone.SourceInfo4StormEntity, written from its callers in this project.
 */
package com.jalrorio.bighead.roe.meta.entity.sbone;

import java.io.Serializable;
import java.util.List;

/**
 * Record layout of a source: fields, attributes and count attributes.
 */
public class SourceInfo4StormEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long sourceOid;
	private String sliceType;
	private int xdrArrLength;
	private List<SourceFieldEntity> sourceFieldList;
	private List<SourceAttrEntity> sourceAttrList;
	private List<CountAttrEntity> countAttrList;

	public Long getSourceOid() {
		return sourceOid;
	}

	public void setSourceOid(Long sourceOid) {
		this.sourceOid = sourceOid;
	}

	public String getSliceType() {
		return sliceType;
	}

	public void setSliceType(String sliceType) {
		this.sliceType = sliceType;
	}

	public int getXdrArrLength() {
		return xdrArrLength;
	}

	public void setXdrArrLength(int xdrArrLength) {
		this.xdrArrLength = xdrArrLength;
	}

	public List<SourceFieldEntity> getSourceFieldList() {
		return sourceFieldList;
	}

	public void setSourceFieldList(List<SourceFieldEntity> sourceFieldList) {
		this.sourceFieldList = sourceFieldList;
	}

	public List<SourceAttrEntity> getSourceAttrList() {
		return sourceAttrList;
	}

	public void setSourceAttrList(List<SourceAttrEntity> sourceAttrList) {
		this.sourceAttrList = sourceAttrList;
	}

	public List<CountAttrEntity> getCountAttrList() {
		return countAttrList;
	}

	public void setCountAttrList(List<CountAttrEntity> countAttrList) {
		this.countAttrList = countAttrList;
	}

}
