/*
 * Stand-in for the dimension client library's Hss model, written from its callers in this project.
 */
package com.nokia.sai.dimension.model;

/**
 * An HSS (table Hss): columns oid, hssNameCh.
 */
public class Hss extends DimensionModel {

	public void setHssNameCh(String hssNameCh, boolean isKey) {
		set("hssNameCh", hssNameCh, isKey);
	}

	public String getHssNameCh() {
		return getString("hssNameCh");
	}
}
