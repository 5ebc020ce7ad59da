/*
 * Stand-in for the metadata library's com.jalrorio.bighead.roe.meta.service.DatasourceService, written from its callers in this project.
 */
package com.jalrorio.bighead.roe.meta.service;

import com.jalrorio.bighead.roe.meta.common.MetaException;
import com.jalrorio.bighead.roe.meta.entity.glassfish.DataFileInfo;
import com.jalrorio.bighead.roe.meta.entity.glassfish.DataSourceAttrInfo;
import com.jalrorio.bighead.roe.meta.entity.glassfish.DatasourceEntity;
import com.jalrorio.bighead.roe.meta.entity.glassfish.DatasourceFieldEntity;
import com.jalrorio.bighead.roe.meta.entity.glassfish.DatasourceOdmInfo;
import com.jalrorio.bighead.roe.meta.entity.glassfish.DatasourceOdmMapInfo;
import com.jalrorio.bighead.roe.meta.entity.glassfish.ExCounterInfo;

import java.util.List;

/**
 * Datasource metadata: datasources, their fields and attributes, attribute functions, ODM tables
 * and ex-counter fields.
 */
public interface DatasourceService {

	List<DatasourceEntity> getDatasourceList() throws MetaException;

	List<DatasourceFieldEntity> getDatasourceFieldListByDatasourceCode(String datasourceCode) throws MetaException;

	List<DataSourceAttrInfo> getDataSourceAttrEntity(String datasourceCode) throws MetaException;

	List<DataFileInfo> getDataFileEntity() throws MetaException;

	List<DatasourceOdmInfo> getDatasourceOdmEntity() throws MetaException;

	List<DatasourceOdmMapInfo> getMetaDatasourceOdmMap(long datasourceAttrOid) throws MetaException;

	List<ExCounterInfo> getExCounterEntity(String exCounterCode) throws MetaException;

}
