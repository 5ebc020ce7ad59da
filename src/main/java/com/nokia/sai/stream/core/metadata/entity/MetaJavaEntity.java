/*
 * Serializable pair of a source code and a calculation string, the type MetaService.getJavaScript
 * returns for a source code and its dest codes.
 */
package com.nokia.sai.stream.core.metadata.entity;

import java.io.Serializable;

public class MetaJavaEntity implements Serializable {

	private static final long serialVersionUID = 1L;
	private String sourceCode;
	private String calculateString;

	public String getSourceCode() {
		return sourceCode;
	}

	public void setSourceCode(String sourceCode) {
		this.sourceCode = sourceCode;
	}

	public String getCalculateString() {
		return calculateString;
	}

	public void setCalculateString(String calculateString) {
		this.calculateString = calculateString;
	}

}
