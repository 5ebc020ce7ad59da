/*
 * Stand-in for the dimension client library's City model, written from its callers in this project.
 */
package com.nokia.sai.dimension.model;

/**
 * A city (table City): columns oid, cityCode.
 */
public class City extends DimensionModel {

	public void setCityCode(String cityCode, boolean isKey) {
		set("cityCode", cityCode, isKey);
	}

	public String getCityCode() {
		return getString("cityCode");
	}
}
