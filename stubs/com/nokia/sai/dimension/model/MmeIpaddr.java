/*
 * Stand-in for the dimension client library's MmeIpaddr model, written from its callers in this project.
 */
package com.nokia.sai.dimension.model;

/**
 * An MME address (table MmeIpaddr): columns oid, mmeIpCode (the address as a number).
 */
public class MmeIpaddr extends DimensionModel {

	public void setMmeIpCode(long mmeIpCode, boolean isKey) {
		set("mmeIpCode", mmeIpCode, isKey);
	}

	public Long getMmeIpCode() {
		return getLong("mmeIpCode");
	}
}
