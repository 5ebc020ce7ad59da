/*
 * Turns queued records into Kafka output entities, one configured dispatch at a time, keyed by
 * service name joined with dispatch name. init builds per-key lookup tables from the access config
 * and metadata. prepare loads the filter rules shared by all instances once, under a static lock,
 * and prepares any dimension steps. convert runs the dimension join, then the filter, overtime and
 * sampling checks, any of which returns null to drop the record; otherwise it builds the entity's
 * key, data line, topic and slice time. doMessage only raises a flag, so a filter-rule reload runs
 * inside the next convert call.
 */
package com.nokia.sai.stream.access.converter;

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
import com.nokia.sai.stream.core.shuffle.entity.AccessKafkaSerializeEntity;
import com.nokia.sai.stream.core.statistics.StatCollector;
import com.nokia.sai.stream.core.statistics.entity.LogStatsEntity;
import com.nokia.sai.stream.core.statistics.enums.ActionEnum;
import com.nokia.sai.stream.core.statistics.enums.IndexEnum;
import com.nokia.sai.stream.core.statistics.enums.KeywordEnum;
import com.nokia.sai.stream.core.statistics.enums.MediaEnum;
import com.nokia.sai.stream.core.statistics.enums.ModuleEnum;
import com.nokia.sai.stream.core.statistics.enums.StatsIDEnum;
import com.nokia.sai.stream.core.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Registered as a MessageHandler so reload messages reach doMessage; every map filled in init is
 * read without locking by convert.
 */
public class KafkaInOutputEntityConverter extends BaseConverter implements MessageHandler{
    private static final long serialVersionUID = -2858953949414785191L;
    private final static AppLogger logger = AppLoggerFactory.getLogger(KafkaInOutputEntityConverter.class);

    /**
     * Holds every dispatch of every output, not only Kafka ones, under the concatenated key, e.g.
     * service "svc" and dispatch "d1" give "svcd1".
     */
    private HashMap<String, DispatchEntity> dispatchConfig = new HashMap<String, DispatchEntity>();
    /**
     * Static, so all instances in the JVM share it. The first prepare creates it and reloadSql
     * replaces the whole reference; volatile lets convert see the new map.
     */
    private static volatile HashMap<String, HashMap> filterStrs = null;
    /**
     * Per key, the field numbers of the dispatch's ex counters in metadata order; absent when
     * metadata returns no counters.
     */
    private Map<String, int[]> sfieldNums = null;
    /**
     * Static so it serialises the first load and later swaps of the static filterStrs across all
     * instances.
     */
    private static final Lock lock = new ReentrantLock();
    private OutputHanldeService outputHanldeService;
    /**
     * Per key, the indexes into the data split whose values are joined to form the Kafka record
     * key; only Kafka dispatches with a non-empty list.
     */
    private HashMap<String, List<Integer>> keyNumMap;
    /**
     * Per key, the Kafka service name; only Kafka dispatches with a non-empty name, so lookups for
     * others yield null.
     */
    private HashMap<String, String> kfkServiceMap;
    private boolean statistics_info_log = false;
    private StatCollector statCollector = null;
    private HashMap<String, AbsStep> dimensionMap;
    //根据数据源定义的字段名获取字段的索引值
    private HashMap<String, Map<String, Integer>> dataSourceAttrFieldMap;
    /**
     * Parsed in init only when some dispatch has a dimension step, and read by prepare under the
     * same condition.
     */
    private DimensionClientAPI.DimensionConfigEntity dimensionConfigEntity;
    /**
     * Written by the message thread in doMessage, read and cleared by convert; volatile makes the
     * write visible to the converting thread.
     */
    private transient volatile boolean isReload = false;

    @Override
    public void init() throws AppException {
        logger.info("KafkaInOutputEntityConverter.init()");
        try {
            keyNumMap = new HashMap<>();
            kfkServiceMap = new HashMap<>();
            dataSourceAttrFieldMap = new HashMap<String, Map<String, Integer>>();
            dimensionMap = new HashMap<>();
            sfieldNums = new HashMap<>();
            MetaService metaService = MetaDataResource.getMetaService();
            for (OutputEntity ouputEntity : AccessConfigParser.getInstance().getOutputConfigList()) {
                String serviceName = ouputEntity.getServiceName();
                for (DispatchEntity dispatchEntity : ouputEntity.getDispatchs()) {
                    String key = serviceName+dispatchEntity.getDispatchName();
                    // Stored for every dispatch type, so filtering and output formatting work for
                    // non-Kafka keys too.
                    dispatchConfig.put(key, dispatchEntity);
                    if ("kafka".equals(dispatchEntity.getDispatchType())){
                        if(dispatchEntity.getDimClassName() != null && !"".equals(dispatchEntity.getDimClassName())){
                            // Needs a public no-argument constructor and a class that extends
                            // AbsStep; any failure is wrapped in the AppException thrown below.
                            AbsStep dimension = (AbsStep)Class.forName(dispatchEntity.getDimClassName()).newInstance();
                            dimensionMap.put(key, dimension);
                        }

                        // A null name passes the first test ("".equals(null) is false) and is then
                        // rejected by the null test.
                        if(!"".equals(dispatchEntity.getKafkaService()) && dispatchEntity.getKafkaService() != null){
                            kfkServiceMap.put(key, dispatchEntity.getKafkaService());
                        }

                        if (dispatchEntity.getKeyNumList() != null && dispatchEntity.getKeyNumList().size() > 0){
                            keyNumMap.put(key, dispatchEntity.getKeyNumList());
                        }
                    }
                    // Runs for every dispatch; the returned list is sized directly, so it must not
                    // be null.
                    List<ExCounterEntity> exCounterEntityList = metaService.getExCounterEntity(serviceName, dispatchEntity.getExCounterCode());
                    int exSize = exCounterEntityList.size();
                    if (exSize > 0) {
                        int fieldNums[] = new int[exSize];
                        for (int i = 0; i < exSize; i++) {
                            ExCounterEntity exCounterEntity=exCounterEntityList.get(i);
                            // E.g. three counters with sub field numbers 4, 1 and 7 give the array
                            // [4, 1, 7].
                            fieldNums[i] = exCounterEntity.getFieldNumberSub();
                        }
                        sfieldNums.put(key, fieldNums);
                    }
                }
                List<DataSourceAttrEntity> attrList = metaService.getDataSourceAttrEntity(serviceName);
                HashMap<String,Integer> dataSourceAttrMap = new HashMap<>();
                for (DataSourceAttrEntity dataSourceAttr : attrList) {
                    // If two attributes share a field name, the later one's number wins.
                    dataSourceAttrMap.put(dataSourceAttr.getFieldName(), dataSourceAttr.getFieldNumber());
                }
                dataSourceAttrFieldMap.put(serviceName, dataSourceAttrMap);
            }
            if(dimensionMap.size() > 0){
                dimensionConfigEntity = DimensionClientAPI.parseConfig();
            }
        } catch (Exception e) {
            throw new AppException("KafkaInOutputEntityConverter get biz config err!",  e);
        }
        try {
            if(GlobalConfig.getConfigByKey("statistics.info.log")!=null) {
                // Any value other than "true" (case ignored) turns the statistics off.
                statistics_info_log = Boolean.valueOf(GlobalConfig.getConfigByKey("statistics.info.log"));
            }
        } catch (Exception e) {
            throw new AppException("KafkaInOutputEntityConverter get statistics.info.log error!",  e);
        }
    }

    @Override
    public void prepare() throws AppException {
        logger.info("KafkaInOutputEntityConverter.prepare()");
        try {
            // A fresh instance per prepare, so it is not shared between converters.
            outputHanldeService = new OutputHanldeService();
            lock.lock();
            try {
                PrepareService ps = new PrepareService();
                // Checked under the lock so only the first instance to arrive loads the rules;
                // later prepares reuse them, and only reloadSql replaces them afterwards.
                if (filterStrs == null) {
                    filterStrs = new HashMap<>();
                    // Fills the map in place; convert reads it with the same service-plus-dispatch
                    // key.
                    ps.loadFilterRules(dispatchConfig, filterStrs);
                }
            } finally {
                lock.unlock();
            }
            if(statistics_info_log) {
                statCollector = StatCollector.get();
            }
            //初始化维表
            if(dimensionMap.size() > 0){
                // One model service and one StepContext are shared by every dimension step of this
                // converter.
                DimensionModelService dimensionModelService = DimensionModelServiceBuilder.build(dimensionConfigEntity.getDimensionConfig(),
                        dimensionConfigEntity.getHdfsConfig(), dimensionConfigEntity.getZookeeperConfig(),dimensionConfigEntity.getGlobalConfig());
                StepContext stepContext = new StepContext();
                stepContext.setDimensionModelService(dimensionModelService);
                stepContext.setDataSourceAttrFieldMap(dataSourceAttrFieldMap);
                for (String key : dimensionMap.keySet()) {
                    AbsStep dimension = dimensionMap.get(key);
                    dimension.prepare(stepContext);
                }
            }
        } catch (Exception e) {
            throw new AppException("KafkaInOutputEntityConverter prepare error,", e);
        }
    }

    @Override
    public Object convert(Object data) {
        try{
            // The reload runs on the converting thread and only when DB_STATUS is non-negative;
            // otherwise the flag stays set and is retried on the next record.
            if(isReload && StaticGlobalControl.DB_STATUS>=0){
                reloadSql();
                isReload = false;
            }
            QueueEntity queueEntity = (QueueEntity) data;
            String serviceName = queueEntity.getServiceName();
            String dispatchName = queueEntity.getDispatherName();
            String mapkey = serviceName+dispatchName;

            //维表关联
            if (dimensionMap.containsKey(mapkey)) {
                AbsStep dimension = dimensionMap.get(mapkey);
                String[] dataSplite = queueEntity.getDataSplit();
                // The step works on a copy set back on the entity, so the array object the entity
                // held before is not changed by it.
                String[] datas = dataSplite.clone();
                queueEntity.setDataSplit(datas);
                dimension.execute(null, queueEntity);
            }

            DispatchEntity dispatchEntity = dispatchConfig.get(mapkey);

            // Each drop path below counts a row under its keyword when statistics are on and
            // returns null, which means no output for this record.
            if(outputHanldeService.filter(queueEntity.getDataSplit(), filterStrs.get(mapkey), dispatchEntity) == null){
                if(statistics_info_log) {
                    doLogStats(serviceName, dispatchName, dispatchEntity.getKafkaService(), KeywordEnum.dispatchFilter.name());
                }
                return null;
            }
            // Checked only when overTimeMin is positive; a non-numeric slice time throws and ends
            // in the catch below, also returning null.
            if (dispatchEntity.getOverTimeMin() > 0 && outputHanldeService.overTime(Long.valueOf(queueEntity.getSliceTime()),
                    dispatchEntity.getOverTimeMin())) {
                if(statistics_info_log) {
                    doLogStats(serviceName, dispatchName, dispatchEntity.getKafkaService(), KeywordEnum.overTimeMin.name());
                }
                return null;
            }
            // Sampling applies only when both counts are positive; a true result means this line
            // is left out.
            if (dispatchEntity.getTotalNumber() > 0 && dispatchEntity.getValueNumber() > 0 &&
                    outputHanldeService.getRateSampling(queueEntity.getLineNum(), dispatchEntity.getTotalNumber(), dispatchEntity.getValueNumber())) {
                if(statistics_info_log) {
                    doLogStats(serviceName, dispatchName, dispatchEntity.getKafkaService(), KeywordEnum.rateSampling.name());
                }
                return null;
            }

            String kafkaserviceName = kfkServiceMap.get(mapkey);
            // Built with the source service name, which is then overwritten by the Kafka service
            // name; that is null when none is configured.
            AccessKafkaSerializeEntity kafkasoe = new AccessKafkaSerializeEntity(0, serviceName);
            // The key is the hash of the joined key fields, e.g. values "a" and "b" hash "ab".
            // With no key config, or a bad index, the string is empty and the key is 0.
            int key = getKafkaKey(queueEntity.getDataSplit(),mapkey).hashCode();
            kafkasoe.setServiceName(kafkaserviceName);
            // Computed before the slice-time-type check, so a missing type still costs this
            // conversion before the exception.
            String timestamp = getTimestamp(queueEntity.getSliceTime(), dispatchEntity.getTimestamp());
            if(dispatchEntity.getSliceTimeType()==null || dispatchEntity.getSliceTimeType().isEmpty()){
                // Caught below like any other failure: the record is logged and dropped.
                throw new AppException("KafkaInOutputEntityConverter getSliceTimeType is null,serviceName=" + serviceName + ",dispatchName=" + dispatchName);
            }
            // format the sliceTime by the dispatch's slice time type.
            String sliceTime = String.valueOf(ReportTime2DateUtil.getSliceTimeByTimestamp(Long.valueOf(queueEntity.getSliceTime()), dispatchEntity.getSliceTimeType()));
            if(timestamp != null && !timestamp.isEmpty()){
                // With a timestamp format the line becomes timestamp, field separator, then the
                // formatted fields; without one it is only the fields.
                kafkasoe.setData(key, timestamp + dispatchEntity.getFieldSeparatorE() + outputHanldeService.transOutStr(queueEntity, sfieldNums.get(mapkey), dispatchEntity));
            }else{
                kafkasoe.setData(key, outputHanldeService.transOutStr(queueEntity, sfieldNums.get(mapkey), dispatchEntity));
            }
            // The topic is chosen from the data, the dispatch and the formatted slice time, so one
            // dispatch can route to several topics.
            kafkasoe.setTopic(outputHanldeService.getTopic(queueEntity.getDataSplit(), dispatchEntity,sliceTime));
            kafkasoe.setDispatchName(dispatchName);
            kafkasoe.setSliceTimeStr(sliceTime);
            return kafkasoe;
        }catch (Exception e){
            logger.error("KafkaInOutputEntityConverter convert exception, serviceName=" + ((QueueEntity)data).getServiceName() + "; dispatchName=" + ((QueueEntity)data).getDispatherName(), e);
            return null;
        }
    }

    /**
     * Returns null both for a blank format and for any parse failure, so convert then writes the
     * line without a timestamp prefix.
     */
    private String getTimestamp(String sliceTime, String timestamp){
        try{
            if(timestamp==null || timestamp.trim().isEmpty()){
                return null;
            }
            return String.valueOf(ReportTime2DateUtil.getSliceTimeByTimestamp(Long.valueOf(sliceTime), timestamp));
        }
        catch (Exception e){
            logger.error("KafkaInOutputEntityConverter getTimestamp error,", e);
            return null;
        }
    }

    private String getKafkaKey(String[] excounterDatas, String mapkey) throws Exception{
        StringBuilder sb = Constants.getLocalStringBuilder();
        try {
            if(keyNumMap.containsKey(mapkey)) {
                List<Integer> keyNumList = keyNumMap.get(mapkey);
                for (int index : keyNumList) {
                    // Values are appended with no separator, and a null field appends the text
                    // "null".
                    sb.append(excounterDatas[index]);
                }
            }
        }catch (Exception e) {
            // Any failure, such as an index past the end of the data, yields the empty key instead
            // of dropping the record.
            logger.error("KafkaInOutputEntityConverter getKafkaKey error!" + e);
            return "";
        }
        return sb.toString();
    }

    @Override
    public void doMessage(MessageEntity message) throws AppException {
        // Both topic and message are compared ignoring case; any other message leaves the flag
        // untouched.
        if ("stream.config.reload".equalsIgnoreCase(message.getTopicName()) && "reload:sql".equalsIgnoreCase(message.getMessage())) {
            isReload = true;
        }
    }

    /**
     * Public, so it can also be called directly; it is not limited to the flag path in convert.
     */
    public void reloadSql() {
        try {
            logger.info("KafkaInOutputEntityConverter reload-filter-sql...");
            PrepareService ps = new PrepareService();
            HashMap<String, HashMap> tmp = new HashMap<>();
            // Rules load into a new map outside the lock, so a failed load keeps the old rules and
            // readers never see a half-filled replacement.
            ps.loadFilterRules(dispatchConfig, tmp);
            lock.lock();
            try {
                // Swapping the whole reference means convert sees either the old or the new rule
                // set.
                filterStrs = tmp;
            } finally {
                lock.unlock();
            }
        } catch (Exception e) {
            logger.error("reload filter sql error,", e);
        }
    }

    private void doLogStats(String serviceName, String dispatchName, String kafkaService, String keyWord){
        try {
            StringBuilder sb = Constants.getLocalStringBuilder();
            // Joins the four parts with "`^"; a part containing that marker would split into more
            // than four pieces and be reported as a mismatch below.
            sb.append(serviceName).append("`^").append(dispatchName)
                    .append("`^").append(kafkaService).append("`^").append(keyWord);
            String dimKey = sb.toString();

            // Adds one row to this dimension key; a non-empty result returns rows to report, e.g.
            // two keys with counts 3 and 5 become two LogStatsEntity records.
            Map<String, Map<String, Object>> map = statCollector.doCollect(StatsIDEnum.convert.name() + MediaEnum.kafka.name()
                    , dimKey, IndexEnum.rows.name(), 1L);
            if(map!=null && !map.isEmpty()){
                Iterator<String> iterator = map.keySet().iterator();
                while (iterator.hasNext()){
                    String dim = iterator.next();
                    String[] dims = StringUtil.split(dim, "`^");
                    if(dims.length==4) {
                        Object rows = map.get(dim).get(IndexEnum.rows.name());
                        LogStatsEntity logStats = new LogStatsEntity();
                        logStats.setModule(ModuleEnum.canal.name());
                        logStats.setService(dims[0]);
                        logStats.setSubservice(dims[1]);
                        // The Kafka service is recorded in the zone field.
                        logStats.setZone(dims[2]);
                        logStats.setAction(ActionEnum.filter.name());
                        logStats.setKeyword(dims[3]);
                        logStats.setMedia(MediaEnum.kafka.name());
                        logStats.putDimVal(IndexEnum.rows.name(), rows);
                        statCollector.collect(logStats);
                    }else{
                        logger.error("KafkaInOutputEntityConverter doLogStats error,dimVal=" + dim
                                + ",the dimVals is not match service,dispatch,kafkaService!");
                    }
                }
                // Clears every entry under this statistics id, not only the ones just reported.
                statCollector.clearByKey(StatsIDEnum.convert.name() + MediaEnum.kafka.name());
            }
        }catch (Exception e){
            // Statistics errors are logged and swallowed, so they never change whether the record
            // is dropped.
            logger.error("KafkaInOutputEntityConverter doLogStats error,serviceName=" + serviceName + ",dispatchName=" + dispatchName + ",kafkaService=" + kafkaService, e);
        }
    }
}
