package com.nokia.sai.stream.core.metadata.entity;

import java.io.Serializable;

/**
 * Attribute function of a datasource: the function applied from column X to column Y of the
 * service's records, with its extra parameters.
 */
public class DataFileEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String serviceName;
	private int columnX;
	private int columnY;
	private String function;
	private String extPars;

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public int getColumnX() {
		return columnX;
	}

	public void setColumnX(int columnX) {
		this.columnX = columnX;
	}

	public int getColumnY() {
		return columnY;
	}

	public void setColumnY(int columnY) {
		this.columnY = columnY;
	}

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public String getExtPars() {
		return extPars;
	}

	public void setExtPars(String extPars) {
		this.extPars = extPars;
	}

}
