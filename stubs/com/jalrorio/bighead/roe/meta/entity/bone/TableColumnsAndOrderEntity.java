/*
 * Stand-in for the metadata library's com.jalrorio.bighead.roe.meta.entity.bone.TableColumnsAndOrderEntity, written from its callers in this project.
 */
package com.jalrorio.bighead.roe.meta.entity.bone;

import java.io.Serializable;

/**
 * Order of one table column.
 */
public class TableColumnsAndOrderEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private int columnOrder;

	public int getColumnOrder() {
		return columnOrder;
	}

	public void setColumnOrder(int columnOrder) {
		this.columnOrder = columnOrder;
	}

}
