/*
 * Routes each queued record to an engine dispatch channel. init builds per-channel lookup tables
 * from the output configuration and the metadata service. prepare loads the filter rules and
 * readies any dimension-lookup steps. convert runs each record through optional field completion,
 * rule filtering, a timeout check, sampling and counter-field mapping, then rounds its slice time.
 * Per-channel maps are keyed by the service name concatenated with the dispatch name, so "svc" and
 * "d1" give "svcd1", and init must run before prepare, and prepare before convert.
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Out2EngineConverter extends BaseConverter implements MessageHandler
{
    private static final long serialVersionUID = 2252644380632914357L;
    private final static AppLogger logger = AppLoggerFactory.getLogger(Out2EngineConverter.class);

    /**
     * Dispatch settings per service+dispatch key; filled in init and read on every convert, where
     * an unknown key yields null.
     */
    private HashMap<String, DispatchEntity> dispatchConfig = new HashMap<String, DispatchEntity>();
    /**
     * Filter rules per service+dispatch key, static so all instances share one copy; prepare fills
     * it only while it is still null, and reloadSql swaps in a whole new map, with volatile making
     * the swap visible to convert.
     */
    private static volatile HashMap<String, HashMap> filterStrs = null;
    /**
     * Per key, the sub field numbers of the channel's extra counters in metadata list order; a
     * channel with no counters gets no entry, so convert passes null for it.
     */
    private Map<String, int[]> sfieldNums = null;
    /**
     * Static so the one lock guards creation and replacement of the shared filterStrs across all
     * instances.
     */
    private static final Lock lock = new ReentrantLock();
    private OutputHanldeService outputHanldeService;

    /**
     * Read once in init from the global key statistics.info.log; while false, statCollector is
     * never fetched and every doLogStats call is skipped.
     */
    private boolean statistics_info_log = false;
    private StatCollector statCollector = null;

    // 维表
    private HashMap<String, AbsStep> dimensionMap;
    /**
     * Per service, field name to field number from the raw data source attributes, handed to the
     * dimension steps through their StepContext.
     */
    private HashMap<String, Map<String, Integer>> dataSourceAttrFieldMap;
    /**
     * Parsed only when at least one channel has a dimension step; prepare builds the dimension
     * model service from it.
     */
    private DimensionClientAPI.DimensionConfigEntity dimensionConfigEntity;

    /**
     * Set by doMessage and cleared by convert once the reload has run; transient, so it is left
     * out when the converter is serialized.
     */
    private transient volatile boolean isReload = false;

    public void init() throws AppException
    {

        logger.info("Out2EngineConverter.init()");

        // step1:从元数据统一配置获得
        try
        {
            // The lookup maps are made fresh here, while dispatchConfig is created with the
            // object, so a repeated init overwrites matching keys in it.
            dataSourceAttrFieldMap = new HashMap<String, Map<String, Integer>>();
            dimensionMap = new HashMap();
            this.sfieldNums = new HashMap<String, int[]>();
            MetaService metaService = MetaDataResource.getMetaService();
            for (OutputEntity ouputEntity : AccessConfigParser.getInstance().getOutputConfigList())
            {
                // servicename还是取获取到的名称
                String serviceName = ouputEntity.getServiceName();

                for (DispatchEntity dispatchEntity : ouputEntity.getDispatchs())
                {
                    String dispatchName = dispatchEntity.getDispatchName();
                    // A later dispatch with the same combined key replaces the earlier one.
                    dispatchConfig.put(serviceName + dispatchName, dispatchEntity);
                    //如果该通道有对应的维表，则实例化并放到dimensionMap
                    if("engine".equals(dispatchEntity.getDispatchType()) && dispatchEntity.getDimClassName() !=null && !"".equals(dispatchEntity.getDimClassName())) {
                        // Only engine channels with a non-empty class name get a step; the class
                        // is loaded by name and built with its no-argument constructor, and any
                        // failure reaches the catch below as an AppException.
                        AbsStep dimension = (AbsStep) Class.forName(dispatchEntity.getDimClassName()).newInstance();
                        dimensionMap.put(serviceName + dispatchName, dimension);
                    }
                    List<ExCounterEntity> exCounterEntityList = metaService.getExCounterEntity(serviceName,
                                                                                               dispatchEntity.getExCounterCode());
                    // An empty counter list leaves no sfieldNums entry for this key.
                    int exSize = exCounterEntityList.size();
                    if (exSize > 0)
                    {
                        // For three counters with sub numbers 5, 2 and 9 the array becomes [5, 2,
                        // 9].
                        int[] fieldNums = new int[exSize];
                        for (int i = 0; i < exSize; i++)
                        {
                            ExCounterEntity exCounterEntity = exCounterEntityList.get(i);
                            fieldNums[i] = exCounterEntity.getFieldNumberSub();
                        }
                        this.sfieldNums.put(serviceName + dispatchName, fieldNums);
                    }
                }
                //对应的原始字段属性
                List<DataSourceAttrEntity> attrList = metaService.getDataSourceAttrEntity(serviceName);
                // If two attributes share a field name, the later one's number wins.
                HashMap<String, Integer> dataSourceAttrMap = new HashMap<String, Integer>();
                for(DataSourceAttrEntity dataSourceAttr : attrList){
                    dataSourceAttrMap.put(dataSourceAttr.getFieldName(), dataSourceAttr.getFieldNumber());
                }
                dataSourceAttrFieldMap.put(serviceName, dataSourceAttrMap);
            }
            // The dimension config is parsed only when some channel needs it, so services without
            // dimension steps never touch that client.
            if(dimensionMap.size() > 0) {
                dimensionConfigEntity = DimensionClientAPI.parseConfig();
            }
        }
        catch (Exception e)
        {
            throw new AppException("Out2EngineConverter get biz config err!", e);
        }

        // 全局的，只在最初赋值一次
        try
        {
            // When the key is absent the flag stays false; Boolean.valueOf yields true only for
            // "true", ignoring case.
            if (GlobalConfig.getConfigByKey("statistics.info.log") != null)
            {
                statistics_info_log = Boolean.valueOf(GlobalConfig.getConfigByKey("statistics.info.log"));
            }
        }
        catch (Exception e)
        {
            throw new AppException("Out2EngineConverter get statistics.info.log error!", e);
        }
    }

    public void prepare() throws AppException
    {
        logger.info("Out2EngineConverter.prepare()");
        //把噶部分内置工具获取放到prepare
        try {
            this.outputHanldeService = new OutputHanldeService();
            // The null check runs under the lock, so only the first instance to get here loads the
            // rules and later instances reuse the shared map.
            lock.lock();
            try {
                PrepareService ps = new PrepareService();
                if (filterStrs == null) {
                    filterStrs = new HashMap<String, HashMap>();
                    ps.loadFilterRules(dispatchConfig, filterStrs);
                }
            } finally {
                lock.unlock();
            }

            if (statistics_info_log) {
                this.statCollector = StatCollector.get();
            }

            // One model service and one StepContext are built and shared by every dimension step.
            if (dimensionMap.size() > 0) {
                DimensionModelService dimensionModelService = DimensionModelServiceBuilder.build(dimensionConfigEntity.getDimensionConfig(),
                                                                                                 dimensionConfigEntity.getHdfsConfig(),
                                                                                                 dimensionConfigEntity.getZookeeperConfig(),
                                                                                                 dimensionConfigEntity.getGlobalConfig());
                StepContext stepContext = new StepContext();
                stepContext.setDimensionModelService(dimensionModelService);
                stepContext.setDataSourceAttrFieldMap(dataSourceAttrFieldMap);
                for (String key : dimensionMap.keySet()) {
                    AbsStep dimension = dimensionMap.get(key);
                    dimension.prepare(stepContext);
                }
            }

        } catch (Exception e) {
            // Any failure here, including a step's own prepare, is rethrown wrapped so the
            // converter does not start half-ready.
            throw new AppException("Out2EngineConverter prepare error,", e);
        }

    }


    public Object convert(Object data)
    {
        // A requested reload runs on the next record, and only while DB_STATUS is zero or more;
        // otherwise the flag stays set and later records retry it.
        if (isReload && StaticGlobalControl.DB_STATUS >= 0)
        {
            reloadSql();
            isReload = false;
        }
        // The cast sits outside the try, so a non-QueueEntity input throws to the caller instead
        // of being logged and dropped.
        QueueEntity queueEntity = (QueueEntity) data;
        String serviceName = queueEntity.getServiceName();
        String dispatchName = queueEntity.getDispatherName();
        String key = serviceName + dispatchName;

        try
        {
            // For an unknown key this is null, and the getExCounterCode call below throws, so the
            // record is logged and dropped.
            DispatchEntity dispatchEntity = dispatchConfig.get(key);

            //补齐字段
            if (dimensionMap.containsKey(key)) {
                AbsStep dimension = dimensionMap.get(key);
                // The split fields are cloned and set back before the step runs, so whatever the
                // step writes lands in a fresh array rather than the one the entity arrived with.
                String[] dataSplite = queueEntity.getDataSplit();
                String[] datas = dataSplite.clone();
                queueEntity.setDataSplit(datas);
                dimension.execute(null, queueEntity);
            }

            // From here the entity carries the channel's counter code as its service name;
            // statistics below still use the original serviceName local.
            queueEntity.setServiceName(dispatchEntity.getExCounterCode());

            //过滤
            if (outputHanldeService.filter(queueEntity.getDataSplit(), filterStrs.get(key), dispatchEntity) == null)
            {
                // A null result from filter, applied with the shared rules for this key, drops the
                // record.
                if (statistics_info_log)
                {
                    doLogStats(serviceName, dispatchName, ActionEnum.filter.name(), KeywordEnum.dispatchFilter.name());
                }
                return null;
            }
            //超时
            if (dispatchEntity.getOverTimeMin() > 0 && outputHanldeService.overTime(Long.valueOf(queueEntity.getSliceTime()),
                                                                                    dispatchEntity.getOverTimeMin()))
            {
                // The timeout test applies only when overTimeMin is positive; a non-numeric slice
                // time throws here and the record is dropped by the catch.
                if (statistics_info_log)
                {
                    doLogStats(serviceName, dispatchName, ActionEnum.filter.name(), KeywordEnum.overTimeMin.name());
                }
                return null;
            }
            //抽样
            if (dispatchEntity.getTotalNumber() > 0 && dispatchEntity.getValueNumber() > 0 && outputHanldeService.getRateSampling(queueEntity.getLineNum(),
                                                                                                                                  dispatchEntity.getTotalNumber(),
                                                                                                                                  dispatchEntity.getValueNumber()))
            {
                // Sampling applies only when both total and value numbers are positive; a true
                // result from getRateSampling drops the record.
                if (statistics_info_log)
                {
                    doLogStats(serviceName, dispatchName, ActionEnum.filter.name(), KeywordEnum.rateSampling.name());
                }
                return null;
            }
            // Counter fields are mapped using this channel's sub field numbers, which are null for
            // channels with no counters.
            outputHanldeService.attrToExcounterConvert(queueEntity, this.sfieldNums.get(key));
            if (statistics_info_log)
            {
                // Successful records are counted under the output action with an empty keyword.
                doLogStats(serviceName, dispatchName, ActionEnum.output.name(), "");
            }
            // Slice type "1" is used whenever the channel configures none or an empty one.
            String sliceType = "1";
            if (dispatchEntity.getSliceTimeType() != null && !"".equals(dispatchEntity.getSliceTimeType()))
            {
                sliceType = dispatchEntity.getSliceTimeType();
            }
            // The raw slice time is parsed as a long, rounded by the slice type and stored back as
            // a string.
            String sliceTime = String.valueOf(ReportTime2DateUtil.getSliceTimeByTimestamp(Long.valueOf(queueEntity.getSliceTime()),
                                                                                          sliceType));
            queueEntity.setSliceTime(sliceTime);
            return queueEntity;
        }
        catch (Exception e)
        {
            // Every failure inside the try is logged and the record dropped by returning null.
            logger.error("Out2EngineConverter convert error:", e);
            return null;
        }

    }

    @Override
    public void doMessage(MessageEntity messageEntity)
                                                      throws AppException
    {
        // Topic and message are compared ignoring case; only the flag is set here, so the reload
        // itself runs on the thread calling convert.
        if ("stream.config.reload".equalsIgnoreCase(messageEntity.getTopicName()) && "reload:sql".equalsIgnoreCase(messageEntity.getMessage()))
        {
            this.isReload = true;
        }
    }

    public void reloadSql()
    {
        try
        {
            logger.info("Out2EngineConverter reload-filter-sql...");
            // Rules are loaded into a temporary map outside the lock, so convert keeps reading the
            // old rules until the single swap below.
            PrepareService ps = new PrepareService();
            HashMap<String, HashMap> tmp = new HashMap<String, HashMap>();

            ps.loadFilterRules(dispatchConfig, tmp);

            lock.lock();
            try
            {
                filterStrs = tmp;
            }
            finally
            {
                lock.unlock();
            }
        }
        catch (Exception e)
        {
            // On failure the previous rules stay in place and the flag has already been cleared by
            // convert.
            logger.error("reload filter sql error,", e);
        }
    }

    private void doLogStats(String serviceName, String dispatchName, String action, String keyWord)
    {
        try
        {
            StringBuilder sb = Constants.getLocalStringBuilder();
            // The four parts are joined with "`^", for example "svc`^d1`^filter`^overTimeMin".
            sb.append(serviceName).append("`^").append(dispatchName).append("`^").append(action).append("`^").append(keyWord);
            String dimKey = sb.toString();
            // Each call adds one row under the statistics id convert plus engine for this
            // dimension key.
            Map<String, Map<String, Object>> map = statCollector.doCollect(StatsIDEnum.convert.name() +
                                                                           MediaEnum.engine.name(),
                                                                           dimKey,
                                                                           IndexEnum.rows.name(),
                                                                           1l);

            // An empty or null result means there is nothing to report yet.
            if (map == null || map.isEmpty())
            {
                return;
            }

            for (String dim : map.keySet())
            {

                String[] dims = StringUtil.split(dim, "`^");

                // Only keys that split back into exactly service, dispatch, action and keyword are
                // reported; others are logged as errors.
                if (dims.length == 4)
                {
                    Object rows = map.get(dim).get(IndexEnum.rows.name());
                    LogStatsEntity logStats = new LogStatsEntity();
                    // Reported rows carry module canal and media engine, with the row count from
                    // the collected map.
                    logStats.setModule(ModuleEnum.canal.name());
                    logStats.setService(dims[0]);
                    logStats.setSubservice(dims[1]);
                    logStats.setAction(dims[2]);
                    logStats.setKeyword(dims[3]);
                    logStats.setMedia(MediaEnum.engine.name());
                    logStats.putDimVal(IndexEnum.rows.name(), rows);
                    statCollector.collect(logStats);
                }
                else
                {
                    logger.error("Out2EngineConverter doLogStats error,dimVal=" + dim +
                                 ",the dimVals is not match service,dispatch,action!");
                }
            }
            // Collected entries for this statistics id are cleared once reported, so the next
            // report starts from scratch.
            statCollector.clearByKey(StatsIDEnum.convert.name() + MediaEnum.engine.name());
        }
        catch (Exception e)
        {
            // Statistics failures are only logged so they never stop the record being processed.
            logger.error("Out2EngineConverter doLogStats error,serviceName=" + serviceName + ",dispatchName=" +
                         dispatchName + ",action=" + action, e);
        }
    }

}
