/*
 * Stand-in for the dimension client library's Subcode model, written from its callers in this project.
 */
package com.nokia.sai.dimension.model;

/**
 * A number segment (table Subcode): columns oid, subcodeCode.
 */
public class Subcode extends DimensionModel {

	public void setSubcodeCode(String subcodeCode, boolean isKey) {
		set("subcodeCode", subcodeCode, isKey);
	}
}
