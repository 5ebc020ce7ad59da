/*
 * Stand-in for the dimension client library's VipUser model, written from its callers in this project.
 */
package com.nokia.sai.dimension.model;

/**
 * A VIP user (table VipUser): columns oid, subscriberOid.
 */
public class VipUser extends DimensionModel {

	public void setSubscriberOid(Long subscriberOid, boolean isKey) {
		set("subscriberOid", subscriberOid, isKey);
	}
}
