/*
 * Stand-in for the dimension client library's EnodebIpaddr model, written from its callers in this project.
 */
package com.nokia.sai.dimension.model;

/**
 * An eNodeB address (table EnodebIpaddr): columns oid, enodebIpCode (the address as a number).
 */
public class EnodebIpaddr extends DimensionModel {

	public void setEnodebIpCode(long enodebIpCode, boolean isKey) {
		set("enodebIpCode", enodebIpCode, isKey);
	}

	public Long getEnodebIpCode() {
		return getLong("enodebIpCode");
	}
}
