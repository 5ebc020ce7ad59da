/*
 * Serializable link record of long fields only: its own oid, a datasource attribute oid, an ODM
 * oid, a column index and a status. It is the element type MetaService.getMetaDatasourceOdmMap
 * returns for a long attribute oid.
 */
package com.nokia.sai.stream.core.metadata.entity;

import java.io.Serializable;

public class DatasourceOdmMap implements Serializable{

	private static final long serialVersionUID = -8551312454097786318L;
	
	/**
	 * All fields are primitives, so an unset one reads as 0, never null.
	 */
	private long oid;
	private long datasourceAttrOid;
	private long datasourceOdmOid;
	private long odmColIndex;
	private long status;
	public long getOid() {
		return oid;
	}
	public void setOid(long oid) {
		this.oid = oid;
	}
	public long getDatasourceAttrOid() {
		return datasourceAttrOid;
	}
	public void setDatasourceAttrOid(long datasourceAttrOid) {
		this.datasourceAttrOid = datasourceAttrOid;
	}
	public long getDatasourceOdmOid() {
		return datasourceOdmOid;
	}
	public void setDatasourceOdmOid(long datasourceOdmOid) {
		this.datasourceOdmOid = datasourceOdmOid;
	}
	public long getOdmColIndex() {
		return odmColIndex;
	}
	public void setOdmColIndex(long odmColIndex) {
		this.odmColIndex = odmColIndex;
	}
	public long getStatus() {
		return status;
	}
	public void setStatus(long status) {
		this.status = status;
	}
	
	

}
