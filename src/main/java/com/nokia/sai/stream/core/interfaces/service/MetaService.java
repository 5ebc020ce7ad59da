/*
 * Declares the metadata lookups the stream code uses: from a source code to its xdr, counter and
 * exchange definitions, rules and Java calculation entity, plus datasource fields, files,
 * attributes, ODM maps, external counters, keys and version schemas. Lookups are keyed by a source
 * code, a dest code, a set of codes or an oid. Results come back as single entities, lists, or one
 * map keyed by String, all typed by the entity classes under metadata.entity.
 */
package com.nokia.sai.stream.core.interfaces.service;

import com.nokia.sai.stream.core.entity.MetaDataSourceKeyVoEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.metadata.entity.DataFileEntity;
import com.nokia.sai.stream.core.metadata.entity.DataSourceAttrEntity;
import com.nokia.sai.stream.core.metadata.entity.DatasourceOdmEntity;
import com.nokia.sai.stream.core.metadata.entity.DatasourceOdmMap;
import com.nokia.sai.stream.core.metadata.entity.ExCounterEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaCounterExchangeEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaCounterOutEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaDataSourceFieldEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaDatasourceEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaJavaEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaRuleEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaSource2XdrEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaSourceEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaVerSchemaEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaXdr2CounterEntity;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 元数据接口
 */
public interface MetaService {
    /**
     * Lookups that take destCodes accept a set of codes alongside the source code. Every lookup
     * reports failure as AppException.
     */
    MetaSource2XdrEntity getSource2XdrInfo(String sourceCode, Set<String> destCodes) throws AppException;
    /**
     * Takes one destCode in addition to the set, unlike getSource2XdrInfo.
     */
    MetaXdr2CounterEntity getXdr2CounterInfo(String sourceCode, String destCode, Set<String> destCodes) throws AppException;
    /**
     * Takes its codes as a List rather than a Set, so their order and any duplicates reach the
     * implementation.
     */
    List<MetaCounterExchangeEntity> getCounter2ExchangeInfo(String sourceCode, List<String> codeList) throws AppException;
    List<MetaRuleEntity> getRuleList(String sourceCode, Set<String> destCodes) throws AppException;
    MetaJavaEntity getJavaScript(String sourceCode, Set<String> destCodes) throws AppException;
    /**
     * Needs only the source code and returns its dest codes as a List of strings.
     */
    List<String> getDestCodeListBySourceCode(String sourceCode) throws AppException;
    List<MetaDataSourceFieldEntity> getDatasourceFieldEntity(String sourceCode) throws AppException;
    /**
     * Keyed by destCode alone, with no source code.
     */
    MetaCounterOutEntity getTableColumnOrder(final String destCode) throws AppException;
    String getCounterSliceType(String destCode) throws AppException;
    List<MetaVerSchemaEntity> getVerSchemaList() throws AppException;
    /**
     * Selects a version schema by biz code plus an int biz type; the next method selects one by
     * its int version id.
     */
    MetaVerSchemaEntity getVerSchemaByBizCodeAndBizType(String metaVerSchemaBizCode, int bizType) throws AppException;
    MetaVerSchemaEntity getVerSchemaByVerId(int verId) throws AppException;

    /**
     * Batch lookups: these take sets of codes or oids, or a single datasource oid given as a
     * String, while the ODM map lookup below takes a long oid.
     */
    List<MetaDatasourceEntity> getMetaDatasourceEntity(Set<String> sourceCodeSet) throws AppException;
    List<DataFileEntity> getDataFileEntity(Set<String> datasourceOids) throws AppException;
    List<DataSourceAttrEntity> getDataSourceAttrEntity(String datasourceOid) throws AppException;
    /**
     * The attribute oid is a primitive long, so a null key cannot be passed here.
     */
    List<DatasourceOdmMap> getMetaDatasourceOdmMap(long dataSourceAttrOid) throws AppException;
    List<ExCounterEntity> getExCounterEntity(String dataSourceCode, String exCounterCode) throws AppException;

    /**
     * Unlike the list lookups, returns a Map from String to MetaSourceEntity for the given set of
     * datasource codes.
     */
    Map<String, MetaSourceEntity> getSourceInfo4Access(Set<String> dataSourceCodes) throws AppException;

    /**
     * The two parameterless lookups return whole lists; getMetaDataSourceKeyMapOid takes a long
     * oid and returns strings.
     */
    List<MetaDataSourceKeyVoEntity> getMetaDataSourceKeyInfo() throws AppException;
    List<DatasourceOdmEntity> getDatasourceOdmEntity() throws AppException;
    List<String> getMetaDataSourceKeyMapOid(long oid) throws AppException;
}
