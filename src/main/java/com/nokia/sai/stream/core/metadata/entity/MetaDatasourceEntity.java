package com.nokia.sai.stream.core.metadata.entity;

import java.io.Serializable;

/**
 * A datasource known to the metadata service, by code.
 */
public class MetaDatasourceEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String datasourceCode;

	public String getDatasourceCode() {
		return datasourceCode;
	}

	public void setDatasourceCode(String datasourceCode) {
		this.datasourceCode = datasourceCode;
	}

}
