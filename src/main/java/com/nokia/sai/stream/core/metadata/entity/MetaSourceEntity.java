/*
 * Serializable holder for a source's oid, code and slice type;
 * DataProcessUtil.getMetaSourceEntityMap fills it by copying like-named properties from SourceInfo
 * and keys the result by sourceCode.
 */
package com.nokia.sai.stream.core.metadata.entity;

import java.io.Serializable;

public class MetaSourceEntity implements Serializable{

	private long oid;

    private String sourceCode;

    private String sliceType;

	public long getOid() {
		return oid;
	}

	public void setOid(long oid) {
		this.oid = oid;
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
    
    
}
