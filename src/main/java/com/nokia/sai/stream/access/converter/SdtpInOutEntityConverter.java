/*
 * Turns queued records into AccessSdtpInOutEntity output objects, choosing per-record settings by
 * a key made of the service name joined to the dispatch name. init builds the per-key maps from
 * the access config and metadata. prepare loads filter rules into a static map shared by every
 * instance and readies any configured dimension step. convert then runs the optional step and the
 * filter, overtime and sampling checks, any of which can drop the record by returning null, before
 * building the output with a hashed partition key. When statistics.info.log is true, each outcome
 * is counted through doLogStats.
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
import com.nokia.sai.stream.core.entity.AccessSdtpInOutEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.converter.BaseConverter;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 转换器
 * 
 */
public class SdtpInOutEntityConverter  extends BaseConverter{
	private static final long serialVersionUID = -8114219290091228610L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(SdtpInOutEntityConverter.class);
	
	/**
	 * Keyed by plain concatenation with no separator, e.g. service "voice" and dispatch "d1" give
	 * "voiced1"; convert rebuilds the key the same way from the queue entity.
	 */
	private HashMap<String,DispatchEntity> dispatchConfig = new HashMap<String,DispatchEntity>();
	/**
	 * Per key, the getFieldNumberSub values in ex-counter list order; there is an entry only when
	 * that list is non-empty, so lookups for other keys give null.
	 */
	private Map<String, int[]> sfieldNums = null;
	/**
	 * Static and volatile, so all instances share one rule map; it is null until the first prepare
	 * and is swapped whole by reloadSql.
	 */
	private static volatile HashMap<String,HashMap> filterStrs = null;
	/**
	 * Static, matching filterStrs: it guards both the one-time creation in prepare and the swap in
	 * reloadSql.
	 */
	private final static Lock lock = new ReentrantLock();
	/**
	 * Indexes into the split data whose values, concatenated in list order, form the partition key
	 * string; there is an entry only for dispatches with a non-empty key list.
	 */
	private HashMap<String,List<Integer>> keyNumMap;
	private OutputHanldeService outputHanldeService;
	
	/**
	 * Stays false unless the global key is present; Boolean.valueOf gives false for any text other
	 * than "true", ignoring case.
	 */
	private boolean statistics_info_log= false;
	private StatCollector statCollector = null;
	/**
	 * Holds steps only for "local" dispatches that name a step class.
	 */
	private HashMap<String,AbsStep> dimensionMap; 
	/**
	 * Per service, field name to field number; passed to the dimension steps through StepContext.
	 */
	private HashMap<String,Map<String,Integer>> dataSourceAttrFieldMap;
	private DimensionClientAPI.DimensionConfigEntity dimensionConfigEntity;
	
	/**
	 * When set, the next convert reloads the filter rules before handling its record and then
	 * clears the flag.
	 */
	private transient volatile boolean isReload=false;
	
	@Override
	public void init() throws AppException {
		logger.info("SdtpInOutEntityConverter.init()");
		//获取dispatch配置
		try {
			keyNumMap = new HashMap<String,List<Integer>>();
			dataSourceAttrFieldMap = new HashMap<String,Map<String,Integer>>();
			dimensionMap = new HashMap<String,AbsStep>();
			sfieldNums = new HashMap<String, int[]>();
			MetaService metaService=MetaDataResource.getMetaService(); 
			for (OutputEntity ouputEntity : AccessConfigParser.getInstance().getOutputConfigList()) {
				String serviceName = ouputEntity.getServiceName();
				for(DispatchEntity dispatchEntity:ouputEntity.getDispatchs()){
					String key = serviceName + dispatchEntity.getDispatchName();
					String dispatchName = dispatchEntity.getDispatchName();
					dispatchConfig.put(serviceName+dispatchName,dispatchEntity);
					if("local".equals(dispatchEntity.getDispatchType())&& dispatchEntity.getDimClassName()!=null && !"".equals(dispatchEntity.getDimClassName())) {
						// Reflection needs a public no-argument constructor; any failure here is
						// wrapped in the AppException thrown below.
						AbsStep dimension = (AbsStep) Class.forName(dispatchEntity.getDimClassName()).newInstance();
						dimensionMap.put(serviceName+dispatchName, dimension);
					}
					
					// The returned list's size is read right away, so a null list ends up in the
					// AppException thrown below.
					List<ExCounterEntity> exCounterEntityList= metaService.getExCounterEntity(serviceName, dispatchEntity.getExCounterCode());
					int exSize = exCounterEntityList.size();
					if(exSize > 0){
						int[] fieldNums= new int[exSize];
						for(int i=0;i<exSize;i++){
							ExCounterEntity exCounterEntity = exCounterEntityList.get(i);
							fieldNums[i] = exCounterEntity.getFieldNumberSub();
						}
						sfieldNums.put(serviceName+dispatchName, fieldNums);
					}
					
					if(dispatchEntity.getKeyNumList() != null && dispatchEntity.getKeyNumList().size() > 0){
						keyNumMap.put(key, dispatchEntity.getKeyNumList());
					}
				}
				 List<DataSourceAttrEntity> attrList = metaService.getDataSourceAttrEntity(serviceName);
				 HashMap<String, Integer> dataSourceAttrMap = new HashMap<String, Integer>();
				 for (DataSourceAttrEntity dataSourceAttr : attrList) {
					 // A repeated field name keeps the last field number seen.
					 dataSourceAttrMap.put(dataSourceAttr.getFieldName(), dataSourceAttr.getFieldNumber());
				}
				 dataSourceAttrFieldMap.put(serviceName, dataSourceAttrMap);
			}
			// Dimension config is parsed only when some step exists; prepare reads it under the
			// same condition.
			if(dimensionMap.size() > 0){
				dimensionConfigEntity = DimensionClientAPI.parseConfig();
			}
		} catch (Exception e) {
			throw new AppException("SdtpInOutEntityConverter get biz config err!" , e);
		}
		
		//获取global配置文件
		try {
			String isOpen = GlobalConfig.getConfigByKey("statistics.info.log");
			if(isOpen != null) {
				statistics_info_log = Boolean.valueOf(GlobalConfig.getConfigByKey("statistics.info.log"));
			}
		} catch (Exception e) {
			throw new AppException("SdtpInOutEntityConverter get statistics.info.log error!",e);
		}
	}
	
	@Override
	public void prepare() throws AppException {
		logger.info("SdtpInOutEntityConverter.prepare()");
		try {
			// Each instance gets its own OutputHanldeService, while the filter rules it uses are
			// shared.
			outputHanldeService = new OutputHanldeService();

			lock.lock();
			try {
				PrepareService ps = new PrepareService();
				// Only the first prepare in the JVM loads the rules, using that instance's
				// dispatchConfig; later instances reuse the result.
				if (filterStrs == null) {
					filterStrs = new HashMap<String,HashMap>();
					ps.loadFilterRules(dispatchConfig, filterStrs);
				}
			} finally {
				lock.unlock();
			}
			// statCollector stays null otherwise; doLogStats is called only under the same flag,
			// so it never sees a null collector.
			if (statistics_info_log) {
				statCollector = StatCollector.get();
			}
			if (dimensionMap.size() > 0) {
				DimensionModelService dimensionModelService = DimensionModelServiceBuilder
						.build(dimensionConfigEntity.getDimensionConfig(),dimensionConfigEntity.getHdfsConfig(),
								dimensionConfigEntity.getZookeeperConfig(),dimensionConfigEntity.getGlobalConfig());
				// One StepContext with a single DimensionModelService is shared by all steps.
				StepContext stepContext = new StepContext();
				stepContext.setDimensionModelService(dimensionModelService);
				stepContext.setDataSourceAttrFieldMap(dataSourceAttrFieldMap);
				Iterator iterator = dimensionMap.keySet().iterator();
				while (iterator.hasNext()) {
					String key = (String) iterator.next();
					AbsStep dimension = dimensionMap.get(key);
					dimension.prepare(stepContext);
				}
			}
				
		} catch (Exception e) {
			throw new AppException("SdtpInOutEntityConverter prepare error,", e);
		}
	}
	
	@Override
	public Object convert(Object data) {
		try {
			// While DB_STATUS is negative the reload is skipped and the flag stays set, so a later
			// record retries it.
			if(isReload && StaticGlobalControl.DB_STATUS >= 0){
				this.reloadSql();
				isReload=false;
			} 
			QueueEntity queueEntity = (QueueEntity) data;
			String serviceName = queueEntity.getServiceName();
			String dispatchName = queueEntity.getDispatherName();
			String key = serviceName + dispatchName;
			DispatchEntity dispatchEntity = dispatchConfig.get(key);
			if(dimensionMap.containsKey(key)){//存在指定步骤
				AbsStep dimension = dimensionMap.get(key);
				// The step works on a cloned array set back into the entity, so it does not alter
				// the original array object.
				String[] dataSplite = queueEntity.getDataSplit();
				String[] datas =  dataSplite.clone();
				queueEntity.setDataSplit(datas);
				dimension.execute(null, queueEntity);
			}
			// A null result means the filter rejected the record; the rules for the key may be
			// absent, and the null map is then passed to filter.
			if (outputHanldeService.filter(queueEntity.getDataSplit(), filterStrs.get(key), dispatchEntity) == null){
				if(statistics_info_log){
					doLogStats(serviceName,dispatchName,dispatchEntity.getFtpService(),KeywordEnum.dispatchFilter.name());
				}
				return null;
			}
			
			// A value of zero or less turns the overtime check off; a sliceTime that is not a
			// number throws, is logged below and yields null.
			if(dispatchEntity.getOverTimeMin() > 0 ){
				boolean overResult = outputHanldeService.overTime(Long.valueOf(queueEntity.getSliceTime()),dispatchEntity.getOverTimeMin());
				if(overResult){
					if(statistics_info_log){
						doLogStats(serviceName,dispatchName,dispatchEntity.getFtpService(),KeywordEnum.overTimeMin.name());
					}
					return null;
				}
			}
			
			// Sampling applies only when both counts are positive; a true result drops this line.
			if(dispatchEntity.getTotalNumber() > 0 && dispatchEntity.getValueNumber() > 0){
				boolean sampResult = outputHanldeService.getRateSampling(queueEntity.getLineNum(),dispatchEntity.getTotalNumber(), dispatchEntity.getValueNumber());
				if(sampResult){
					if(statistics_info_log){
						doLogStats(serviceName,dispatchName,dispatchEntity.getFtpService(),KeywordEnum.rateSampling.name());
					}
					return null;
				}
			}
    		AccessSdtpInOutEntity sdtpOutEntity = new AccessSdtpInOutEntity();
    		// With no key list for this key the key string is always the same, so every record of
    		// that dispatch gets one hash.
    		int keyNum = getKafkaKey(queueEntity.getDataSplit(),key).hashCode();
    		// keys whose hash matches a rehash entry get a random key instead
    		List rehashList = dispatchEntity.getRehashList();
    		// Each rehash entry is compared by hashCode; on a match the key becomes a random value
    		// from 0 to 999999, spreading a heavy key over partitions.
    		for(int i=0;rehashList != null && i<rehashList.size();i++){
    			int rehashCode = rehashList.get(i).hashCode();
    			if(keyNum == rehashCode){
    				keyNum = (int) (Math.random()*1000000);
    			}
    		}
    		sdtpOutEntity.setBizCode(serviceName);
    		sdtpOutEntity.setKey(keyNum);
    		// The record's timestamp is rounded to a slice boundary by the dispatch's slice time
    		// type.
    		sdtpOutEntity.setSliceTime(String.valueOf(ReportTime2DateUtil.getSliceTimeByTimestamp(Long.valueOf(queueEntity.getSliceTime()),dispatchEntity.getSliceTimeType())));
			sdtpOutEntity.setData(outputHanldeService.transOutStr(queueEntity,sfieldNums.get(serviceName+dispatchName), dispatchEntity));
    		sdtpOutEntity.setLineCount(1);
    		sdtpOutEntity.setDispatherName(dispatchName);
			if(statistics_info_log){
				doLogStats(serviceName,dispatchName,dispatchEntity.getFtpService(),"");
			}
			return sdtpOutEntity;
		} catch (Exception e) {
			// Any failure drops only this record: it is logged and null is returned.
			logger.error("SdtpInOutEntityConverter convert exception:", e);
		}
	
		return null;
	}
	
	private String getKafkaKey(String[] excounterDatas,String mapkey)  throws Exception{
		StringBuilder sb = Constants.getLocalStringBuilder();
		try {
			if(keyNumMap.containsKey(mapkey)){
				List<Integer> keyNumList = keyNumMap.get(mapkey);
				for(Integer integer :keyNumList){
					int index = integer;
					// An index past the end of the array is caught below, and the whole key
					// becomes "".
					sb.append(excounterDatas[index]);
				}
			}
		} catch (Exception e) {
			logger.error("SdtpInOutEntityConverter getKafkaKey error!" + e);
			return "";
		}
		return sb.toString();
	}
	
	public void reloadSql(){
		try {
			logger.info("SdtpInOutEntityConverter reload-filter-sql...");
			PrepareService ps = new PrepareService();
			// Rules are built in a fresh map outside the lock and then swapped in, so convert sees
			// either the old or the new full map; on failure the old rules stay.
			HashMap<String,HashMap> tmp = new HashMap<String,HashMap>();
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
	
	/*
	 * 日志统计
	 */
	private void doLogStats(String serviceName,String dispatchName,String sdtpService,String keyWord) {
		try {
			StringBuilder sb = Constants.getLocalStringBuilder();
			// Builds a dimension key such as "svc`^d1`^ftp`^dispatchFilter"; records that pass all
			// checks use an empty keyword.
			sb.append(serviceName).append("`^").append(dispatchName).append("`^").append(sdtpService).append("`^").append(keyWord);
			String dimKey = sb.toString(); 
			// Counts one row for this dimension key; an empty or null result means there is
			// nothing to emit yet.
			Map<String, Map<String, Object>> map = statCollector.doCollect(StatsIDEnum.convert.name()+MediaEnum.sdtp.name(),dimKey, IndexEnum.rows.name(), 1L);
			if(null==map || map.isEmpty()){
				return;
			}
			for(String dim:map.keySet()){
				String[] dims = StringUtil.split(dim, "`^"); 
				// Each entry must split into service, dispatch, sdtp service and keyword; other
				// shapes are logged and skipped.
				if(dims.length==4){
					Object rows = map.get(dim).get(IndexEnum.rows.name());
					LogStatsEntity logStats = new LogStatsEntity();
					logStats.setModule(ModuleEnum.canal.name());
					logStats.setService(dims[0]);
					logStats.setSubservice(dims[1]);
					// The sdtp service is stored as the zone.
					logStats.setZone(dims[2]);
					logStats.setAction(ActionEnum.filter.name());
					logStats.setKeyword(dims[3]);
					logStats.setMedia(MediaEnum.sdtp.name());
					logStats.putDimVal(IndexEnum.rows.name(), rows);
					statCollector.collect(logStats);
				}else{
					logger.error("SdtpInOutEntityConverter doLogStats error,dimVal="+dim+",the dimVals is not match service,dispatch,sdtpService!");
				}
			}
			//清理掉
			statCollector.clearByKey(StatsIDEnum.convert.name()+MediaEnum.sdtp.name());
		} catch (Exception e) {
			// Errors are logged and swallowed, so statistics can never stop convert from returning
			// its record.
			logger.error("SdtpInOutEntityConverter doLogStats error,serviceName="+serviceName+",dispatchName="+dispatchName+",sdtpService="+sdtpService, e);
		}
	}
	
}
