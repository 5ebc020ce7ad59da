/*
 * Serializable description of one source as used for XDR building: its oid, code, slice type and
 * array length, plus three lists of field, source-attribute and count-attribute descriptors.
 * DataProcessUtil.getMetaSource2XdrEntity fills it, attaching three new empty lists before copying
 * into them, so an object built on that path never has a null list.
 */
package com.nokia.sai.stream.core.metadata.entity;

import java.io.Serializable;
import java.util.List;

public class MetaSource2XdrEntity implements Serializable {

	private static final long serialVersionUID = 4450019325200320972L;

	/**
	 * Boxed Long, so it stays null when never set, unlike the primitive xdrArrLength, which
	 * defaults to 0.
	 */
	private Long sourceOid;
	private String sourceCode;
	private String sliceType;
	private int xdrArrLength;

	/**
	 * The getters return the stored list itself rather than a copy, so elements added through a
	 * getter show up in this object and in anything that shares the same list.
	 */
	private List<MetaSourceFieldEntity> sourceFieldList;
	private List<MetaSourceAttrEntity> sourceAttrList;
	private List<MetaCountAttrEntity> countAttrList;

	public Long getSourceOid() {
		return sourceOid;
	}

	public void setSourceOid(Long sourceOid) {
		this.sourceOid = sourceOid;
	}

	public String getSourceCode() {
		return sourceCode;
	}

	public void setSourceCode(String sourceCode) {
		this.sourceCode = sourceCode;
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

	public List<MetaSourceFieldEntity> getSourceFieldList() {
		return sourceFieldList;
	}

	public void setSourceFieldList(List<MetaSourceFieldEntity> sourceFieldList) {
		this.sourceFieldList = sourceFieldList;
	}

	public List<MetaSourceAttrEntity> getSourceAttrList() {
		return sourceAttrList;
	}

	public void setSourceAttrList(List<MetaSourceAttrEntity> sourceAttrList) {
		this.sourceAttrList = sourceAttrList;
	}

	public List<MetaCountAttrEntity> getCountAttrList() {
		return countAttrList;
	}

	public void setCountAttrList(List<MetaCountAttrEntity> countAttrList) {
		this.countAttrList = countAttrList;
	}

	@Override
	public String toString() {
		return "MetaSource2XdrEntity [sourceOid=" + sourceOid + ", sourceCode=" + sourceCode + ", sliceType="
				+ sliceType + ", xdrArrLength=" + xdrArrLength + ", sourceFieldList=" + sourceFieldList
				+ ", sourceAttrList=" + sourceAttrList + "]";
	}

}
