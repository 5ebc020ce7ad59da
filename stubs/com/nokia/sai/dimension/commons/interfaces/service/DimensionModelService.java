/*
 * Stand-in for the dimension client library's DimensionModelService, written from its callers in
 * this project.
 */
package com.nokia.sai.dimension.commons.interfaces.service;

import com.nokia.sai.dimension.commons.exception.AppException;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;

/**
 * Lookups in the dimension tables (models such as Ecell or City) and in ODM tables.
 */
public interface DimensionModelService {

	/**
	 * Looks the model up by the fields set as keys and fills its oid and other columns; the oid
	 * is -1 when no row matches and the model does not write the table.
	 */
	<T> T handleDimension(T model) throws AppException;

	/**
	 * Returns the row of the ODM table with the given key, or null. A non-null odmSql loads the
	 * table first when it is not loaded yet.
	 */
	Object[] handleDimension(String odmName, String odmSql, String key) throws AppException;

	/**
	 * Loads (or reloads) an ODM table with the SQL; the first column of each row is its key.
	 */
	void initOdmDimension(String odmName, String odmSql) throws AppException;

	/**
	 * Returns a map holding the ODM table under its name (an empty table when not loaded).
	 */
	Object2ObjectMap<String, Object2ObjectMap<String, String[]>> getAllOdmMap(String odmName) throws AppException;
}
