/*
 * Turns each queued, already split record into an AccessFtpInOutEntity, or into null when the
 * record is dropped, with all settings looked up by service name plus dispatch name. init reads
 * the output and dispatch config and metadata into per-key maps and builds any dimension steps.
 * prepare must run next: it loads the filter rules into a static map shared by every instance,
 * builds the dimension service and prepares each step. convert runs the dimension step, then the
 * filter, overtime and sampling checks, and finally derives an int key and fills the entity. A
 * reload message only sets a flag, so the filter rules are rebuilt on the next convert call.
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
import com.nokia.sai.stream.core.entity.AccessFtpInOutEntity;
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

/**
 * FtpInOutEntity转换类 kafka直接输出场景使用的数据类
 * 
 */
public class FtpInOutEntityConverter extends BaseConverter implements MessageHandler {

	private static final long serialVersionUID = -8114219290091228610L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(FtpInOutEntityConverter.class);

    //调度配置 key:serviceName+dispatchName
	private HashMap<String, DispatchEntity> dispatchConfig = new HashMap<String, DispatchEntity>();
	
	//指标值字段序号 key:serviceName+dispatchName
	private Map<String, int[]> sfieldNums = null;
	/**
	 * Static, so one rule map serves every instance in the JVM; it is created once in prepare and
	 * replaced as a whole by reloadSql, and each value is handed raw to the filter call.
	 */
	private static volatile HashMap<String, HashMap> filterStrs = null; // 调度过滤指定值 key:serviceName+dispatchName
	/**
	 * Static lock guarding both the one-time creation in prepare and the swap in reloadSql.
	 */
	private static final Lock lock = new ReentrantLock();
	/**
	 * Field indexes whose values are joined to form the output key; a key is present only when its
	 * dispatch lists at least one index.
	 */
	private HashMap<String, List<Integer>> keyNumMap;

    private OutputHanldeService outputHanldeService;
    private boolean statistics_info_log = false;
    private StatCollector statCollector = null;
    
    /**
     * Holds a step only for dispatches of type "ftp" that name a non-empty dimension class.
     */
    private HashMap<String,AbsStep> dimensionMap;
    /**
     * Per service, maps each field name to its field number; prepare passes it to the dimension
     * steps through the StepContext.
     */
    private HashMap<String,Map<String,Integer>> dataSourceAttrFieldMap;
    /**
     * Parsed only when at least one dimension step exists; otherwise it stays null and prepare
     * skips the dimension setup.
     */
    private DimensionClientAPI.DimensionConfigEntity dimensionConfigEntity;
    /**
     * Set by doMessage and cleared by convert, so volatile makes the write visible to the thread
     * that calls convert.
     */
    private transient volatile boolean isReload = false;
    /**
     * Fills the per-key maps from the output config list and metadata; any failure here is wrapped
     * in an AppException and aborts init.
     */
    @Override
	public void init() throws AppException {
		logger.info("FtpInOutEntityConverter.init()");
		try {
			keyNumMap = new HashMap<String, List<Integer>>();
			dataSourceAttrFieldMap = new HashMap<String, Map<String, Integer>>();
			dimensionMap = new HashMap<>();
			sfieldNums= new HashMap<>();
			MetaService metaService=MetaDataResource.getMetaService();
			for(OutputEntity ouputEntity:AccessConfigParser.getInstance().getOutputConfigList()){
				
				String serviceName=ouputEntity.getServiceName();
			for(DispatchEntity dispatchEntity:ouputEntity.getDispatchs()){
				String key=serviceName+dispatchEntity.getDispatchName();
				String dispatchName=dispatchEntity.getDispatchName();
				//调度配置
				dispatchConfig.put(serviceName+dispatchName, dispatchEntity);

				//指标维表配置
				if("ftp".equals(dispatchEntity.getDispatchType())&&dispatchEntity.getDimClassName()!=null
						&&!"".equals(dispatchEntity.getDimClassName())){
					// Built by reflection with the no-arg constructor; a class that is not an
					// AbsStep fails the cast and ends in the AppException below.
					AbsStep dimension=(AbsStep)Class.forName(dispatchEntity.getDimClassName()).newInstance();
					dimensionMap.put(serviceName+dispatchName,dimension);
				}
				
				
				//指标值配置
				List<ExCounterEntity> exCounterEntityList=metaService.getExCounterEntity(serviceName,dispatchEntity.getExCounterCode());
				// Positions are kept in metadata order; an empty list stores no entry, so convert
				// later passes null for that key to transOutStr.
				int exSize = exCounterEntityList.size();
				if(exSize > 0){
					int[] fieldNums = new int[exSize];
					for(int i=0;i<exSize;i++ ){
						ExCounterEntity exCounterEntity = exCounterEntityList.get(i);
						fieldNums[i] = exCounterEntity.getFieldNumberSub();
					}
					sfieldNums.put(serviceName+dispatchName, fieldNums);
				}
				
				//获取kafka输出key index
				if (dispatchEntity.getKeyNumList()!=null && dispatchEntity.getKeyNumList().size()>0) {
					keyNumMap.put(key, dispatchEntity.getKeyNumList());
				}
			}
				//数据源字段配置

			List<DataSourceAttrEntity> attrList = metaService.getDataSourceAttrEntity(serviceName);
			HashMap<String,Integer> dataSourceAttrMap = new HashMap<String,Integer>(); 
			for(DataSourceAttrEntity dataSourceAttr : attrList){
				dataSourceAttrMap.put(dataSourceAttr.getFieldName(), dataSourceAttr.getFieldNumber());
			}
			dataSourceAttrFieldMap.put(serviceName,dataSourceAttrMap);
			}
			
			if(dimensionMap.size()>0){
				dimensionConfigEntity = DimensionClientAPI.parseConfig();
			}
		} catch (Exception e) {
			throw new AppException("FtpInOutEntityConverter get biz config err!",e);
		}
		try {
			// Boolean.valueOf yields true only for "true" in any letter case; every other value
			// leaves statistics off.
			if (GlobalConfig.getConfigByKey("statistics.info.log")!= null) {
				statistics_info_log = Boolean.valueOf(GlobalConfig.getConfigByKey("statistics.info.log"));
			}
		} catch (Exception e) {
			throw new AppException("FtpInOutEntityConverter get statistics.info.log error!",e);
		}
	}

	/**
	 * Must run after init, because it reads dispatchConfig, dimensionMap and
	 * dimensionConfigEntity.
	 */
	@Override
	public void prepare() throws AppException {
		logger.info("FtpInOutEntityConverter.prepare()");
		try {
			outputHanldeService = new OutputHanldeService();
			// Under the static lock only the first instance to prepare loads the rules, using its
			// own dispatchConfig; later instances reuse that map.
			lock.lock();
			try {
				// 初始化调度过滤条件
				PrepareService ps = new PrepareService();
				if (filterStrs == null) {
					filterStrs = new HashMap<>();
					ps.loadFilterRules(dispatchConfig, filterStrs);
				}
			} finally {
				lock.unlock();
			}
			if(statistics_info_log){
				// Fetched only when statistics are on; doLogStats uses it without a null check,
				// and every call to doLogStats sits behind the same flag.
				statCollector=StatCollector.get();
			}
			if(dimensionMap.size()>0){
				// One DimensionModelService and one StepContext are shared by all dimension steps.
				DimensionModelService dimensionModelService = DimensionModelServiceBuilder.build(dimensionConfigEntity.getDimensionConfig(),dimensionConfigEntity.getHdfsConfig(),dimensionConfigEntity.getZookeeperConfig(),dimensionConfigEntity.getGlobalConfig());
				StepContext stepContext = new StepContext();
				stepContext.setDimensionModelService(dimensionModelService);
				stepContext.setDataSourceAttrFieldMap(dataSourceAttrFieldMap);
				for(String key : dimensionMap.keySet()){
					AbsStep dimension = dimensionMap.get(key);
					dimension.prepare(stepContext);
				}
			}
		} catch (Exception e) {
			throw new AppException("FtpInOutEntityConverter prepare error,",e);
		}
	}

	/**
	 * Returns null both for dropped records and on any exception, so callers cannot tell a
	 * filtered record from a failed one.
	 */
	@Override
	public Object convert(Object data) {
		try {
			// The reload runs here, on the thread that calls convert, and only while DB_STATUS >=
			// 0; otherwise the flag stays set and the next record tries again.
			if(isReload && StaticGlobalControl.DB_STATUS >= 0){
				reloadSql();
				isReload = false;
			}
			QueueEntity queueEntity = (QueueEntity) data;
			String serviceName=queueEntity.getServiceName();
			String dispatchName=queueEntity.getDispatherName();
			String key=serviceName+dispatchName;
			DispatchEntity dispatchEntity=dispatchConfig.get(key);
			//指标维表逻辑
			if(dimensionMap.containsKey(key)){
				AbsStep dimension = dimensionMap.get(key);
				String[] dataSplite = queueEntity.getDataSplit();
				// The dimension step then writes into a copy, and the queue entity is switched to
				// hold that copy.
				String[] datas = dataSplite.clone();
				queueEntity.setDataSplit(datas);
				dimension.execute(null,queueEntity);
			}
			
			// Read after the dimension step, so the filter sees the values that step produced.
			String[] excounterDatas = queueEntity.getDataSplit();
			// 调度过滤
			Object filterResult = outputHanldeService.filter(excounterDatas, filterStrs.get(key), dispatchEntity);
			if (filterResult==null) {
				if(statistics_info_log){
					doLogStats(serviceName, dispatchName, dispatchEntity.getFtpService(), KeywordEnum.dispatchFilter.name());
				}
				return null;
			}
			// 调度过超时过滤
			if (dispatchEntity.getOverTimeMin() > 0){
				boolean isOverTime = outputHanldeService.overTime(Long.valueOf(queueEntity.getSliceTime()), dispatchEntity.getOverTimeMin());
				if (isOverTime) {
					if(statistics_info_log){
						doLogStats(serviceName, dispatchName, dispatchEntity.getFtpService(), KeywordEnum.overTimeMin.name());
					}
					return null;
				}
			}
			// 调度抽样过滤
			if (dispatchEntity.getTotalNumber() > 0 && dispatchEntity.getValueNumber() > 0){
				// Runs only when both counts are positive; a true result drops the record based on
				// its line number.
				if(outputHanldeService.getRateSampling(queueEntity.getLineNum(), dispatchEntity.getTotalNumber(), dispatchEntity.getValueNumber())){
					if(statistics_info_log){
						doLogStats(serviceName, dispatchName, dispatchEntity.getFtpService(), KeywordEnum.rateSampling.name());
					}
					return null;
				}
			}
			AccessFtpInOutEntity ftpOutEntity = new AccessFtpInOutEntity();
			// The key is the hash of the joined key fields; when no indexes are set for this key,
			// the joined string is empty.
			int keyNum=getKafkaKey(queueEntity.getDataSplit(), key).hashCode();
			List rehashList = dispatchEntity.getRehashList();
			// Each rehash entry whose hashCode equals the key replaces it with a random value in
			// 0..999999; the loop then checks the new value against the remaining entries.
			for (int i=0;rehashList != null && i<rehashList.size();i++){
				int rehashCode=rehashList.get(i).hashCode();
				if ( keyNum == rehashCode){
					keyNum = (int) (Math.random() * 1000000);
				}
			}
			// Without a rehash list, key hashes of 0, 1 and -1 are also replaced by a random value
			// in 0..999999.
			if ((rehashList == null || rehashList.size() == 0) && (keyNum == 0 || keyNum == 1 || keyNum == -1)) {
					keyNum = (int) (Math.random() * 1000000);
			}
			ftpOutEntity.setBizCode(serviceName);
			ftpOutEntity.setKey(keyNum);
			ftpOutEntity.setSliceTime(String.valueOf(ReportTime2DateUtil.getSliceTimeByTimestamp(Long.valueOf(queueEntity.getSliceTime()), dispatchEntity.getSliceTimeType())));
			// sfieldNums holds no entry for dispatches without counters, so null is passed in that
			// case.
			ftpOutEntity.setData(outputHanldeService.transOutStr(queueEntity, sfieldNums.get(serviceName+dispatchName), dispatchEntity));
			ftpOutEntity.setLineCount(1);
			ftpOutEntity.setDispatherName(dispatchName);
			ftpOutEntity.setAddPath(outputHanldeService.getAddPath(queueEntity.getDataSplit(), dispatchEntity));
			return ftpOutEntity;
		} catch (Exception e) {
			logger.error("FtpInOutEntityConverter convert exception:",e);
			return null;
		}
	}
	
	/**
	 * 
	 * getKafkaKey:(根据配置文件获取固定index的数据，用作kafka情况的partition key).
	 */
	private String getKafkaKey(String[] excounterDatas,String mapkey) throws Exception{
		// Appends the values at the configured indexes in list order, with no separator; for
		// example, indexes [2,0] on ["a","b","c"] give "ca". An index out of range is caught, and
		// "" is returned.
		StringBuilder sb = Constants.getLocalStringBuilder();
		try {
			if(keyNumMap.containsKey(mapkey)){
				List<Integer> keyNumList = keyNumMap.get(mapkey);
				int index = 0;
				for(Integer integer:keyNumList){
					index = integer;
					sb.append(excounterDatas[index]);
				}
			}
		} catch (Exception e) {
			logger.error("FtpInOutEntityConverter getKafkaKey error!"+e);
			return "";
		}
		return sb.toString();
	}

    /**
     * Only a message on topic "stream.config.reload" with body "reload:sql", both compared
     * ignoring case, sets the flag.
     */
    @Override
    public void doMessage(MessageEntity message) throws AppException {

		if("stream.config.reload".equalsIgnoreCase(message.getTopicName())
				&&"reload:sql".equalsIgnoreCase(message.getMessage())){
			isReload = true;
		}
	}
    
    /**
     * Builds the new rules into a separate map outside the lock, then swaps the reference under
     * it, so readers see either the old map or the new one as a whole. On failure the old rules
     * stay, and since convert clears the flag anyway, nothing retries until the next reload
     * message.
     */
    public void reloadSql(){
		try {
			logger.info("FtpInOutEntityConverter reload-filter-sql...");
			PrepareService ps = new PrepareService();
			HashMap<String, HashMap> tmp = new HashMap<>();
			ps.loadFilterRules(dispatchConfig, tmp);
			lock.lock();
			try {
				filterStrs = tmp;
			} finally {
				lock.unlock();
			}
		} catch (Exception e) {
			logger.error("reload filter sql error,",e);
		}
	}
    
    /**
     * Counts one dropped row under a key made of service, dispatch, FTP service and reason joined
     * by "`^". Each collected key is split back into exactly four parts for a LogStatsEntity, so a
     * part that itself contains "`^" gives more than four pieces and is only logged.
     */
    private void doLogStats(String serviceName,String dispatchName,String ftpService,String keyWord){
        try {
            StringBuilder sb = Constants.getLocalStringBuilder();
            sb.append(serviceName).append("`^")
                .append(dispatchName).append("`^")
                .append(ftpService).append("`^")
                .append(keyWord);
            
            String dimKey=sb.toString();
            
            Map<String, Map<String, Object>> map=statCollector.doCollect(StatsIDEnum.convert.name()+MediaEnum.ftp.name(), dimKey, IndexEnum.rows.name(), 1L);
            if(map!=null && !map.isEmpty()){
                for(String dim:map.keySet()){
                    String[] dims=StringUtil.split(dim,"`^");
                    if(dims.length==4){
                        Object rows=map.get(dim).get(IndexEnum.rows.name());
                        LogStatsEntity logStats=new LogStatsEntity();
                        logStats.setModule(ModuleEnum.canal.name());
                        logStats.setService(dims[0]);
                        logStats.setSubservice(dims[1]);
                        logStats.setZone(dims[2]);
                        logStats.setAction(ActionEnum.filter.name());
                        logStats.setKeyword(dims[3]);
                        logStats.setMedia(MediaEnum.ftp.name());
                        logStats.putDimVal(IndexEnum.rows.name(), rows);
                        statCollector.collect(logStats);
                    }else{
                        logger.error("FtpInOutEntityConverter doLogStats error,dimVal="+dim+",the dimVals is not match service,dispatch,ftpService!");
                    }
                }
                //清理统计数据
                statCollector.clearByKey(StatsIDEnum.convert.name()+MediaEnum.ftp.name());
            }
        } catch (Exception e) {
            logger.error("FtpInOutEntityConverter doLogStats error,serviceName="+serviceName+",dispatchName="+dispatchName+",ftpService="+ftpService,e);
        }
    }
   
}
