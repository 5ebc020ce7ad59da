/*
 * Groups a list of XdrEntity records under one source code; the setter stores the given list
 * reference as is.
 */
package com.nokia.sai.stream.core.entity;

import java.util.List;

public class BatchXdrEntity {

	private String sourceCode; 
	private List<XdrEntity> xdrList;
	public String getSourceCode() {
		return sourceCode;
	}
	public void setSourceCode(String sourceCode) {
		this.sourceCode = sourceCode;
	}
	public List<XdrEntity> getXdrList() {
		return xdrList;
	}
	public void setXdrList(List<XdrEntity> xdrList) {
		this.xdrList = xdrList;
	}
	
}
