/*
 * Stand-in for the metadata library's com.jalrorio.bighead.roe.meta.entity.glassfish.SourceInfo, written from its callers in this project.
 */
package com.jalrorio.bighead.roe.meta.entity.glassfish;

import java.io.Serializable;

/**
 * A source with its slice type.
 */
public class SourceInfo implements Serializable {

	private static final long serialVersionUID = 1L;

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
