/*
 * Turns queued records, already split into fields, into HBase output entities, one for each
 * configured service and dispatch pair. init reads the output configuration once and keys
 * everything by the service name joined directly to the dispatch name: dispatch settings, optional
 * dimension steps, extra-counter field numbers and per-service attribute maps. prepare builds the
 * output service, loads filter rules into a static map shared by all instances, and prepares the
 * dimension steps. convert runs each record through its dimension step, the filter, the age check
 * and sampling, then builds the entity and looks up its table. doMessage flags a filter reload
 * that the next convert performs, and trigger periodically re-arms the missing-table error log.
 */
package com.nokia.sai.stream.access.converter;

import com.nokia.sai.dimension.client.DimensionClientAPI;
import com.nokia.sai.dimension.client.DimensionModelServiceBuilder;
import com.nokia.sai.dimension.commons.interfaces.service.DimensionModelService;
import com.nokia.sai.stream.access.abs.AbsStep;
import com.nokia.sai.stream.access.common.StaticGlobalControl;
import com.nokia.sai.stream.access.context.StepContext;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.access.entity.SourceServiceEntity;
import com.nokia.sai.stream.access.service.OutputHanldeService;
import com.nokia.sai.stream.access.service.PrepareService;
import com.nokia.sai.stream.access.util.ReportTime2DateUtil;
import com.nokia.sai.stream.access.util.SourceServiceUtil;
import com.nokia.sai.stream.core.config.biz.access.AccessConfigParser;
import com.nokia.sai.stream.core.config.biz.access.DispatchEntity;
import com.nokia.sai.stream.core.config.biz.access.OutputEntity;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.AccessHbaseInOutEntity;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.converter.BaseConverter;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.framework.trigger.Trigger;
import com.nokia.sai.stream.core.framework.unit.UnitNode;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.service.MetaService;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.MetaDataResource;
import com.nokia.sai.stream.core.metadata.entity.DataSourceAttrEntity;
import com.nokia.sai.stream.core.metadata.entity.ExCounterEntity;
import com.nokia.sai.stream.core.metadata.util.MetaUtil;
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
import com.jalrorio.bighead.roe.meta.common.WebServiceEnum;
import com.jalrorio.bighead.roe.meta.webservice.entity.WebServiceEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HbaseInOutEntityConverter extends BaseConverter implements MessageHandler,Trigger
{
    private static final long serialVersionUID = 2726949954872482088L;

    private static final AppLogger logger = AppLoggerFactory.getLogger(HbaseInOutEntityConverter.class);
    
    /**
     * Dispatch settings keyed by serviceName + dispatchName with no separator; filled in init and
     * read by convert for every record.
     */
    private HashMap<String, DispatchEntity> dispatchConfig = new HashMap<String, DispatchEntity>();
    
    /**
     * Filter rules keyed like dispatchConfig and static, so every instance shares one map; prepare
     * fills it once while it is still null, and reloadSql swaps in a freshly built map instead of
     * editing the current one.
     */
    private static volatile HashMap<String, HashMap> filterStrs = null;
    
    /**
     * For each dispatch key, the sub field numbers of its extra counters, in the order the
     * metadata service returns them; a key is present only when it has at least one counter,
     * otherwise convert passes null to transOutStr.
     */
    private Map<String,int[]> sfieldNums = null;
    
    /**
     * Guards the first load of the shared filterStrs in prepare across instances.
     */
    private static final Lock lock = new ReentrantLock();
    
    private OutputHanldeService outputHanldeService;
    
    /**
     * Set from the statistics.info.log global setting; while false, statCollector stays null and
     * doLogStats is never called.
     */
    private boolean statistics_info_log = false;
    
    private StatCollector statCollector = null;
    
    private SourceServiceEntity sourceServiceE;
    
    /**
     * Dimension steps, only for dispatches of type hbase that name a step class, keyed like
     * dispatchConfig.
     */
    private HashMap<String,AbsStep> dimensionMap;
    
    /**
     * Service name to a map of field name to field number, handed to the dimension steps through
     * the step context.
     */
    private HashMap<String,Map<String,Integer>> dataSourceAttrFieldMap;
    
    private DimensionClientAPI.DimensionConfigEntity dimensionConfigEntity=null;
    
    /**
     * Set by doMessage and cleared by convert after reloadSql has run, so the reload happens on
     * the converting thread.
     */
    private transient volatile boolean isReload = false;
    
    /**
     * Hash codes of output entities for which no table was found; convert skips the table lookup
     * for these. Created in prepare.
     */
    private Set<Integer> cacheNullTableSet;
    
    /**
     * Allows one missing-table error per trigger period: convert clears it after logging and
     * trigger sets it again.
     */
    private boolean cacheFlag = true;
    
    /**
     * Start of the current trigger period, in seconds, taken from TimerUtil.currentTimeSeconds.
     */
    private Long lastTime;
    
    /**
     * Counts elapsed trigger periods; once it passes 100, every later period also empties the
     * missing-table cache.
     */
    private int times = 0;
    
    /**
     * Any failure while reading configuration is wrapped in an AppException, including a dimension
     * class that cannot be loaded or instantiated, so the converter does not start half
     * configured.
     */
    @Override
    public void init() throws AppException 
    {
        logger.info("HbaseInOutEntityConverter.init()");
        try 
        {
            dataSourceAttrFieldMap = new HashMap<String, Map<String, Integer>>();
            dimensionMap = new HashMap<String,AbsStep>();
            sfieldNums = new HashMap<String,int[]>();
            MetaService metaService = MetaDataResource.getMetaService();
            // Each dispatch is registered under serviceName + dispatchName; for example, service
            // "a" with dispatch "b" gives the key "ab".
            for(OutputEntity ouputEntity: AccessConfigParser.getInstance().getOutputConfigList())
            {
                String serviceName = ouputEntity.getServiceName();
                for(DispatchEntity dispatchEntity: ouputEntity.getDispatchs())
                {
                    String dispatchName = dispatchEntity.getDispatchName();
                    dispatchConfig.put(serviceName + dispatchName,dispatchEntity);
                    if("hbase".equals(dispatchEntity.getDispatchType()))
                    {
                        // The named class must have a no-argument constructor and be an AbsStep,
                        // or instantiation or the cast throws and init fails.
                        if(dispatchEntity.getDimClassName()!=null && !"".equals(dispatchEntity.getDimClassName()))
                        {
                            AbsStep dimension = (AbsStep)Class.forName(dispatchEntity.getDimClassName()).newInstance();
                            dimensionMap.put(serviceName + dispatchName,dimension);
                        }
                    }
                    // Extra counters are fetched for every dispatch, not only hbase ones; a
                    // dispatch with no counters gets no sfieldNums entry.
                    List<ExCounterEntity> exCounterEntityList = metaService.getExCounterEntity(serviceName,dispatchEntity.getExCounterCode());
                    int exSize = exCounterEntityList.size();
                    if(exSize>0)
                    {
                        int[] fieldNums = new int[exSize];
                        for(int i=0;i<exSize;i++)
                        {
                            ExCounterEntity exCounterEntity = exCounterEntityList.get(i);
                            fieldNums[i] = exCounterEntity.getFieldNumberSub();
                        }
                        sfieldNums.put(serviceName + dispatchName,fieldNums);
                    }
                }
                List<DataSourceAttrEntity> attrList = metaService.getDataSourceAttrEntity(serviceName);
                HashMap<String,Integer> dataSourceAttrMap = new HashMap<String,Integer>();
                for(DataSourceAttrEntity dataSourceAttr : attrList)
                {
                    // If a field name repeats, the last field number returned wins.
                    dataSourceAttrMap.put(dataSourceAttr.getFieldName(), dataSourceAttr.getFieldNumber());
                }
                dataSourceAttrFieldMap.put(serviceName, dataSourceAttrMap);
            }
            // Dimension configuration is parsed only when at least one dimension step exists,
            // which is the same condition under which prepare uses it.
            if(dimensionMap.size()>0)
            {
                dimensionConfigEntity = DimensionClientAPI.parseConfig();
            } 
            // When restFlag is false, the source web service settings come from the WS config
            // file; otherwise sourceServiceE stays null and prepare builds the default output
            // service.
            if(!MetaUtil.restFlag)
            {
                sourceServiceE = SourceServiceUtil.getSourceServiceEntity(Constants.WS_CONFIG_FILE,WebServiceEnum.SOURCE_SERVICE.getValue());
            }
        }
        catch (Exception e)
        {
            throw new AppException("HbaseInOutEntityConverter get biz config err!",e);
        }
        
        try 
        {
            // A missing key leaves the flag false; Boolean.valueOf treats any text other than
            // "true", ignoring case, as false.
            if(GlobalConfig.getConfigByKey("statistics.info.log") != null)
            {
                statistics_info_log = Boolean.valueOf(GlobalConfig.getConfigByKey("statistics.info.log"));
            }
        } 
        catch (Exception e) 
        {
            throw new AppException("HbaseInOutEntityConverter get statistics.info.log error!", e);
        }
    }

    /**
     * Must run after init, since it reads sourceServiceE, dispatchConfig, dimensionMap and
     * dimensionConfigEntity, all of which init fills.
     */
    @Override
    public void prepare() throws AppException 
    {
        logger.info("HbaseInOutEntityConverter.prepare()");
        try {
            if(sourceServiceE != null)
            {
                // The source service settings are copied field by field into the web service
                // entity that the output service is built with.
                WebServiceEntity webServiceE = new WebServiceEntity();
                webServiceE.setConnectionTimeout(sourceServiceE.getConnectionTimeout());
                webServiceE.setReceiveTimeout(sourceServiceE.getReceiveTimeout());
                webServiceE.setServiceClass(sourceServiceE.getServiceClass());
                webServiceE.setServiceImplClass(sourceServiceE.getServiceImplClass());
                webServiceE.setServiceName(sourceServiceE.getServiceName());
                webServiceE.setServiceUrl(sourceServiceE.getServiceUrl());
                webServiceE.setPassword(sourceServiceE.getPassword());
                webServiceE.setUserName(sourceServiceE.getUserName());
                outputHanldeService = new OutputHanldeService(webServiceE);
            }
            else
            {
                outputHanldeService = new OutputHanldeService();
            }
            
            // Only the first instance to take the lock finds filterStrs null and loads the rules
            // from its own dispatchConfig; later instances reuse that map.
            lock.lock();
            try
            {
                PrepareService ps = new PrepareService();
                if(filterStrs == null)
                {
                    filterStrs = new HashMap<String,HashMap>();
                    ps.loadFilterRules(dispatchConfig, filterStrs);
                }
            }
            finally
            {
                lock.unlock();  
            }
            if(statistics_info_log)
            {
                statCollector = StatCollector.get();
            }
            // A single step context, holding one dimension model service, is shared by every
            // dimension step.
            if(dimensionMap.size()>0)
            {
                DimensionModelService dimensionModelService = DimensionModelServiceBuilder.build(dimensionConfigEntity.getDimensionConfig(),
                                dimensionConfigEntity.getHdfsConfig(),dimensionConfigEntity.getZookeeperConfig(),dimensionConfigEntity.getGlobalConfig());
                StepContext stepContext = new StepContext();
                stepContext.setDimensionModelService(dimensionModelService);
                stepContext.setDataSourceAttrFieldMap(this.dataSourceAttrFieldMap);
                for(String key : dimensionMap.keySet())
                {
                    AbsStep dimension = dimensionMap.get(key);
                    dimension.prepare(stepContext);
                }
            }
            // Starts an empty missing-table cache and opens the first trigger period.
            cacheNullTableSet = new HashSet<Integer>();
            lastTime = TimerUtil.currentTimeSeconds;
        } catch (Exception e) 
        {
            throw new AppException("HbaseInOutEntityConverter prepare error,", e);
        }
    }

    /**
     * Returns null when a record is filtered out, too old, sampled out or fails with an exception;
     * otherwise returns the entity, whose table name may still be null.
     */
    @Override
    public Object convert(Object data) 
    {
        try {
            // A pending reload runs only while DB_STATUS is not negative; otherwise isReload stays
            // set and the next call tries again.
            if(isReload && StaticGlobalControl.DB_STATUS >= 0)
            {
                reloadSql();
                isReload = false;
            }
            QueueEntity queueEntity = (QueueEntity)data;
            String serviceName = queueEntity.getServiceName();
            String dispatchName = queueEntity.getDispatherName();
            // Uses the same key form as init, so the dispatch must exist in the configuration, or
            // the later calls on dispatchEntity throw and the catch returns null.
            String key = serviceName+dispatchName;
            DispatchEntity dispatchEntity = dispatchConfig.get(key);
           
            if(dimensionMap.containsKey(key)){
                AbsStep dimension = dimensionMap.get(key);
                // The split array is cloned and set back before the dimension step runs, so the
                // step changes a fresh copy rather than the array the queue entity held.
                String[] dataSplite = queueEntity.getDataSplit();
                String[] datas = dataSplite.clone();
                queueEntity.setDataSplit(datas);
                dimension.execute(null, queueEntity);
            }
          
            // A null result from filter drops the record; with statistics on, the drop is counted
            // under the dispatchFilter keyword.
            if(outputHanldeService.filter(queueEntity.getDataSplit(),filterStrs.get(key), dispatchEntity)==null)
            {
                if(statistics_info_log)
                {
                    doLogStats(serviceName,dispatchName,dispatchEntity.getHbaseService(),KeywordEnum.dispatchFilter.name());
                }
                return null;
            }
            
            // An overTimeMin of zero or less turns the age check off.
            if(dispatchEntity.getOverTimeMin()>0)
            {
                if(outputHanldeService.overTime(Long.valueOf(queueEntity.getSliceTime()),dispatchEntity.getOverTimeMin()))
                {
                    if(statistics_info_log)
                    {
                        doLogStats(serviceName,dispatchName,dispatchEntity.getHbaseService(),KeywordEnum.overTimeMin.name());
                    }
                    return null;
                } 
            }
            
            // Sampling runs only when both counts are positive, and the record's line number
            // decides whether getRateSampling drops it.
            if(dispatchEntity.getTotalNumber()>0 && dispatchEntity.getValueNumber()>0)
            {
                if(outputHanldeService.getRateSampling(queueEntity.getLineNum(), dispatchEntity.getTotalNumber(), dispatchEntity.getValueNumber()))
                {
                    if(statistics_info_log)
                    {
                        doLogStats(serviceName,dispatchName,dispatchEntity.getHbaseService(),KeywordEnum.rateSampling.name());
                    }
                    return null;
                } 
            }
            
            AccessHbaseInOutEntity hbaseOutEntity = new AccessHbaseInOutEntity();
            hbaseOutEntity.setBizCode(serviceName);
            // The queue entity's slice time is read as a long timestamp and rounded by the
            // dispatch's slice time type; the string result is stored and also used for the table
            // lookup.
            String sliceTime = String.valueOf(ReportTime2DateUtil.getSliceTimeByTimestamp(Long.valueOf(queueEntity.getSliceTime()), dispatchEntity.getSliceTimeType()));
            hbaseOutEntity.setSliceTimeStr(sliceTime);
            hbaseOutEntity.setData(outputHanldeService.transOutStr(queueEntity,sfieldNums.get(serviceName+dispatchName), dispatchEntity));
            hbaseOutEntity.setLineCount(1);
            hbaseOutEntity.setDispatherName(dispatchName);
            // The row key is the split field at hbaseKeyColI; an index out of range throws, and
            // the record is dropped through the catch.
            hbaseOutEntity.setRowKeyStr(queueEntity.getDataSplit()[dispatchEntity.getHbaseKeyColI()]);
            // The entity's hash code, taken before the table name is set, keys the cache of
            // lookups that found no table; a cached hash skips getHbaseTableName and leaves the
            // table name null.
            int hashCode = hbaseOutEntity.hashCode();
            String tableName = null;
            if(!cacheNullTableSet.contains(hashCode))
            {
                tableName = outputHanldeService.getHbaseTableName(dispatchEntity, sliceTime);
            }
            hbaseOutEntity.setTableName(tableName);
            hbaseOutEntity.setColumFamlily(outputHanldeService.getHbaseColumFamily());
            // Whether the lookup returned null or was skipped from the cache, the entity is still
            // returned, carrying a null table name.
            if(tableName==null)
            {
             //缓存无表的记录,错误日志每个触发周期最多打印一次
                if(!cacheNullTableSet.contains(hashCode))
                {
                    cacheNullTableSet.add(hashCode);
                }
                if(cacheFlag)
                {
                    cacheFlag = false;
                    logger.error("service:{},dispatch:{},sliceTime:{},get hbase table is null,plase check c_hbase_table_info!",serviceName,dispatchName,sliceTime);
                }
            }
            return hbaseOutEntity;
        } catch (Exception e) 
        {
            // Any exception is logged together with the record's service and dispatch names, and
            // the method falls through to return null.
            logger.error("HbaseInOutEntityConverter convert exception, serviceName="+((QueueEntity)data).getServiceName()+"; dispatchName="+((QueueEntity)data).getDispatherName(),e);
        }
        return null;
    }

    /**
     * Only the message reload:sql on the stream.config.reload topic, both compared ignoring case,
     * sets the flag; the reload itself waits for the next convert call.
     */
    @Override
    public void doMessage(MessageEntity message) throws AppException {
        if("stream.config.reload".equalsIgnoreCase(message.getTopicName()) && "reload:sql".equalsIgnoreCase(message.getMessage()))
        {
            isReload = true;
        }
    }
    
    /**
     * New rules are built into a local map first, so a failed load leaves the current filterStrs
     * in place and the error is only logged.
     */
    public void reloadSql(){
        try
        {
            logger.info("HbaseInOutEntityConverter reload-filter-sql...");
            PrepareService ps = new PrepareService();
            HashMap<String, HashMap> tmp = new HashMap<String,HashMap>();
            ps.loadFilterRules(dispatchConfig, tmp);
            // The finished map replaces the static reference in a single assignment, so readers of
            // the volatile field see either the old map or the complete new one.
            synchronized(HbaseInOutEntityConverter.class)
            {
                filterStrs = tmp;
            }
        }
        catch(Exception e)
        {
            logger.error("reload filter sql error,",e);
        }
    }
        
    /**
     * Counts one dropped row per call under a four-part key
     * service`^dispatch`^hbaseService`^keyword, for example "s`^d`^h`^dispatchFilter". Any
     * exception is logged and not rethrown, so a statistics failure never affects convert.
     */
    private void doLogStats(String serviceName,String dispatchName,String hbaseService,String keyWord)
    {
        try
        {
            StringBuilder sb = Constants.getLocalStringBuilder();
            sb.append(serviceName).append("`^").append(dispatchName).append("`^").append(hbaseService).append("`^").append(keyWord);
            String dimKey=sb.toString();
            // When doCollect returns a non-empty map, each of its keys is split back into its four
            // parts and turned into a log statistics record.
            Map<String,Map<String,Object>> map = statCollector.doCollect(StatsIDEnum.convert.name()+MediaEnum.hbase.name(), dimKey, IndexEnum.rows.name(), 1L);
            if(map!=null && !map.isEmpty())
            {
                for(String dim : map.keySet())
                {
                    String[] dims = StringUtil.split(dim, "`^");
                    // A key that does not split into exactly four parts is logged and skipped; for
                    // example, an hbaseService containing `^ would split into five parts.
                    if(dims.length==4)
                    {
                        Object rows = map.get(dim).get(IndexEnum.rows.name());
                        LogStatsEntity logStats = new LogStatsEntity();
                        logStats.setModule(ModuleEnum.canal.name());
                        logStats.setService(dims[0]);
                        logStats.setSubservice(dims[1]);
                        // The hbase service name goes into the zone field and the keyword into the
                        // keyword field; the action is always filter, including for overTimeMin
                        // and rateSampling drops.
                        logStats.setZone(dims[2]);
                        logStats.setAction(ActionEnum.filter.name());
                        logStats.setKeyword(dims[3]);
                        logStats.setMedia(MediaEnum.hbase.name());
                        logStats.putDimVal(IndexEnum.rows.name(), rows);
                        statCollector.collect(logStats);
                    }
                    else
                    {
                        logger.error("HbaseInOutEntityConverter doLogStats error,dimVal="+dim+
                                ",the dimVals is not match service,dispatch,hbaseService!");
                    }
                }
                // The stats id is cleared only after every returned key has been handled,
                // including keys that did not match.
                statCollector.clearByKey(StatsIDEnum.convert.name()+MediaEnum.hbase.name());
            }
        }
        catch(Exception e)
        {
            logger.error("HbaseInOutEntityConverter doLogStats error,serviceName="+serviceName+",dispatchName="+dispatchName+",hbaseService="+hbaseService,e);
        }
        
    }

    /**
     * Opens a new period only when more than 60 seconds have passed since lastTime: with lastTime
     * at 1000, a call at 1061 opens one and a call at 1060 does not. Because times keeps rising,
     * every period after the 100th also clears the cache.
     */
    @Override
    public void trigger(UnitNode unitNode) throws AppException {
        if(TimerUtil.currentTimeSeconds-lastTime>60)
        {
            cacheFlag = true;
            lastTime = TimerUtil.currentTimeSeconds;
            times++;
            if(times>100)
            {
                cacheNullTableSet.clear();
            }
        }
    }
}
