/*
 * Stand-in for the metadata library's com.jalrorio.bighead.roe.meta.entity.bone.JavaStringEntity, written from its callers in this project.
 */
package com.jalrorio.bighead.roe.meta.entity.bone;

import java.io.Serializable;

/**
 * Java calculation code of one destination.
 */
public class JavaStringEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String destCode;
	private String calculateString;

	public String getDestCode() {
		return destCode;
	}

	public void setDestCode(String destCode) {
		this.destCode = destCode;
	}

	public String getCalculateString() {
		return calculateString;
	}

	public void setCalculateString(String calculateString) {
		this.calculateString = calculateString;
	}

}
