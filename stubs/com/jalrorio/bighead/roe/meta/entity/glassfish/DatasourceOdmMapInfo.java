/*
 * Stand-in for the metadata library's com.jalrorio.bighead.roe.meta.entity.glassfish.DatasourceOdmMapInfo, written from its callers in this project.
 */
package com.jalrorio.bighead.roe.meta.entity.glassfish;

import java.io.Serializable;

/**
 * Link of a datasource attribute to a column of an ODM table.
 */
public class DatasourceOdmMapInfo implements Serializable {

	private static final long serialVersionUID = 1L;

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
