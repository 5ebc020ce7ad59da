/*
 * Stand-in for the dimension client library's SgwIpaddr model, written from its callers in this project.
 */
package com.nokia.sai.dimension.model;

/**
 * An SGW address (table SgwIpaddr): columns oid, sgwIpCode (the address as a number).
 */
public class SgwIpaddr extends DimensionModel {

	public void setSgwIpCode(long sgwIpCode, boolean isKey) {
		set("sgwIpCode", sgwIpCode, isKey);
	}
}
