/*
 * Stand-in for the metadata library's com.jalrorio.bighead.roe.meta.service.StoreService, written from its callers in this project.
 */
package com.jalrorio.bighead.roe.meta.service;

import com.jalrorio.bighead.roe.meta.common.MetaException;
import com.jalrorio.bighead.roe.meta.entity.bone.TableColumnOrderEntity;

/**
 * Storage metadata: column order of the output tables.
 */
public interface StoreService {

	TableColumnOrderEntity getTableColumnOrder(String tableName) throws MetaException;

}
