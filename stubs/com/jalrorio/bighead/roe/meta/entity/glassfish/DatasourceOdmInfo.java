/*
 * Stand-in for the metadata library's com.jalrorio.bighead.roe.meta.entity.glassfish.DatasourceOdmInfo, written from its callers in this project.
 */
package com.jalrorio.bighead.roe.meta.entity.glassfish;

import java.io.Serializable;

/**
 * One ODM table definition.
 */
public class DatasourceOdmInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private long oid;
	private String odmName;
	private String odmSql;
	private String status;

	public long getOid() {
		return oid;
	}

	public void setOid(long oid) {
		this.oid = oid;
	}

	public String getOdmName() {
		return odmName;
	}

	public void setOdmName(String odmName) {
		this.odmName = odmName;
	}

	public String getOdmSql() {
		return odmSql;
	}

	public void setOdmSql(String odmSql) {
		this.odmSql = odmSql;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

}
