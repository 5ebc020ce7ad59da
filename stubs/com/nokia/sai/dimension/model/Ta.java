/*
 * Stand-in for the dimension client library's Ta model, written from its callers in this project.
 */
package com.nokia.sai.dimension.model;

/**
 * A tracking area (table Ta): columns oid, taCode.
 */
public class Ta extends DimensionModel {

	public void setTaCode(String taCode, boolean isKey) {
		set("taCode", taCode, isKey);
	}
}
