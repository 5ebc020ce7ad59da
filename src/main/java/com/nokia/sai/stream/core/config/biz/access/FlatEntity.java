/*
 * Holds one flat setting as the raw strings col and splite plus their companions colI and spliteE.
 * This class does not derive the companions from the strings or check the pairs against each
 * other.
 */
package com.nokia.sai.stream.core.config.biz.access;

import java.io.Serializable;

public class FlatEntity implements Serializable {

	private static final long serialVersionUID = -3347939098517939975L;
	private String col;
	private String splite;
	/**
	 * Starts at -1 and keeps that value until setColI is called, so callers can tell it apart from
	 * any value of 0 or more.
	 */
	private int colI=-1;
	private String spliteE;
	
	public int getColI() {
		return colI;
	}
	public void setColI(int colI) {
		this.colI = colI;
	}
	public String getSpliteE() {
		return spliteE;
	}
	public void setSpliteE(String spliteE) {
		this.spliteE = spliteE;
	}
	public String getCol() {
		return col;
	}
	public void setCol(String col) {
		this.col = col;
	}
	public String getSplite() {
		return splite;
	}
	public void setSplite(String splite) {
		this.splite = splite;
	}

	@Override
	public String toString() {
		return "FlatEntity [col=" + col + ", splite=" + splite + ", colI=" + colI + ", spliteE=" + spliteE + "]";
	}
	
	

}
