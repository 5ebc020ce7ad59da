/*
 * Turns queued records into AccessLocalInOutEntity output for a dispatch, after an optional
 * dimension step and three drop checks, and sends the result to the grouping. init loads dispatch
 * configs, dimension steps built by reflection, extra counter field numbers and per-service field
 * name tables. prepare builds the output service, loads the filter rules once into a static map
 * shared by every instance, and prepares each dimension step. A "reload:sql" message only sets a
 * flag, and the next convert call rebuilds the filter rules and swaps them in. Every per-dispatch
 * table is keyed by service name followed directly by dispatch name, with no separator.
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
import com.nokia.sai.stream.core.entity.AccessLocalInOutEntity;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.converter.BaseConverter;
import com.nokia.sai.stream.core.framework.grouping.GroupingHandle;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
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

public class LocalInOutputEntityConverter extends BaseConverter implements GroupingHandle,MessageHandler{
	private static final long serialVersionUID = -123654994753968187L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(LocalInOutputEntityConverter.class);
	/**
	 * Key is serviceName+dispatchName, e.g. "svcA" and "d1" give "svcAd1".
	 */
	private HashMap<String, DispatchEntity> dispatchConfig =new HashMap<String, DispatchEntity>();
	private IGrouping grouping;
	
	/**
	 * For each dispatch key, the sub field numbers of its extra counters in metadata order; a
	 * dispatch with no counters has no entry.
	 */
	private Map<String,int[]> sfieldNums=null;
	
	/**
	 * Filter rules per dispatch key, static so all instances share one map; reloadSql replaces it
	 * whole rather than changing it in place.
	 */
	private static volatile HashMap<String, HashMap> filterStrs=null;
	/**
	 * Static so it guards filterStrs across all instances.
	 */
	private static final Lock lock = new ReentrantLock();
	private OutputHanldeService outputHanldeService;
	private boolean statistics_info_log=false;
	private StatCollector statCollector=null;
	/**
	 * Holds steps only for "local" dispatches that name a step class.
	 */
	private HashMap<String,AbsStep> dimensionMap;
	/**
	 * Service to field name to field number, given to every dimension step through the
	 * StepContext.
	 */
	private HashMap<String, Map<String,Integer>> dataSourceAttrFieldMap;
	private DimensionClientAPI.DimensionConfigEntity dimensionConfigEntity;
	/**
	 * Set by doMessage and cleared by convert after a reload; volatile, so a write from a thread
	 * calling doMessage is seen by the thread calling convert.
	 */
	private transient volatile boolean isReload=false;
	

	@Override
	public void init() throws AppException {
		logger.info("LocalOutputConverter.init()");
		String serviceName;
		try {
			dataSourceAttrFieldMap=new HashMap<String, Map<String,Integer>>();
			dimensionMap=new HashMap<String,AbsStep>();
			sfieldNums=new HashMap<String,int[]>();
			MetaService metaService=MetaDataResource.getMetaService();
			for(OutputEntity ouputEntity:AccessConfigParser.getInstance().getOutputConfigList()){
				serviceName=ouputEntity.getServiceName();
				for(DispatchEntity dispatchEntity:ouputEntity.getDispatchs()){
					String dispatchName=dispatchEntity.getDispatchName();
					dispatchConfig.put(serviceName+dispatchName, dispatchEntity);
					if("local".equals(dispatchEntity.getDispatchType())
							&&dispatchEntity.getDimClassName()!=null&&!"".equals(dispatchEntity.getDimClassName())){
						// The named class needs a public no-argument constructor and must be an
						// AbsStep, otherwise init fails with an AppException.
						AbsStep dimension=(AbsStep) Class.forName(dispatchEntity.getDimClassName()).newInstance();
						dimensionMap.put(serviceName+dispatchName, dimension);
					}
					// An empty counter list leaves no sfieldNums entry for this key.
					List<ExCounterEntity> exCounterEntityList=metaService.getExCounterEntity(serviceName, dispatchEntity.getExCounterCode());
					int exSize=exCounterEntityList.size();
					if(exSize>0){
						int[] fieldNums=new int[exSize];
						for(int i=0;i<exSize;i++){
							ExCounterEntity exCounterEntity=exCounterEntityList.get(i);
							fieldNums[i]=exCounterEntity.getFieldNumberSub();
						}
						sfieldNums.put(serviceName+dispatchName, fieldNums);
					}
				}
				List<DataSourceAttrEntity> attrList=metaService.getDataSourceAttrEntity(serviceName);
				HashMap<String,Integer> dataSourceAttrMap=new HashMap<String, Integer>();
				for(DataSourceAttrEntity dataSourceAttr:attrList){
					dataSourceAttrMap.put(dataSourceAttr.getFieldName(), dataSourceAttr.getFieldNumber());
				}
				dataSourceAttrFieldMap.put(serviceName, dataSourceAttrMap);
			}
			// The dimension client config is only parsed when at least one step exists; prepare
			// uses it under the same check.
			if(dimensionMap.size()>0){
				dimensionConfigEntity=DimensionClientAPI.parseConfig();
			}
			
		} catch (Exception e) {
			throw new AppException("LocalOutputConverter get biz config err!",e);
		}
		
		try {
			// Optional key; Boolean.valueOf gives true only for "true" in any letter case.
			if (GlobalConfig.getConfigByKey("statistics.info.log") != null) {
				statistics_info_log = Boolean.valueOf(GlobalConfig.getConfigByKey("statistics.info.log"));
			}
		} catch (Exception e) {
			throw new AppException("LocalOutputConverter get statistics.info.log error!",e);
		}
	}

	@Override
	public void prepare() throws AppException {
		logger.info("LocalOutputConverter.prepare()");
		try {
			outputHanldeService=new OutputHanldeService();
			//get filter sql
			lock.lock();
			try {
				PrepareService ps=new PrepareService();
				// Only the first instance to reach this point loads the rules, from its own
				// dispatchConfig; later instances reuse that map.
				if(filterStrs==null){
					filterStrs=new HashMap<String, HashMap>();
					ps.loadFilterRules(dispatchConfig, filterStrs);
				}
			} finally{
				lock.unlock();
			}
			
			if (statistics_info_log) {
				statCollector = StatCollector.get();
			}
			if(dimensionMap.size()>0){
				// One dimension model service and one StepContext are shared by every step of this
				// instance.
				DimensionModelService dimensionModelService=DimensionModelServiceBuilder.build(dimensionConfigEntity.getDimensionConfig(), dimensionConfigEntity.getHdfsConfig(), dimensionConfigEntity.getZookeeperConfig(), dimensionConfigEntity.getGlobalConfig());
				StepContext stepContext=new StepContext();
				stepContext.setDimensionModelService(dimensionModelService);
				stepContext.setDataSourceAttrFieldMap(dataSourceAttrFieldMap);
				for(String key:dimensionMap.keySet()){
					AbsStep dimension=dimensionMap.get(key);
					dimension.prepare(stepContext);
				}
			}
		} catch (Exception e) {
			throw new AppException("LocalOutputConverter prepare error,", e);
		}
	}

	@Override
	public Object convert(Object data) {
		try {
			// The reload waits while StaticGlobalControl.DB_STATUS is negative; the flag stays set
			// and is tried again on the next record.
			if(isReload&&StaticGlobalControl.DB_STATUS>=0){
				//reload sql
				reloadSql();
				// Cleared even when reloadSql failed, because reloadSql logs its own errors and
				// keeps the old rules.
				isReload=false;
			}
			QueueEntity queueEntity=(QueueEntity) data;
			String serviceName=queueEntity.getServiceName();
			String dispatchName=queueEntity.getDispatherName();
			String key=serviceName+dispatchName;
			DispatchEntity dispatchEntity=dispatchConfig.get(key);
			if(dimensionMap.containsKey(key)){
				AbsStep dimension=dimensionMap.get(key);
				String[] dataSplite=queueEntity.getDataSplit();
				// The step works on a copy of the split fields that is set back on the record, so
				// the array the record held before is left unchanged.
				String[] datas=dataSplite.clone();
				queueEntity.setDataSplit(datas);
				dimension.execute(null, queueEntity);
			}
			
			// filterStrs is read once for this record without the lock; a null from filter drops
			// the record, counted under dispatchFilter.
			if (outputHanldeService.filter(queueEntity.getDataSplit(),filterStrs.get(key),dispatchEntity) == null) {
				if(statistics_info_log){
					doLogStats(serviceName, dispatchName,KeywordEnum.dispatchFilter.name());
				}
				return null;
			}
			// The age check only runs when overTimeMin is positive; the record slice time must be
			// a numeric timestamp string.
			if (dispatchEntity.getOverTimeMin() > 0
					&& outputHanldeService.overTime(Long.valueOf(queueEntity.getSliceTime()), dispatchEntity.getOverTimeMin())) {
				if(statistics_info_log){
					doLogStats(serviceName, dispatchName,KeywordEnum.overTimeMin.name());
				}
				return null;
			}
			// Sampling only runs when both totalNumber and valueNumber are positive; a true result
			// drops the record, counted under rateSampling.
			if (dispatchEntity.getTotalNumber() > 0 && dispatchEntity.getValueNumber() > 0 
					&& outputHanldeService.getRateSampling(queueEntity.getLineNum(), dispatchEntity.getTotalNumber(), dispatchEntity.getValueNumber())) {
				if(statistics_info_log){
					doLogStats(serviceName, dispatchName,KeywordEnum.rateSampling.name());
				}
				return null;
			}
			AccessLocalInOutEntity localOutEntity=new AccessLocalInOutEntity();
			localOutEntity.setBizCode(serviceName);
			// The record timestamp is reduced to a slice of the dispatch's slice time type.
			localOutEntity.setSliceTime(String
					.valueOf(ReportTime2DateUtil.getSliceTimeByTimestamp(Long.valueOf(queueEntity.getSliceTime()), dispatchEntity.getSliceTimeType())));
			
			//output格式化
			localOutEntity.setData(outputHanldeService.transOutStr(queueEntity,sfieldNums.get(serviceName+dispatchName),dispatchEntity));
			// Each output entity carries exactly one line.
			localOutEntity.setLineCount(1);
			localOutEntity.setDispatherName(dispatchName);
			localOutEntity.setAddPath(outputHanldeService.getAddPath(queueEntity.getDataSplit(), dispatchEntity));
			grouping.send(localOutEntity);
		} catch (Exception e) {
			logger.error("LocalOutputConverter convert exception:", e);
		}
		// Results leave only through the grouping and exceptions are logged, so convert always
		// returns null.
		return null;
	}


	@Override
	public void setGrouping(IGrouping grouping) {
		this.grouping=grouping;
	}
	
	/**
	 * Only topic stream.config.reload with message reload:sql, both matched without regard to
	 * case, sets the flag; the reload itself runs later inside convert.
	 */
	@Override
	public void doMessage(MessageEntity message) throws AppException {
		if ("stream.config.reload".equalsIgnoreCase(message.getTopicName())
				&& "reload:sql".equalsIgnoreCase(message.getMessage())) {
			isReload = true;
		}
	}

	/**
	 * Loads the rules into a fresh map outside the lock, then swaps the shared reference under the
	 * lock, so a reader sees either the whole old map or the whole new one; on failure the old
	 * rules stay.
	 */
	public void reloadSql(){
		try {
			logger.info("LocalOutputConverter reload-filter-sql...");
			PrepareService ps=new PrepareService();
			HashMap<String, HashMap> tmp=new HashMap<String, HashMap>();
			ps.loadFilterRules(dispatchConfig, tmp);
			lock.lock();
			try {
				filterStrs=tmp;
			} finally{
				lock.unlock();
			}
		} catch (Exception e) {
			logger.error("reload filter sql error,",e);
		}
	}
	
	/**
	 * Counts one row per dropped record under service`^dispatch`^keyword, in the stats id made of
	 * convert plus local. When the collector returns a non-empty map, each key is published.
	 */
	private void doLogStats(String serviceName, String dispatchName, String keyWord) {
		try {
			StringBuilder sb = Constants.getLocalStringBuilder();
			sb.append(serviceName).append("`^").append(dispatchName).append("`^")
					.append(keyWord);
			String dimKey = sb.toString();
			
			Map<String, Map<String, Object>> map = statCollector.doCollect(StatsIDEnum.convert.name() + MediaEnum.local.name(), dimKey,
					IndexEnum.rows.name(), 1L);
			if (map != null && !map.isEmpty()) {
				for (String dim : map.keySet()) {
					// Keys split into service, dispatch and reason; any other number of parts is
					// only logged.
					String[] dims = StringUtil.split(dim, "`^");
					if (dims.length == 3) {
						Object rows = map.get(dim).get(IndexEnum.rows.name());
						LogStatsEntity logStats = new LogStatsEntity();
						logStats.setModule(ModuleEnum.canal.name());
						logStats.setService(dims[0]);
						logStats.setSubservice(dims[1]);
						logStats.setAction(ActionEnum.filter.name());
						logStats.setKeyword(dims[2]);
						logStats.setMedia(MediaEnum.local.name());
						logStats.putDimVal(IndexEnum.rows.name(), rows);
						statCollector.collect(logStats);
					} else {
						logger.error("LocalOutputConverter doLogStats error,dimVal=" + dim + ",the dimVals is not match service,dispatch!");
					}
				}
				// Clears the accumulated drop counts once the returned keys are handled.
				statCollector.clearByKey(StatsIDEnum.convert.name() + MediaEnum.local.name());
			}
		} catch (Exception e) {
			logger.error("LocalOutputConverter doLogStats error,serviceName=" + serviceName + ",dispatchName=" + dispatchName, e);
		}
	}

}
