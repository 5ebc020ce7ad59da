/*
 * Stand-in for the HBase helper library's com.nokia.bighead.hbase.entity.HbaseTableDTO, written from its callers in this project.
 */
package com.nokia.bighead.hbase.entity;

/**
 * Description of the HBase table that holds a source's rows for a slice time: its name, its
 * column family and whether it exists.
 */
public class HbaseTableDTO {

	private String tableName;
	private String columnFamily;
	private boolean tableExist;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getColumnFamily() {
		return columnFamily;
	}

	public void setColumnFamily(String columnFamily) {
		this.columnFamily = columnFamily;
	}

	public boolean isTableExist() {
		return tableExist;
	}

	public void setTableExist(boolean tableExist) {
		this.tableExist = tableExist;
	}
}
