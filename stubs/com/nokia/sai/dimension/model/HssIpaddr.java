/*
 * Stand-in for the dimension client library's HssIpaddr model, written from its callers in this project.
 */
package com.nokia.sai.dimension.model;

/**
 * An HSS address (table HssIpaddr): columns oid, hssIpCode (the address as a number).
 */
public class HssIpaddr extends DimensionModel {

	public void setHssIpCode(long hssIpCode, boolean isKey) {
		set("hssIpCode", hssIpCode, isKey);
	}

	public Long getHssIpCode() {
		return getLong("hssIpCode");
	}
}
