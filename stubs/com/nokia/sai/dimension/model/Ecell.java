/*
 * Stand-in for the dimension client library's Ecell model, written from its callers in this project.
 */
package com.nokia.sai.dimension.model;

/**
 * A cell (table Ecell): columns oid, ecellCgi, ecellEciCode, cityOid, townOid.
 */
public class Ecell extends DimensionModel {

	public void setEcellCgi(String ecellCgi, boolean isKey) {
		set("ecellCgi", ecellCgi, isKey);
	}

	public void setEcellEciCode(String ecellEciCode, boolean isKey) {
		set("ecellEciCode", ecellEciCode, isKey);
	}

	public String getEcellEciCode() {
		return getString("ecellEciCode");
	}

	public Long getCityOid() {
		return getLong("cityOid");
	}

	public Long getTownOid() {
		return getLong("townOid");
	}
}
