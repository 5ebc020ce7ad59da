/*
 * Stand-in for the dimension client library's model base, written from the callers of its models
 * in this project.
 */
package com.nokia.sai.dimension.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A row of a dimension table. Setters store a column value; those called with isKey true also
 * make the column a lookup key. The model service fills the oid and the other columns of the
 * matching row. With writeTable on, a key that matches no row is added to the table with a new
 * oid.
 */
public abstract class DimensionModel {

	private final Map<String, Object> values = new LinkedHashMap<String, Object>();
	private final Map<String, Object> keys = new LinkedHashMap<String, Object>();
	private boolean writeTable;

	/**
	 * Makes an empty model of the class.
	 */
	public static Object getInstance(Class<?> clazz) {
		try {
			return clazz.newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("can not create dimension model " + clazz, e);
		}
	}

	public Long getOid() {
		return getLong("oid");
	}

	public boolean isWriteTable() {
		return writeTable;
	}

	public void setWriteTable(boolean writeTable) {
		this.writeTable = writeTable;
	}

	/**
	 * The table name: the simple class name, e.g. Ecell.
	 */
	public String getTableName() {
		return getClass().getSimpleName();
	}

	/**
	 * Key columns and values, in the order they were set.
	 */
	public Map<String, Object> getKeys() {
		return keys;
	}

	/**
	 * Replaces the column values with the given row, keeping the keys.
	 */
	public void fill(Map<String, String> row) {
		values.putAll(row);
	}

	protected void set(String column, Object value, boolean isKey) {
		values.put(column, value);
		if (isKey) {
			keys.put(column, value);
		} else {
			keys.remove(column);
		}
	}

	protected String getString(String column) {
		Object value = values.get(column);
		return value == null ? null : value.toString();
	}

	/**
	 * The column as Long; null when unset or empty.
	 */
	protected Long getLong(String column) {
		Object value = values.get(column);
		if (value == null) {
			return null;
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		String str = value.toString().trim();
		return str.isEmpty() ? null : Long.valueOf(str);
	}
}
