/*
 * Stand-in for the dimension client library's Subscriber model, written from its callers in this project.
 */
package com.nokia.sai.dimension.model;

/**
 * A subscriber (table Subscriber): columns oid, msisdn.
 */
public class Subscriber extends DimensionModel {

	public void setMsisdn(String msisdn, boolean isKey) {
		set("msisdn", msisdn, isKey);
	}
}
