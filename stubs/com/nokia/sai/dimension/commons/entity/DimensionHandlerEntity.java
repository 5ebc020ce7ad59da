/*
 * Stand-in for the dimension client library's DimensionHandlerEntity, written from its callers in
 * this project.
 */
package com.nokia.sai.dimension.commons.entity;

/**
 * Names the DimensionService class that handles records of one data class.
 */
public class DimensionHandlerEntity {

	private String dataClassName;
	private String dimensionClassName;

	public String getDataClassName() {
		return dataClassName;
	}

	public void setDataClassName(String dataClassName) {
		this.dataClassName = dataClassName;
	}

	public String getDimensionClassName() {
		return dimensionClassName;
	}

	public void setDimensionClassName(String dimensionClassName) {
		this.dimensionClassName = dimensionClassName;
	}
}
