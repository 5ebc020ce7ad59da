/*
 * Stand-in for the dimension client library's Terminal model, written from its callers in this project.
 */
package com.nokia.sai.dimension.model;

/**
 * A terminal type (table Terminal): columns oid, terminalCode (IMEI prefix), terminalName.
 */
public class Terminal extends DimensionModel {

	public void setTerminalCode(String terminalCode, boolean isKey) {
		set("terminalCode", terminalCode, isKey);
	}

	public String getTerminalName() {
		return getString("terminalName");
	}
}
