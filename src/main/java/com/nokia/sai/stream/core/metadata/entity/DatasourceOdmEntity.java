/*
 * Serializable holder for one ODM record: a long oid, a name, an SQL text and a status string,
 * with plain getters and setters.
 */
package com.nokia.sai.stream.core.metadata.entity;

import java.io.Serializable;

public class DatasourceOdmEntity implements Serializable{
	private static final long serialVersionUID = -400557210826826836L;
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
	/**
	 * Lists all four fields, so the full SQL text appears in any log line that prints this entity.
	 */
	@Override
	public String toString() {
		return "DatasourceOdmEntity:[oid:"+oid+",odmName:"+odmName+",odmSql:"+odmSql+",status:"+status+"]";
	}
	
	

}
