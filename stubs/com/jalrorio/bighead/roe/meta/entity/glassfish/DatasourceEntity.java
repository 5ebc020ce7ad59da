/*
 * Stand-in for the metadata library's com.jalrorio.bighead.roe.meta.entity.glassfish.DatasourceEntity, written from its callers in this project.
 */
package com.jalrorio.bighead.roe.meta.entity.glassfish;

import java.io.Serializable;

/**
 * A datasource, by code.
 */
public class DatasourceEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String datasourceCode;

	public String getDatasourceCode() {
		return datasourceCode;
	}

	public void setDatasourceCode(String datasourceCode) {
		this.datasourceCode = datasourceCode;
	}

}
