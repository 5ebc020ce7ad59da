/*
 * Turns metadata fetched from external service objects into this module's own entity types. Each
 * method gets its service through a MetaServiceUtil getter, makes one query, and converts the
 * answer either through a DataProcessUtil helper or by copying fields by hand. Almost every method
 * catches any Exception and rethrows it as an AppException with the original as its cause; most of
 * them log it first. The methods share no state except the static logger and can be called in any
 * order. getXdr2CounterInfo carries the real logic: it matches a counter's dimension and count
 * names against a source's attributes, fields and count attributes to map each output position to
 * a source position.
 */
package com.nokia.sai.stream.core.metadata.service;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.MetaDataSourceKeyVoEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.service.MetaService;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.entity.DataFileEntity;
import com.nokia.sai.stream.core.metadata.entity.DataSourceAttrEntity;
import com.nokia.sai.stream.core.metadata.entity.DatasourceOdmEntity;
import com.nokia.sai.stream.core.metadata.entity.DatasourceOdmMap;
import com.nokia.sai.stream.core.metadata.entity.ExCounterEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaCountAttrEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaCounter2KpiEntity;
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
import com.nokia.sai.stream.core.metadata.util.DataProcessUtil;
import com.nokia.sai.stream.core.metadata.util.MetaServiceUtil;
import com.jalrorio.bighead.roe.meta.entity.bone.Counter2KpiStormEntity;
import com.jalrorio.bighead.roe.meta.entity.bone.CounterExchangeStormEntity;
import com.jalrorio.bighead.roe.meta.entity.bone.JavaStringEntity;
import com.jalrorio.bighead.roe.meta.entity.bone.RuleStringEntity;
import com.jalrorio.bighead.roe.meta.entity.bone.TableColumnOrderEntity;
import com.jalrorio.bighead.roe.meta.entity.bone.TableColumnsAndOrderEntity;
import com.jalrorio.bighead.roe.meta.entity.glassfish.DataFileInfo;
import com.jalrorio.bighead.roe.meta.entity.glassfish.DataSourceAttrInfo;
import com.jalrorio.bighead.roe.meta.entity.glassfish.DatasourceEntity;
import com.jalrorio.bighead.roe.meta.entity.glassfish.DatasourceFieldEntity;
import com.jalrorio.bighead.roe.meta.entity.glassfish.DatasourceOdmInfo;
import com.jalrorio.bighead.roe.meta.entity.glassfish.DatasourceOdmMapInfo;
import com.jalrorio.bighead.roe.meta.entity.glassfish.ExCounterInfo;
import com.jalrorio.bighead.roe.meta.entity.glassfish.SourceInfo;
import com.jalrorio.bighead.roe.meta.entity.sbone.CountAttrEntity;
import com.jalrorio.bighead.roe.meta.entity.sbone.CountStoreEntity;
import com.jalrorio.bighead.roe.meta.entity.sbone.CounterInfo4StormEntity;
import com.jalrorio.bighead.roe.meta.entity.sbone.SourceAttrEntity;
import com.jalrorio.bighead.roe.meta.entity.sbone.SourceFieldEntity;
import com.jalrorio.bighead.roe.meta.entity.sbone.SourceInfo4StormEntity;
import com.jalrorio.bighead.roe.meta.entity.share.VerSchemaEntity;
import com.jalrorio.bighead.roe.meta.service.CounterService;
import com.jalrorio.bighead.roe.meta.service.DatasourceService;
import com.jalrorio.bighead.roe.meta.service.OutputShareService;
import com.jalrorio.bighead.roe.meta.service.RuleService;
import com.jalrorio.bighead.roe.meta.service.SourceService;
import com.jalrorio.bighead.roe.meta.service.StoreService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements MetaService with no instance fields, so one instance can serve any number of callers;
 * every call looks up its service through MetaServiceUtil again instead of keeping one.
 */
public class MetaServiceImpl implements MetaService {

    /**
     * Shared by every method to log a failure before it is rethrown; several methods rethrow
     * without logging, so their errors show up only in the caller's handling of the AppException.
     */
    private static final AppLogger logger = AppLoggerFactory.getLogger(MetaServiceImpl.class);


    /**
     * Fetches the source description, filtered by the given destination codes, and leaves its
     * conversion to DataProcessUtil, which also receives sourceCode; a failure in either step
     * reaches the caller as an AppException.
     */
    @Override
    public MetaSource2XdrEntity getSource2XdrInfo(String sourceCode, Set<String> destCodes) throws AppException {
        try {
            SourceService service = MetaServiceUtil.getSourceService();
            SourceInfo4StormEntity entity = service.getSourceInfo4Storm(sourceCode, destCodes);
            return DataProcessUtil.getMetaSource2XdrEntity(entity, sourceCode);
        } catch (Exception e) {
            logger.error("MetaServiceImpl getSource2XdrInfo error ! ", e);
            throw new AppException("MetaServiceImpl getSource2XdrInfo error ! ", e);
        }
    }

    /**
     * Builds the mapping from source record positions to counter output positions for one
     * destination. In direct-output mode every entry of attrOrderList becomes a dimension and
     * countList stays empty. Otherwise dimOrderList fills dimList and countOrderList fills
     * countList. Each entry records its output index (arrIndex), its index in the source record
     * (xdrArrIndex), its name, its type and its column name. A name that cannot be matched stops
     * the whole build with an AppException.
     */
    @Override
    public MetaXdr2CounterEntity getXdr2CounterInfo(String sourceCode, String destCode, Set<String> destCodes) throws AppException {
        try {
            CounterService counterService = MetaServiceUtil.getCounterService();
            CounterInfo4StormEntity counterInfo = counterService.getCounterInfo4Storm(destCode);
            List<MetaCountAttrEntity> dimList = new ArrayList<>();
            List<MetaCountAttrEntity> countList = new ArrayList<>();
            MetaXdr2CounterEntity result = new MetaXdr2CounterEntity();
            // The empty lists are attached to the result before they are filled; the loops below
            // add to these same list objects, so the result is complete once the loops end.
            result.setDimList(dimList);
            result.setCountList(countList);
            result.setDestCode(destCode);
            // A null counterInfo fails here with a NullPointerException, which the catch at the
            // end turns into an AppException.
            result.setDestOid(counterInfo.getDestOid());
            result.setSliceType(counterInfo.getSliceType());
            result.setTableOid(counterInfo.getTableOid());
            result.setSliceTimeIndex(counterInfo.getSliceTimeIndex());
            // Reused by every loop below and reset to false before each lookup, so one entry's
            // match never leaks into the next.
            boolean isFound = false;
            MetaCountAttrEntity countAttr;
            SourceService sourceService = MetaServiceUtil.getSourceService();
            // The counter comes from destCode alone, while the source definition is filtered by
            // the whole destCodes set; the names in the counter's order lists must exist in this
            // filtered source.
            SourceInfo4StormEntity sourceInfo4StormEntity = sourceService.getSourceInfo4Storm(sourceCode, destCodes);
            List<SourceFieldEntity> tmpSourceFieldList = sourceInfo4StormEntity.getSourceFieldList();
            List<SourceAttrEntity> tmpSourceAttrList = sourceInfo4StormEntity.getSourceAttrList();
            // Count attributes are read only in the non-direct branch; direct output resolves
            // every entry against attributes and fields alone.
            List<CountAttrEntity> tmpCountAttrList = sourceInfo4StormEntity.getCountAttrList();
            // Direct output treats every column in attrOrderList as a dimension, and no
            // aggregation type is copied.
            if (counterInfo.isDirectOutput()) {
                // i is the position within attrOrderList and becomes arrIndex; it advances for
                // every entry, sliceTime included, so the indices stay dense and follow the
                // counter's order.
                int i = 0;
                for (CountStoreEntity countStoreEntity : counterInfo.getAttrOrderList()) {
                    String dimName = countStoreEntity.getAttrName();
                    String dimColumnName = countStoreEntity.getColumnName();
                    // The slice time column matches case-insensitively and has no position in the
                    // source record, so xdrArrIndex is set to -1, its type is fixed to Long and
                    // its name is stored as "sliceTime" whatever its case in the metadata. For
                    // example, the order [SLICETIME, cell] gives sliceTime at arrIndex 0 with
                    // xdrArrIndex -1, and cell at arrIndex 1.
                    if ("sliceTime".equalsIgnoreCase(dimName)) {
                        result.setExistSliceTimeDim(true);
                        countAttr = new MetaCountAttrEntity();
                        countAttr.setArrIndex(i);
                        countAttr.setXdrArrIndex(-1);
                        countAttr.setAttrName("sliceTime");
                        countAttr.setDataType("Long");
                        countAttr.setColumnName(dimColumnName);
                        dimList.add(countAttr);
                    } else {
                        // look the dimension up in the source attributes first, then in the source fields
                        isFound = false;
                        // A null attribute list simply skips this step, so resolution falls
                        // through to the source fields.
                        if (tmpSourceAttrList != null) {
                            for (SourceAttrEntity tmpSourceAttr : tmpSourceAttrList) {
                                // Names must match exactly, case included, and the break keeps
                                // only the first matching attribute, so later duplicates of the
                                // same name are ignored.
                                if (dimName.equals(tmpSourceAttr.getAttrName())) {
                                    isFound = true;
                                    countAttr = new MetaCountAttrEntity();
                                    countAttr.setArrIndex(i);
                                    countAttr.setXdrArrIndex(tmpSourceAttr.getArrIndex());
                                    countAttr.setAttrName(tmpSourceAttr.getAttrName());
                                    countAttr.setDataType(tmpSourceAttr.getDataType());
                                    countAttr.setColumnName(dimColumnName);
                                    dimList.add(countAttr);
                                    break;
                                }
                            }
                        }
                        // Fields are searched only if no attribute matched, so a name that appears
                        // in both lists takes the attribute's index and type. For example, "cell"
                        // found as an attribute with arrIndex 7 at order position 1 yields
                        // arrIndex 1 and xdrArrIndex 7.
                        if (isFound == false) {
                            for (SourceFieldEntity tmpSourceField : tmpSourceFieldList) {
                                if (dimName.equals(tmpSourceField.getAttrName())) {
                                    isFound = true;
                                    countAttr = new MetaCountAttrEntity();
                                    countAttr.setArrIndex(i);
                                    countAttr.setXdrArrIndex(tmpSourceField.getArrIndex());
                                    countAttr.setAttrName(tmpSourceField.getAttrName());
                                    countAttr.setDataType(tmpSourceField.getDataType());
                                    countAttr.setColumnName(dimColumnName);
                                    dimList.add(countAttr);
                                    break;
                                }
                            }
                        }
                        // Reached only when neither list has the name; the message carries
                        // destCode and the missing name so the faulty metadata can be found.
                        if (isFound == false) {
                            StringBuilder err = Constants.getLocalStringBuilder();
                            err.append("The dimension name of counter cannot be found in the definition of source!").append("\n");
                            err.append("destCode=").append(counterInfo.getDestCode()).append("\n");
                            err.append("dimension name=").append(dimName);
                            // This AppException is caught by the catch at the end of the method
                            // and wrapped again under a generic message, so callers find the
                            // detailed text in the cause.
                            throw new AppException(err.toString());
                        }
                    }
                    // Incremented after either branch, so each order entry uses exactly one output
                    // index.
                    i++;
                }
            } else {
                // Non-direct output: dimensions come from dimOrderList and are resolved by the
                // same rules as above, and counts are handled separately below.
                int i = 0;
                for (CountStoreEntity countStoreEntity : counterInfo.getDimOrderList()) {
                    String dimName = countStoreEntity.getAttrName();
                    String dimColumnName = countStoreEntity.getColumnName();
                    // Same slice time handling as in the direct branch: case-insensitive match,
                    // xdrArrIndex -1, type Long.
                    if ("sliceTime".equalsIgnoreCase(dimName)) {
                        result.setExistSliceTimeDim(true);
                        countAttr = new MetaCountAttrEntity();
                        countAttr.setArrIndex(i);
                        countAttr.setXdrArrIndex(-1);
                        countAttr.setAttrName("sliceTime");
                        countAttr.setDataType("Long");
                        countAttr.setColumnName(dimColumnName);
                        dimList.add(countAttr);
                    } else {
                        // look the dimension up in the source attributes first, then in the source fields
                        isFound = false;
                        // Attributes are tried first and a null list is skipped, matching the
                        // direct branch.
                        if (tmpSourceAttrList != null) {
                            for (SourceAttrEntity tmpSourceAttr : tmpSourceAttrList) {
                                if (dimName.equals(tmpSourceAttr.getAttrName())) {
                                    isFound = true;
                                    countAttr = new MetaCountAttrEntity();
                                    countAttr.setArrIndex(i);
                                    countAttr.setXdrArrIndex(tmpSourceAttr.getArrIndex());
                                    countAttr.setAttrName(tmpSourceAttr.getAttrName());
                                    countAttr.setDataType(tmpSourceAttr.getDataType());
                                    countAttr.setColumnName(dimColumnName);
                                    dimList.add(countAttr);
                                    break;
                                }
                            }
                        }
                        // Field fallback with exact, case-sensitive names and first match only.
                        if (isFound == false) {
                            for (SourceFieldEntity tmpSourceField : tmpSourceFieldList) {
                                if (dimName.equals(tmpSourceField.getAttrName())) {
                                    isFound = true;
                                    countAttr = new MetaCountAttrEntity();
                                    countAttr.setArrIndex(i);
                                    countAttr.setXdrArrIndex(tmpSourceField.getArrIndex());
                                    countAttr.setAttrName(tmpSourceField.getAttrName());
                                    countAttr.setDataType(tmpSourceField.getDataType());
                                    countAttr.setColumnName(dimColumnName);
                                    dimList.add(countAttr);
                                    break;
                                }
                            }
                        }
                        // An unresolved dimension aborts the whole build rather than leaving a gap
                        // in dimList.
                        if (isFound == false) {
                            StringBuilder err = Constants.getLocalStringBuilder();
                            err.append("The dimension name of counter cannot be found in the definition of source!").append("\n");
                            err.append("destCode=").append(counterInfo.getDestCode()).append("\n");
                            err.append("dimension name=").append(dimName);
                            throw new AppException(err.toString());
                        }
                    }
                    i++;
                }
                // Count indices start again at 0, apart from the dimension indices; for example,
                // with three dimensions and two counts the counts get arrIndex 0 and 1, not 3 and
                // 4.
                int j = 0;
                // Each count name is resolved only against the source's count attributes, never
                // against its plain attributes or fields.
                for (CountStoreEntity countStoreEntity : counterInfo.getCountOrderList()) {
                    String countName = countStoreEntity.getAttrName();
                    String countColumnName = countStoreEntity.getColumnName();
                    isFound = false;
                    for (CountAttrEntity tmpCountAttr : tmpCountAttrList) {
                        if (countName.equals(tmpCountAttr.getAttrName())) {
                            isFound = true;
                            countAttr = new MetaCountAttrEntity();
                            countAttr.setArrIndex(j);
                            countAttr.setXdrArrIndex(tmpCountAttr.getArrIndex());
                            countAttr.setAttrName(tmpCountAttr.getAttrName());
                            countAttr.setDataType(tmpCountAttr.getDataType());
                            // Only counts take an aggregation type; dimension entries leave it
                            // unset.
                            countAttr.setAggrType(tmpCountAttr.getAggrType());
                            countAttr.setColumnName(countColumnName);
                            countList.add(countAttr);
                            break;
                        }
                    }
                    // A count missing from the source's count attributes aborts the build with the
                    // count name and destCode in the message.
                    if (isFound == false) {
                        StringBuilder err = Constants.getLocalStringBuilder();
                        err.append("The count name of counter cannot be found in the definition of source!").append("\n");
                        err.append("destCode=").append(counterInfo.getDestCode()).append("\n");
                        err.append("count name=").append(countName);
                        throw new AppException(err.toString());
                    }
                    // Advances once per count entry, so countList indices follow countOrderList.
                    j++;
                }
            }
            return result;
        } catch (Exception e) {
            // Also catches the AppExceptions thrown above for missing names; these are logged and
            // wrapped once more.
            logger.error("MetaServiceImpl getXdr2CounterInfo error ! ", e);
            throw new AppException("MetaServiceImpl getXdr2CounterInfo error ! ", e);
        }
    }

    /**
     * Converts each exchange description for a destination, limited to the given table names, into
     * a MetaCounterExchangeEntity. Table oid, table name, slice type and slice time index are
     * copied, and the dimension, count and sorted calculated-KPI lists are rebuilt entry by entry
     * with the same eight fields. Failures are wrapped without being logged.
     */
    @Override
    public List<MetaCounterExchangeEntity> getCounter2ExchangeInfo(String destCode, List<String> fTableNameList) throws AppException {
        try {
            CounterService service = MetaServiceUtil.getCounterService();
            // The result keeps the service's order, one output entity for each exchange entity.
            List<CounterExchangeStormEntity> list = service.getCounterExchange4Storm(destCode, fTableNameList);
            MetaCounterExchangeEntity exchangeEntity;
            MetaCounter2KpiEntity dimEntity;
            List<MetaCounterExchangeEntity> result = new ArrayList<>();
            List<Counter2KpiStormEntity> tmpDimList, tmpCountList, tmpSortCalcKpiList;
            List<MetaCounter2KpiEntity> dimList, countList;
            List<MetaCounter2KpiEntity> sortCalcKpiList;
            for (CounterExchangeStormEntity tmpExchangeEntity : list) {
                exchangeEntity = new MetaCounterExchangeEntity();
                exchangeEntity.setTableOid(tmpExchangeEntity.getTableOid());
                exchangeEntity.setfTableName(tmpExchangeEntity.getfTableName());
                exchangeEntity.setSliceType(tmpExchangeEntity.getSliceType());
                exchangeEntity.setSliceTimeIndex(tmpExchangeEntity.getSliceTimeIndex());
                dimList = new ArrayList<>();
                tmpDimList = tmpExchangeEntity.getDimExchangeList();
                // Each dimension entry is copied into a new MetaCounter2KpiEntity; the index pair
                // (countArrIndex, kpiArrIndex) maps a counter position to a KPI position.
                for (Counter2KpiStormEntity tmpDimEntity : tmpDimList) {
                    dimEntity = new MetaCounter2KpiEntity();
                    dimEntity.setCountArrIndex(tmpDimEntity.getCountArrIndex());
                    dimEntity.setKpiArrIndex(tmpDimEntity.getKpiArrIndex());
                    dimEntity.setKpiCode(tmpDimEntity.getKpiCode());
                    dimEntity.setDataType(tmpDimEntity.getDataType());
                    dimEntity.setSliceTime(tmpDimEntity.isSliceTime());
                    dimEntity.setAggrType(tmpDimEntity.getAggrType());
                    dimEntity.setCalc(tmpDimEntity.isCalc());
                    dimEntity.setFormula(tmpDimEntity.getFormula());
                    dimList.add(dimEntity);
                }
                exchangeEntity.setDimExchangeList(dimList);
                countList = new ArrayList<>();
                tmpCountList = tmpExchangeEntity.getCountExchangeList();
                // Count entries are copied with exactly the same fields as dimensions; only the
                // list they land in differs.
                for (Counter2KpiStormEntity tmpCountEntity : tmpCountList) {
                    MetaCounter2KpiEntity countEntity = new MetaCounter2KpiEntity();
                    countEntity.setCountArrIndex(tmpCountEntity.getCountArrIndex());
                    countEntity.setKpiArrIndex(tmpCountEntity.getKpiArrIndex());
                    countEntity.setKpiCode(tmpCountEntity.getKpiCode());
                    countEntity.setDataType(tmpCountEntity.getDataType());
                    countEntity.setSliceTime(tmpCountEntity.isSliceTime());
                    countEntity.setAggrType(tmpCountEntity.getAggrType());
                    countEntity.setCalc(tmpCountEntity.isCalc());
                    countEntity.setFormula(tmpCountEntity.getFormula());
                    countList.add(countEntity);
                }
                exchangeEntity.setCountExchangeList(countList);
                sortCalcKpiList = new ArrayList<>();
                tmpSortCalcKpiList = tmpExchangeEntity.getSortCalcKpiList();
                // A null sorted KPI list from the service becomes an empty list, so callers always
                // get a non-null sortCalcKpiList.
                if (tmpSortCalcKpiList != null) {
                    for (Counter2KpiStormEntity tmpSortCalcKpiEntity : tmpSortCalcKpiList) {
                        MetaCounter2KpiEntity sortCalcKpiEntity = new MetaCounter2KpiEntity();
                        sortCalcKpiEntity.setCountArrIndex(tmpSortCalcKpiEntity.getCountArrIndex());
                        sortCalcKpiEntity.setKpiArrIndex(tmpSortCalcKpiEntity.getKpiArrIndex());
                        sortCalcKpiEntity.setKpiCode(tmpSortCalcKpiEntity.getKpiCode());
                        sortCalcKpiEntity.setDataType(tmpSortCalcKpiEntity.getDataType());
                        sortCalcKpiEntity.setSliceTime(tmpSortCalcKpiEntity.isSliceTime());
                        sortCalcKpiEntity.setAggrType(tmpSortCalcKpiEntity.getAggrType());
                        sortCalcKpiEntity.setCalc(tmpSortCalcKpiEntity.isCalc());
                        sortCalcKpiEntity.setFormula(tmpSortCalcKpiEntity.getFormula());
                        sortCalcKpiList.add(sortCalcKpiEntity);
                    }
                }
                exchangeEntity.setSortCalcKpiList(sortCalcKpiList);
                result.add(exchangeEntity);
            }
            return result;
        } catch (Exception e) {
            // Wraps the failure without logging it.
            throw new AppException("MetaServiceImpl getCounter2ExchangeInfo error ! ", e);
        }
    }

    /**
     * Returns one MetaRuleEntity for each rule text that the service produces for the source and
     * destination codes, in the service's order.
     */
    @Override
    public List<MetaRuleEntity> getRuleList(String sourceCode, Set<String> destCodes) throws AppException {
        try {
            RuleService service = MetaServiceUtil.getRuleService();
            // Each returned item holds the rule text and an object that carries the rule name;
            // both are read below.
            List<RuleStringEntity> ruleList = service.getRuleDrlBySourceCode4StormUnit(sourceCode, destCodes);
            List<MetaRuleEntity> result = new ArrayList<>();
            MetaRuleEntity entity;
            for (RuleStringEntity rule : ruleList) {
                entity = new MetaRuleEntity();
                // A null NewDrlEntity on any rule raises a NullPointerException here, which
                // becomes an AppException for the whole list.
                entity.setRuleName(rule.getNewDrlEntity().getRuleName());
                entity.setRuleDrl(rule.getDrlString());
                result.add(entity);
            }
            return result;
        } catch (Exception e) {
            logger.error("MetaServiceImpl getRuleList error : ", e);
            throw new AppException("MetaServiceImpl getRuleList error ! ", e);
        }
    }

    /**
     * Joins the calculation code of every destination into one string. For source S and
     * destinations D1 and D2 the text is "// *** S ===>> D1", then the line _destCode = "D1"; then
     * D1's code, then the same for D2. An empty list gives an empty string, never null.
     */
    @Override
    public MetaJavaEntity getJavaScript(String sourceCode, Set<String> destCodes) throws AppException {
        try {
            RuleService service = MetaServiceUtil.getRuleService();
            List<JavaStringEntity> javaList = service.getJavaStringBySourceCode4StormUnit(sourceCode, destCodes);
            // One builder collects all blocks; blocks come in the service's order.
            StringBuilder sb = new StringBuilder();
            for (JavaStringEntity java : javaList) {
                // This marker line is emitted as a comment, so it only labels the block and does
                // nothing when the text runs.
                sb.append("// *** ").append(sourceCode).append(" ===>> ").append(java.getDestCode()).append("\n");
                // The assignment comes right before the block's own code, so that code sees the
                // destination it belongs to; a later block assigns it again.
                sb.append("_destCode = \"").append(java.getDestCode()).append("\"; \n");
                // Nothing is appended after the calculation text, so any line break between blocks
                // must come from that text itself.
                sb.append(java.getCalculateString());
            }
            // The result holds the given sourceCode and the joined text.
            MetaJavaEntity result = new MetaJavaEntity();
            result.setSourceCode(sourceCode);
            result.setCalculateString(sb.toString());
            return result;
        } catch (Exception e) {
            logger.error("MetaServiceImpl getJavaList error; ", e);
            throw new AppException("MetaServiceImpl getJavaList error; ", e);
        }
    }

    /**
     * Passes the service's list of destination codes for the source through unchanged.
     */
    @Override
    public List<String> getDestCodeListBySourceCode(String sourceCode) throws AppException {
        try {
            SourceService service = MetaServiceUtil.getSourceService();
            // The list is returned as received, with no copy and no null check.
            List<String> result = service.getDestCodeListBySourceCode(sourceCode);
            return result;
        } catch (Exception e) {
            logger.error("MetaServiceImpl getDestCodeListBySourceCode error : ", e);
            throw new AppException("MetaServiceImpl getDestCodeListBySourceCode error ! ", e);
        }
    }

    /**
     * Fetches the service's datasource list and converts it with DataProcessUtil.
     */
    @Override
    public List<MetaDatasourceEntity> getMetaDatasourceEntity(Set<String> dataSourceCodes) throws AppException {
        try {
            DatasourceService service = MetaServiceUtil.getDatasourceService();
            // The service call takes no arguments, so what is converted is whatever list it
            // returns.
            List<DatasourceEntity> dsList = service.getDatasourceList();
            List<MetaDatasourceEntity> result = DataProcessUtil.getMetaDatasourceEntityList(dsList);
            return result;
        } catch (Exception e) {
            logger.error("MetaServiceImpl getMetaDatasourceEntity error : ", e);
            throw new AppException("MetaServiceImpl getMetaDatasourceEntity error ! ", e);
        }
    }

    /**
     * Converts the field definitions of one datasource.
     */
    @Override
    public List<MetaDataSourceFieldEntity> getDatasourceFieldEntity(String datasourceCode) throws AppException {
        try {
            DatasourceService service = MetaServiceUtil.getDatasourceService();
            List<DatasourceFieldEntity> fieldList = service.getDatasourceFieldListByDatasourceCode(datasourceCode);
            List<MetaDataSourceFieldEntity> result = DataProcessUtil.getMetaDataSourceFieldEntityList(fieldList);
            return result;
        } catch (Exception e) {
            // Puts datasourceCode into the message so the failing datasource can be identified;
            // this path does not log.
            throw new AppException("MetaServiceImpl serviceName:" + datasourceCode + " getDatasourceFieldEntity error : ", e);
        }
    }

    /**
     * Converts the service's ODM entities for datasources into local DatasourceOdmEntity objects.
     */
    @Override
    public List<DatasourceOdmEntity> getDatasourceOdmEntity() throws AppException {
        try {
            DatasourceService service = MetaServiceUtil.getDatasourceService();
            List<DatasourceOdmInfo> odmList = service.getDatasourceOdmEntity();
            List<DatasourceOdmEntity> result = DataProcessUtil.getDatasourceOdmEntityList(odmList);
            return result;
        } catch (Exception e) {
            logger.error("MetaServiceImpl getDatasourceOdmEntity error : ", e);
            throw new AppException("MetaServiceImpl getDatasourceOdmEntity error ! ", e);
        }
    }

    /**
     * Keeps only the data file entries whose service name equals one of the given codes, then
     * converts them.
     */
    @Override
    public List<DataFileEntity> getDataFileEntity(Set<String> dataSourceCodes) throws AppException {
        try {
            DatasourceService service = MetaServiceUtil.getDatasourceService();
            List<DataFileInfo> attrFuncList = service.getDataFileEntity();
            // Collects the matches; if the service returns null or an empty list, this stays empty
            // and the converter receives an empty list.
            List<DataFileInfo> tmpList = new ArrayList<>();
            if (attrFuncList != null && attrFuncList.size() > 0) {
                // The outer loop runs over the codes, so matches are grouped by code. Codes {A, B}
                // and entries [A1, B1, A2] give A1, A2, B1 when the set yields A first.
                for (String code : dataSourceCodes) {
                    for (DataFileInfo info : attrFuncList) {
                        // Matching is exact and case-sensitive; since the codes are distinct, an
                        // entry can match at most one of them and is added at most once.
                        if (info.getServiceName().equals(code)) {
                            tmpList.add(info);
                        }
                    }
                }
            }
            // The filtered list is converted only after all codes have been checked.
            List<DataFileEntity> result = DataProcessUtil.getDataFileEntityList(tmpList);
            return result;
        } catch (Exception e) {
            logger.error("MetaServiceImpl getDataFileEntity error : ", e);
            throw new AppException("MetaServiceImpl getDataFileEntity error ! ", e);
        }
    }

    @Override
    public List<DataSourceAttrEntity> getDataSourceAttrEntity(String datasourceCode) throws AppException {
        try {
            DatasourceService service = MetaServiceUtil.getDatasourceService();
            List<DataSourceAttrInfo> dataSourceAttrList = service.getDataSourceAttrEntity(datasourceCode);
            List<DataSourceAttrEntity> result = DataProcessUtil.getDataSourceAttrEntityList(dataSourceAttrList);
            return result;
        } catch (Exception e) {
            logger.error("MetaServiceImpl getDataSourceAttrEntity error : ", e);
            throw new AppException("MetaServiceImpl getDataSourceAttrEntity error ! ", e);
        }
    }

    @Override
    public List<MetaDataSourceKeyVoEntity> getMetaDataSourceKeyInfo() throws AppException {
        return null;
    }

    @Override
    public List<String> getMetaDataSourceKeyMapOid(long dataSourceAttrOid) throws AppException {
        return null;
    }

    /**
     * Fetches and converts the ODM mappings for one datasource attribute oid.
     */
    @Override
    public List<DatasourceOdmMap> getMetaDatasourceOdmMap(long dataSourceAttrOid) throws AppException {
        try {
            DatasourceService service = MetaServiceUtil.getDatasourceService();
            List<DatasourceOdmMapInfo> datasourceOdmMapList = service.getMetaDatasourceOdmMap(dataSourceAttrOid);
            List<DatasourceOdmMap> result = DataProcessUtil.getDatasourceOdmMapList(datasourceOdmMapList);
            return result;
        } catch (Exception e) {
            logger.error("MetaServiceImpl getMetaDatasourceOdmMap error : ", e);
            throw new AppException("MetaServiceImpl getMetaDatasourceOdmMap error ! ", e);
        }
    }

    /**
     * Looks the entries up by exCounterCode and converts the list.
     */
    @Override
    public List<ExCounterEntity> getExCounterEntity(String dataSourceCode, String exCounterCode) throws AppException {
        try {
            DatasourceService service = MetaServiceUtil.getDatasourceService();
            // The service returns a List despite the variable's name; it is handed on to the
            // converter as is.
            List<ExCounterInfo> exCounterEntityMap = service.getExCounterEntity(exCounterCode);
            List<ExCounterEntity> result = DataProcessUtil.getExCounterEntityList(exCounterEntityMap);
            return result;
        } catch (Exception e) {
            logger.error("MetaServiceImpl getExCounterEntity error : ", e);
            throw new AppException("MetaServiceImpl getExCounterEntity error ! ", e);
        }
    }

    /**
     * Converts the source descriptions that the service returns into a map; how the map is keyed
     * is up to DataProcessUtil.getMetaSourceEntityMap.
     */
    @Override
    public Map<String, MetaSourceEntity> getSourceInfo4Access(Set<String> dataSourceCodes) throws AppException {
        try {
            SourceService service = MetaServiceUtil.getSourceService();
            List<SourceInfo> sourceInfos = service.getSourceInfo4Access();
            // The conversion output is returned directly.
            Map<String, MetaSourceEntity> result = DataProcessUtil.getMetaSourceEntityMap(sourceInfos);
            return result;
        } catch (Exception e) {
            logger.error("MetaServiceImpl getSourceInfo4Access error : ", e);
            throw new AppException("MetaServiceImpl getSourceInfo4Access error ! ", e);
        }
    }

    /**
     * Reduces a table's column layout to its oid, its slice type and two lists of column orders,
     * one for dimensions and one for values. A null entity or list fails with a
     * NullPointerException, which is wrapped.
     */
    @Override
    public MetaCounterOutEntity getTableColumnOrder(String tableName) throws AppException {
        try {
            StoreService service = MetaServiceUtil.getStoreService();
            TableColumnOrderEntity entity = service.getTableColumnOrder(tableName);
            MetaCounterOutEntity result = new MetaCounterOutEntity();
            // Value column orders are stored as the result's count order list.
            List<Short> dimOrderList = new ArrayList<>();
            List<Short> valueOrderList = new ArrayList<>();
            result.setTableOid(entity.getTableOid());
            result.setSliceType(entity.getSliceType());
            // Both lists are attached before the loops fill them, and the result holds these same
            // list objects.
            result.setDimOrderList(dimOrderList);
            result.setCountOrderList(valueOrderList);
            // Orders are kept in the order of the service's dimension list.
            for (TableColumnsAndOrderEntity tmp : entity.getDimList()) {
                // Each column order is cast to short, the element type of the result lists.
                dimOrderList.add((short) tmp.getColumnOrder());
            }
            for (TableColumnsAndOrderEntity tmp : entity.getValueList()) {
                valueOrderList.add((short) tmp.getColumnOrder());
            }
            return result;
        } catch (Exception e) {
            throw new AppException("MetaServiceImpl getTableColumnOrderList error ! ", e);
        }
    }

    /**
     * Returns the slice type string that getCounterSliceType4HBone gives for the destination,
     * unchanged.
     */
    @Override
    public String getCounterSliceType(String destCode) throws AppException {
        try {
            CounterService service = MetaServiceUtil.getCounterService();
            // The value is passed through as is, null included.
            return service.getCounterSliceType4HBone(destCode);
        } catch (Exception e) {
            throw new AppException("MetaServiceImpl getCounteSliceType error ! ", e);
        }
    }

    /**
     * Converts every version schema the service returns, through DataProcessUtil.
     */
    @Override
    public List<MetaVerSchemaEntity> getVerSchemaList() throws AppException {
        try {
            OutputShareService service = MetaServiceUtil.getOutputShareService();
            List<VerSchemaEntity> tmpList = service.getVerSchemaList();
            // Failures are wrapped under a message naming a different method, with the cause kept.
            return DataProcessUtil.getMetaVerSchemaEntityList(tmpList);
        } catch (Exception e) {
            throw new AppException("MetaServiceImpl getVerSchemaByVerId error ! ", e);
        }
    }

    /**
     * Copies one version schema into a MetaVerSchemaEntity; a null from the service fails at the
     * first getter and becomes an AppException.
     */
    @Override
    public MetaVerSchemaEntity getVerSchemaByBizCodeAndBizType(String bizCode, int bizType) throws AppException {
        try {
            OutputShareService service = MetaServiceUtil.getOutputShareService();
            VerSchemaEntity tmp = service.getVerSchemaByBizCodeAndBizType(bizCode, bizType);
            MetaVerSchemaEntity result = new MetaVerSchemaEntity();
            result.setVerId(tmp.getVerId());
            result.setBizOid(tmp.getBizOid());
            // bizCode and bizType come from the arguments, not from the returned entity, so the
            // result always echoes the lookup key.
            result.setBizCode(bizCode);
            result.setBizType(bizType);
            result.setCreateTime(tmp.getCreateTime());
            result.setRemark(tmp.getRemark());
            result.setStatus(tmp.getStatus());
            return result;
        } catch (Exception e) {
            throw new AppException("MetaServiceImpl getVerSchemaByBizCode error ! ", e);
        }
    }

    /**
     * Copies the schema for one version id; verId is taken from the argument and the other fields
     * from the service's entity.
     */
    @Override
    public MetaVerSchemaEntity getVerSchemaByVerId(int verId) throws AppException {
        try {
            OutputShareService service = MetaServiceUtil.getOutputShareService();
            VerSchemaEntity tmp = service.getVerSchemaByVerId(verId);
            MetaVerSchemaEntity result = new MetaVerSchemaEntity();
            // The argument is written back instead of tmp.getVerId(), so the result carries the id
            // that was asked for.
            result.setVerId(verId);
            result.setBizOid(tmp.getBizOid());
            result.setBizCode(tmp.getBizCode());
            result.setBizType(tmp.getBizType());
            result.setCreateTime(tmp.getCreateTime());
            result.setRemark(tmp.getRemark());
            result.setStatus(tmp.getStatus());
            return result;
        } catch (Exception e) {
            throw new AppException("MetaServiceImpl getVerSchemaByVerId error ! ", e);
        }
    }

}
