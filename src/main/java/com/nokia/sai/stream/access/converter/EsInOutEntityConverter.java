/*
 * Turns queued records into entities for Elasticsearch output. init reads the output and dispatch
 * configuration and the metadata into maps keyed by service name joined directly to dispatch name.
 * prepare builds the shared filter rules and, when any es dispatch names a dimension class, a
 * dimension model service that it hands to those steps. convert runs each record through the
 * optional dimension step, then the filter, overtime and sampling checks, and then builds the
 * index, type, id and JSON data. A reload message only sets a flag, and the next convert call
 * rebuilds the filter rules.
 */
package com.nokia.sai.stream.access.converter;

import com.alibaba.fastjson.JSON;
import com.nokia.sai.dimension.client.DimensionClientAPI;
import com.nokia.sai.dimension.client.DimensionModelServiceBuilder;
import com.nokia.sai.dimension.commons.interfaces.service.DimensionModelService;
import com.nokia.sai.stream.access.abs.AbsStep;
import com.nokia.sai.stream.access.common.StaticGlobalControl;
import com.nokia.sai.stream.access.context.StepContext;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.access.service.OutputHanldeService;
import com.nokia.sai.stream.access.service.PrepareService;
import com.nokia.sai.stream.access.util.ReportTime2DateUtil;
import com.nokia.sai.stream.core.config.biz.access.AccessConfigParser;
import com.nokia.sai.stream.core.config.biz.access.DispatchEntity;
import com.nokia.sai.stream.core.config.biz.access.OutputEntity;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.AccessEsInOutEntity;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.converter.BaseConverter;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.service.MetaService;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.MetaDataResource;
import com.nokia.sai.stream.core.metadata.entity.DataSourceAttrEntity;
import com.nokia.sai.stream.core.metadata.entity.ExCounterEntity;
import com.nokia.sai.stream.core.statistics.StatCollector;
import com.nokia.sai.stream.core.statistics.entity.LogStatsEntity;
import com.nokia.sai.stream.core.statistics.enums.ActionEnum;
import com.nokia.sai.stream.core.statistics.enums.IndexEnum;
import com.nokia.sai.stream.core.statistics.enums.KeywordEnum;
import com.nokia.sai.stream.core.statistics.enums.MediaEnum;
import com.nokia.sai.stream.core.statistics.enums.ModuleEnum;
import com.nokia.sai.stream.core.statistics.enums.StatsIDEnum;
import com.nokia.sai.stream.core.util.StringUtil;
import com.nokia.sai.stream.core.util.TimerUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class EsInOutEntityConverter extends BaseConverter implements MessageHandler {

    private static final long serialVersionUID = 3144132948131047021L;

    private static final AppLogger logger =
            AppLoggerFactory.getLogger(EsInOutEntityConverter.class);

    /**
     * Dispatch settings keyed by service name joined to dispatch name. convert reads them for
     * every record to choose the filter, the checks and the output naming.
     */
    private HashMap<String, DispatchEntity> dispatchConfig = new HashMap<String, DispatchEntity>();

    /**
     * For each key, maps an excounter field name to its position in the record. Only keys with at
     * least one excounter entry exist, and getEsData rejects the rest.
     */
    private Map<String, Map<String, Integer>> excounterFiledMap = null; //service+dispatcherName  -> excounterField

    /**
     * Static and volatile, so all instances share one rule map. The first prepare builds it once,
     * and reloadSql later replaces it as a whole.
     */
    private static volatile HashMap<String, HashMap> filterStrs = null;// service+dispatcherName  -> inAndLikeStr

    private static final Lock lock = new ReentrantLock();

    private OutputHanldeService outputHanldeService;

    /**
     * Stays false unless the statistics.info.log setting is present and parses as true. It
     * controls both whether the collector is fetched and whether doLogStats is called at all.
     */
    private boolean statistics_info_log = false;

    private StatCollector statCollector = null;

    /**
     * Holds a step only for dispatches of type "es" that name a dimension class. Its size decides
     * whether the dimension configuration is parsed and the model service is built.
     */
    private HashMap<String, AbsStep> dimensionMap;

    private HashMap<String, Map<String, Integer>> dataSourceAttrFieldMap;

    private DimensionClientAPI.DimensionConfigEntity dimensionConfigEntity;

    /**
     * Set by doMessage and cleared by convert. It is volatile so that convert sees a change made
     * on another thread, and transient so it is not serialised with the converter.
     */
    private transient volatile boolean isReload = false;

    @SuppressWarnings({"unchecked"})
    @Override
    public void init() throws AppException {
        logger.info("EsInOutEntityConverter.init()");
        try {
            dataSourceAttrFieldMap = new HashMap<String, Map<String, Integer>>();
            dimensionMap = new HashMap<String, AbsStep>();
            excounterFiledMap = new HashMap<String, Map<String, Integer>>();
            MetaService metaService = MetaDataResource.getMetaService();
            for (OutputEntity ouputEntity : AccessConfigParser.getInstance().getOutputConfigList()) {
                String serviceName = ouputEntity.getServiceName();
                for (DispatchEntity dispatchEntity : ouputEntity.getDispatchs()) {
                    String key = serviceName + dispatchEntity.getDispatchName();
                    String dispatchName = dispatchEntity.getDispatchName();
                    dispatchConfig.put(serviceName + dispatchName, dispatchEntity);

                    // The class is loaded by name and created through its no-argument constructor,
                    // and any failure aborts init through the catch below.
                    if ("es".equals(dispatchEntity.getDispatchType()) && dispatchEntity.getDimClassName() != null && !"".equals(dispatchEntity.getDimClassName())) {
                        AbsStep dimension = (AbsStep) Class.forName(dispatchEntity.getDimClassName()).newInstance();
                        dimensionMap.put(key, dimension);
                    }

                    List<ExCounterEntity> exCounterEntityList = metaService.getExCounterEntity(serviceName, dispatchEntity.getExCounterCode());
                    int exSize = exCounterEntityList.size();
                    // Dispatches without excounter entries get no field map, so every record sent
                    // to them later fails in getEsData and convert returns null.
                    if (exSize > 0) {
                            Map<String, Integer> fieldMap = new HashMap<String, Integer>();
                            for (ExCounterEntity excounterE : exCounterEntityList) {
                                fieldMap.put(excounterE.getFieldName(), excounterE.getFieldNumberSub());
                            }
                            excounterFiledMap.put(key, fieldMap);
                    }
                }

                // Read once per output entry, after that entry's dispatches; a later entry with
                // the same service name replaces this map.
                List<DataSourceAttrEntity> attrList = metaService.getDataSourceAttrEntity(serviceName);
                HashMap<String, Integer> dataSourceAttrMap = new HashMap<String, Integer>();
                for(DataSourceAttrEntity dataSourceAttr : attrList){
                    dataSourceAttrMap.put(dataSourceAttr.getFieldName(), dataSourceAttr.getFieldNumber());
                }
                dataSourceAttrFieldMap.put(serviceName, dataSourceAttrMap);
            }

            if (dimensionMap.size() > 0) {
                dimensionConfigEntity = DimensionClientAPI.parseConfig();
            }

        } catch (Exception e) {
            throw new AppException("EsInOutEntityConverter get biz config err!", e);
        }
        try {
            // A missing key leaves the flag false, and Boolean.valueOf gives true only for "true"
            // in any letter case.
            if (GlobalConfig.getConfigByKey("statistics.info.log") != null) {
                statistics_info_log = Boolean.valueOf(GlobalConfig.getConfigByKey("statistics.info.log"));
            }
        } catch (Exception e) {
            throw new AppException("EsInOutEntityConverter get statistics.info.log error!", e);
        }
    }

    @Override
    public void prepare() throws AppException {
        logger.info("EsInOutEntityConverter.prepare()");
        try {
            outputHanldeService = new OutputHanldeService();
            lock.lock();
            try {
                PrepareService ps = new PrepareService();
                // Only the first instance to prepare loads the rules, using its own
                // dispatchConfig; later instances reuse that shared map as it is.
                if (filterStrs == null) {
                    filterStrs = new HashMap<String, HashMap>();
                    ps.loadFilterRules(dispatchConfig, filterStrs);
                }

            } finally {
                lock.unlock();
            }
            if (statistics_info_log) {
                statCollector = StatCollector.get();
            }

            if (dimensionMap.size() > 0) {
                DimensionModelService dimensionModelService;
                // One model service is built per prepare and shared by all dimension steps through
                // a single StepContext, which also carries the per-service field positions.
                dimensionModelService = DimensionModelServiceBuilder.build(dimensionConfigEntity.getDimensionConfig(), dimensionConfigEntity.getHdfsConfig(), dimensionConfigEntity.getZookeeperConfig(), dimensionConfigEntity.getGlobalConfig());
                StepContext stepContext = new StepContext();
                stepContext.setDimensionModelService(dimensionModelService);
                stepContext.setDataSourceAttrFieldMap(dataSourceAttrFieldMap);
                for (String key : dimensionMap.keySet()) {
                    AbsStep dimension = dimensionMap.get(key);
                    dimension.prepare(stepContext);
                }
            }
        } catch (Exception e) {
            throw new AppException("EsInOutEntityConverter prepare error,", e);
        }
    }

    @Override
    public Object convert(Object data) {
        try {

            // The reload waits until DB_STATUS is zero or more, and until then each convert call
            // checks again. The flag is cleared even when reloadSql only logged a failure.
            if(isReload && StaticGlobalControl.DB_STATUS >= 0) {
                reloadSql();
                isReload = false;
            }

            QueueEntity queueEntity = (QueueEntity) data;
            String serviceName = queueEntity.getServiceName();
            String dispatchName = queueEntity.getDispatherName();
            String key = serviceName + dispatchName;
            DispatchEntity dispatchEntity = dispatchConfig.get(key);

            if(dimensionMap.containsKey(key)){
                AbsStep dimension = dimensionMap.get(key);
                String[] dataSplite = queueEntity.getDataSplit();
                // The step works on a copy that is set back on the entity, so the array first read
                // from the entity is left unchanged.
                String[] datas = dataSplite.clone();
                queueEntity.setDataSplit(datas);
                dimension.execute(null, queueEntity);
            }

            // A null result from the filter drops the record, and when statistics are on the drop
            // is counted under the dispatchFilter keyword.
            if(outputHanldeService.filter(queueEntity.getDataSplit(), filterStrs.get(key), dispatchEntity) == null){
                if(statistics_info_log){
                    doLogStats(serviceName, dispatchName, dispatchEntity.getEsService(), KeywordEnum.dispatchFilter.name());
                }
                return null;
            }

            // An overTimeMin of zero or less turns this check off. The slice time string is parsed
            // as a long, and a bad value ends in the catch below.
            if(dispatchEntity.getOverTimeMin() > 0 && outputHanldeService.overTime(Long.valueOf(queueEntity.getSliceTime()), dispatchEntity.getOverTimeMin())){
                if(statistics_info_log){
                    doLogStats(serviceName, dispatchName, dispatchEntity.getEsService(), KeywordEnum.overTimeMin.name());
                }
                return null;
            }

            // Sampling applies only when both the total and value numbers are positive, and a true
            // result drops the record for that line number.
            if(dispatchEntity.getTotalNumber() > 0 && dispatchEntity.getValueNumber() > 0 && outputHanldeService.getRateSampling(queueEntity.getLineNum(), dispatchEntity.getTotalNumber(), dispatchEntity.getValueNumber())){
                if(statistics_info_log){
                    doLogStats(serviceName, dispatchName, dispatchEntity.getEsService(), KeywordEnum.rateSampling.name());
                }
                return null;
            }

            AccessEsInOutEntity esInout = new AccessEsInOutEntity();
            esInout.setBizCode(serviceName);
            esInout.setDispatherName(dispatchName);
            esInout.setLineCount(1);

            // The index suffix uses the current time, while the type suffix below uses the
            // record's slice time.
            esInout.setIndex(getEsInfo(dispatchEntity.getEsIndex(), dispatchEntity.getEsIndexSuffix(), queueEntity.getDataSplit(), dispatchEntity.getEsIndexSuffixE(), TimerUtil.currentTimeMillis));
            esInout.setType(getEsInfo(dispatchEntity.getEsType(), dispatchEntity.getEsTypeSuffix(), queueEntity.getDataSplit(), dispatchEntity.getEsTypeSuffixE(), Long.valueOf(queueEntity.getSliceTime())));
            esInout.setId(getEsId(queueEntity.getDataSplit(), dispatchEntity.getEsIdE()));
            esInout.setData(getEsData(key, queueEntity.getDataSplit())); //specify exCounter to data
            esInout.setSliceTimeStr(String.valueOf(ReportTime2DateUtil.getSliceTimeByTimestamp(Long.valueOf(queueEntity.getSliceTime()), dispatchEntity.getSliceTimeType())));
            return esInout;
        } catch (Exception e) {
            logger.error("EsInOutEntityConverter convert error,", e);
            return null;
        }
    }

    @Override
    public void doMessage(MessageEntity message) throws AppException {
        // Both topic and text are matched ignoring case, and any other message is ignored. The
        // reload itself is put off until the next convert call.
        if("stream.config.reload".equalsIgnoreCase(message.getTopicName()) && "reload:sql".equalsIgnoreCase(message.getMessage())){
            isReload = true;
        }
    }

    /**
     * Rules are loaded into a new map and only then swapped in, so convert keeps using the old,
     * complete rules while loading runs. On failure the error is logged and the old rules stay.
     */
    public void reloadSql(){
        try{
            logger.info("EsInOutEntityConverter reload-filter-sql...");
            PrepareService ps = new PrepareService();
            HashMap<String, HashMap> tmp = new HashMap<String, HashMap>();
            ps.loadFilterRules(dispatchConfig, tmp);
            synchronized (filterStrs){
                filterStrs = tmp;
            }
        }catch(Exception e){
            logger.error("reload filter sql error,",e);
        }
    }


    /**
     * Builds an index or type name. With a subIndex of 0 or more it appends that record value, so
     * "idx_" with index 2 over {"a","b","c"} gives "idx_c". Otherwise it appends the timestamp
     * formatted by the slice type the suffix maps to, or nothing when that type is empty. A null
     * prefix counts as empty.
     */
    private String getEsInfo(String preStr, String suffix, String[] datas, int subIndex, long timeStamp) throws AppException {
        try {
            if (preStr == null) {
                preStr = "";
            }
            if (subIndex > -1) {
                return preStr + datas[subIndex];
            } else {
                String tmp = ReportTime2DateUtil.getSliceType(suffix);
                if (tmp.isEmpty()) {
                    return preStr;
                } else {
                    return preStr + ReportTime2DateUtil.getSliceTimeByTimestamp(Long.valueOf(timeStamp), tmp);
                }
            }
        } catch (Exception e) {
            throw new AppException("EsInOutEntityConverter get EsIndex or EsType error,", e);
        }
    }

    /**
     * The configured index is used as it is. A negative or too large index throws, and convert
     * turns that into a dropped record.
     */
    private String getEsId(String[] datas, int subIndex) throws Exception {
        return datas[subIndex];
    }

    /**
     * Example: field map {cnt=1} over values {"x","5"} gives the JSON text {"cnt":"5"}, with
     * values kept as strings.
     */
    private String getEsData(String key, String[] datas) throws Exception {
        if (!excounterFiledMap.containsKey(key)) {
            throw new AppException("EsInOutEntityConverter getEsData fail,key=" + key + " is not found!");
        }
        Map<String, Integer> fieldMap = excounterFiledMap.get(key);
        Map<String, String> dataMap = new HashMap<String, String>();
        for (String filed : fieldMap.keySet()) {
            dataMap.put(filed, datas[fieldMap.get(filed)]);
        }
        return JSON.toJSONString(dataMap);
    }

    /**
     * Counts one dropped row under a key made of service, dispatch, ES service and keyword joined
     * by the separator "`^". When the collector hands back a non-empty map, each entry becomes a
     * filter log record and the collected entries are cleared.
     */
    private void doLogStats(String serviceName, String dispatchName, String esService, String keyWord) {
        try {
            StringBuilder sb = Constants.getLocalStringBuilder();
            sb.append(serviceName).append("`^").append(dispatchName).append("`^").append(esService).append("`^").append(keyWord);
            String dimKey = sb.toString();
            Map<String, Map<String, Object>> map = statCollector.doCollect(StatsIDEnum.convert.name() + MediaEnum.es.name(), dimKey, IndexEnum.rows.name(), 1L);
            if (map != null && !map.isEmpty()) {
                for (String dim : map.keySet()) {
                    String[] dims = StringUtil.split(dim, "`^");
                    // Keys that do not split into exactly four parts, as when a name itself
                    // contains "`^", are logged and skipped.
                    if (dims.length == 4) {
                        Object rows = map.get(dim).get(IndexEnum.rows.name());

                        LogStatsEntity logStats = new LogStatsEntity();
                        logStats.setModule(ModuleEnum.canal.name());
                        logStats.setService(dims[0]);
                        logStats.setSubservice(dims[1]);
                        logStats.setZone(dims[2]);
                        logStats.setAction(ActionEnum.filter.name());
                        logStats.setKeyword(dims[3]);
                        logStats.setMedia(MediaEnum.es.name());
                        logStats.putDimVal(IndexEnum.rows.name(), rows);
                        statCollector.collect(logStats);
                    } else {
                        logger.error("EsInOutEntityConverter doLogStats error,dimVal=" + dim + ",the dimVals is not match service,dispatch,esService!");
                    }
                }
                statCollector.clearByKey(StatsIDEnum.convert.name() + MediaEnum.es.name());
            }
        } catch (Exception e) {
            logger.error("EsInOutEntityConverter doLogStats error,serviceName=" + serviceName + ",dispatchName=" + dispatchName + ",esService=" + esService, e);
        }
    }

}
