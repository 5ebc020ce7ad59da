/*
 * Turns queued, split records into HDFS output entities, one per service and dispatch pair. init
 * builds lookup tables from the access output config and metadata, and prepare creates the helper
 * services and prepares the dimension steps, so both must run before convert. prepare also loads
 * the filter rules into a static map shared by every instance. convert runs each record through an
 * optional dimension step and then the filter, overtime and sampling checks before building the
 * entity. doMessage only sets a flag; the next convert call reloads the filter rules and swaps the
 * shared map.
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
import com.nokia.sai.stream.access.service.ParquetConvertService;
import com.nokia.sai.stream.access.service.PrepareService;
import com.nokia.sai.stream.access.util.ReportTime2DateUtil;
import com.nokia.sai.stream.core.config.biz.access.AccessConfigParser;
import com.nokia.sai.stream.core.config.biz.access.DispatchEntity;
import com.nokia.sai.stream.core.config.biz.access.OutputEntity;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.AccessHdfsInOutEntity;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HdfsInOutputEntityConverter extends BaseConverter implements MessageHandler {

	private static final long serialVersionUID = -8780316352090189413L;

	private static final AppLogger logger = AppLoggerFactory.getLogger(HdfsInOutputEntityConverter.class);

	/**
	 * Keyed by service name followed directly by dispatch name, the same key used by every
	 * per-dispatch map here and by convert.
	 */
	private HashMap<String, DispatchEntity> dispatchConfig = new HashMap<String, DispatchEntity>();

	/**
	 * Static, so all instances read one rule map; prepare fills it only while it is still null,
	 * and reloadSql replaces the whole reference.
	 */
	private static volatile HashMap<String, HashMap> filterStrs = null;

	/**
	 * For hdfs dispatches, the sub field number of each extended counter in metadata order;
	 * convert hands the array to transOutStr4Hdfs.
	 */
	private Map<String, int[]> sfieldNums = null;

	private static final Lock lock = new ReentrantLock();

	private OutputHanldeService outputHanldeService;

	/**
	 * Set only in init; when false, statCollector stays null and doLogStats is never called.
	 */
	private boolean statistics_info_log = false;
	
	private StatCollector statCollector = null;

	@SuppressWarnings({ "rawtypes" })
	private HashMap<String, AbsStep> dimensionMap;

	/**
	 * Per service, field name to field number from the data source attributes; handed to every
	 * dimension step through the StepContext.
	 */
	private HashMap<String,Map<String,Integer>> dataSourceAttrFieldMap;

	private DimensionClientAPI.DimensionConfigEntity dimensionConfigEntity;

	/**
	 * Volatile because doMessage writes it and convert reads it, possibly on different threads.
	 */
	private transient volatile boolean isReload = false;

	/**
	 * For parquet dispatches, the data type of each extended counter, in the same order as the
	 * sfieldNums entry for that key.
	 */
	private Map<String, Integer[]> parquetTypeMap;

	private ParquetConvertService parquetConvertService;

	public void init() throws AppException {
		logger.info("HdfsOutputConverterUnit.init()");
		try {
			this.dataSourceAttrFieldMap = new HashMap<String,Map<String,Integer>>();
			this.dimensionMap = new HashMap<String, AbsStep>();
			this.sfieldNums = new HashMap<String, int[]>();
			this.parquetTypeMap = new HashMap<String, Integer[]>();
			MetaService metaService = MetaDataResource.getMetaService();
			List<OutputEntity> outputConfigList = AccessConfigParser.getInstance().getOutputConfigList();
			for (OutputEntity ouputEntity : outputConfigList) {
				String serviceName = ouputEntity.getServiceName();
				for (DispatchEntity dispatchEntity : ouputEntity.getDispatchs()) {
					String dispatchName = dispatchEntity.getDispatchName();
					String key = serviceName + dispatchName;
					dispatchConfig.put(key, dispatchEntity);
					// Only hdfs dispatches get dimension steps, field numbers and parquet types;
					// other dispatch types are only stored in dispatchConfig.
					if ("hdfs".equals(dispatchEntity.getDispatchType())) {
						if (dispatchEntity.getDimClassName() != null && !"".equals(dispatchEntity.getDimClassName())) {
							@SuppressWarnings("rawtypes")
							AbsStep dimension = (AbsStep) Class.forName(dispatchEntity.getDimClassName()).newInstance();
							dimensionMap.put(key, dimension);
						}
						List<ExCounterEntity> exCounterEntityList = metaService.getExCounterEntity(serviceName,
								dispatchEntity.getExCounterCode());
						int exSize = exCounterEntityList.size();
						// An hdfs dispatch with no extended counters fails init, so every hdfs
						// dispatch that passes has a field-number array.
						if (exSize > 0) {
							int[] fieldNums = new int[exSize];
							for (int i = 0; i < exSize; i++) {
								ExCounterEntity exCounterEntity = exCounterEntityList.get(i);
								fieldNums[i] = exCounterEntity.getFieldNumberSub();
							}
							sfieldNums.put(key, fieldNums);
							if (dispatchEntity.getFileType() != null
									&& "parquet".equals(dispatchEntity.getFileType())) {
								List<Integer> fieldList = new ArrayList<Integer>();
								for (ExCounterEntity fieldType : exCounterEntityList) {
									fieldList.add(Integer.valueOf(fieldType.getDataType()));
								}
								parquetTypeMap.put(key, fieldList.toArray(new Integer[fieldList.size()]));
							}
						} else {
							throw new AppException("HdfsInOutputEntityConverter service:" + serviceName
									+ " get getExCounterEntity is null,exounterCode=" + dispatchEntity.getExCounterCode());
						}
					}
				}
				// Read for every service, whatever its dispatch types; a repeated field name keeps
				// the last field number.
				List<DataSourceAttrEntity> attrList = metaService.getDataSourceAttrEntity(serviceName);
				Map<String, Integer> dataSourceAttrMap = new HashMap<String, Integer>();
				for (DataSourceAttrEntity dataSourceAttr : attrList) {
					dataSourceAttrMap.put(dataSourceAttr.getFieldName(), dataSourceAttr.getFieldNumber());
				}
				dataSourceAttrFieldMap.put(serviceName, dataSourceAttrMap);
			}
			// The dimension client config is parsed only when some dispatch has a dimension step,
			// and prepare reads it under the same condition.
			if(dimensionMap.size()>0){
				dimensionConfigEntity = DimensionClientAPI.parseConfig();
			}
		} catch (Exception e) {
			throw new AppException("HdfsInOutputEntityConverter get biz config err!", e);
		}
		try {
			// If the key is absent the flag stays false; Boolean.valueOf gives true only for
			// "true", ignoring case.
			if(GlobalConfig.getConfigByKey("statistics.info.log")!=null){
				statistics_info_log = Boolean.valueOf(GlobalConfig.getConfigByKey("statistics.info.log"));				
			}
		} catch (Exception e) {
			throw new AppException("HdfsInOutputEntityConverter get statistics.info.log error!",e);
		}
	}

	public void prepare() throws AppException {
		logger.info("HdfsOutputConverterUnit.prepare()");
		try {
			outputHanldeService = new OutputHanldeService();
			// The static lock and the null check make the first instance to prepare load the
			// rules; later instances reuse that map.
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
			//statistics
			if(statistics_info_log){
			statCollector=StatCollector.get();
			}			
			// One DimensionModelService and one StepContext are built and shared by all dimension
			// steps.
			if (dimensionMap.size() > 0) {
				DimensionModelService dimensionModelService = DimensionModelServiceBuilder
						.build(dimensionConfigEntity.getDimensionConfig(),dimensionConfigEntity.getHdfsConfig(),dimensionConfigEntity.getZookeeperConfig(),dimensionConfigEntity.getGlobalConfig());
				StepContext stepContext = new StepContext();
				stepContext.setDimensionModelService(dimensionModelService);
				stepContext.setDataSourceAttrFieldMap(this.dataSourceAttrFieldMap);
				for (String key : dimensionMap.keySet()) {
					@SuppressWarnings("rawtypes")
					AbsStep dimension = dimensionMap.get(key);
					dimension.prepare(stepContext);
				}
			}

			parquetConvertService = new ParquetConvertService();
		} catch (Exception e) {
			throw new AppException("HdfsInOutputEntityConverter prepare error,", e);
		}
	}

	public Object convert(Object data) {
		try {
			// The reload runs on the converting thread. While DB_STATUS is negative the flag stays
			// set, so a later call retries it.
			if (isReload && StaticGlobalControl.DB_STATUS >= 0) {
				reloadSql();
				isReload = false;
			}
			QueueEntity queueEntity = (QueueEntity) data;
			String serviceName = queueEntity.getServiceName();
			String dispatchName = queueEntity.getDispatherName();
			String key = serviceName + dispatchName;
			if (dimensionMap.containsKey(key)) {
				// work on a copy of the split data before the dimension step runs
				AbsStep dimension = dimensionMap.get(key);
				String[] dataSplite = queueEntity.getDataSplit();
				// A shallow copy is enough because the elements are immutable Strings; holders of
				// the original array do not see the step's changes.
				String[] datas = dataSplite.clone();
				queueEntity.setDataSplit(datas);
				dimension.execute(null, queueEntity);
			}
			DispatchEntity dispatchEntity = dispatchConfig.get(key);
			// A null result from filter means the record is dropped; the record is counted under
			// the dispatchFilter keyword if statistics are on.
			if (outputHanldeService.filter(queueEntity.getDataSplit(), filterStrs.get(key), dispatchEntity) == null) {// filter
				if(statistics_info_log){
				doLogStats(serviceName, dispatchName, dispatchEntity.getHdfsService(), KeywordEnum.dispatchFilter.name());
				}
				return null;
			}
			// The check runs only for a positive minute limit. A slice time that is not numeric
			// throws, and the catch turns it into a null result.
			if (dispatchEntity.getOverTimeMin() > 0) {// timeLine
				if (outputHanldeService.overTime(Long.valueOf(queueEntity.getSliceTime()), dispatchEntity.getOverTimeMin())) {
					if(statistics_info_log){
					doLogStats(serviceName, dispatchName, dispatchEntity.getHdfsService(), KeywordEnum.overTimeMin.name());
					}
					return null;
				}
			}
			// Sampling applies only when both numbers are positive; a true result from
			// getRateSampling drops the record.
			if (dispatchEntity.getTotalNumber() > 0) {// rateSampling
				if (dispatchEntity.getValueNumber() > 0) {
					if (outputHanldeService.getRateSampling(queueEntity.getLineNum(), dispatchEntity.getTotalNumber(),
							dispatchEntity.getValueNumber())) {
						if(statistics_info_log){
						doLogStats(serviceName, dispatchName, dispatchEntity.getHdfsService(), KeywordEnum.rateSampling.name());
						}
						return null;
					}
				}
			}
			AccessHdfsInOutEntity hdfsOutputEntity = new AccessHdfsInOutEntity();
			hdfsOutputEntity.setBizCode(serviceName);
			// The raw slice timestamp is aligned to the dispatch's slice time type before being
			// stored as text.
			hdfsOutputEntity.setSliceTime(String.valueOf(ReportTime2DateUtil
					.getSliceTimeByTimestamp(Long.valueOf(queueEntity.getSliceTime()), dispatchEntity.getSliceTimeType())));
			// The entity itself is also passed in, so transOutStr4Hdfs can read or set its fields
			// while building the data string.
			hdfsOutputEntity.setData(outputHanldeService.transOutStr4Hdfs(queueEntity, sfieldNums.get(serviceName + dispatchName),
					dispatchEntity, hdfsOutputEntity));
			hdfsOutputEntity.setLineCount(1);
			hdfsOutputEntity.setDispatherName(dispatchName);
			hdfsOutputEntity.setAddPath(outputHanldeService.getAddPath(queueEntity.getDataSplit(), dispatchEntity));
			return hdfsOutputEntity;
		} catch (Exception e) {
			// Every exception is logged and gives null, the same result as a dropped record.
			logger.error("HdfsInOutputEntityConverter convert exception, serviceName=" + ((QueueEntity)data).getServiceName()
			+"; dispatchName="+((QueueEntity)data).getDispatherName(), e);
		}
		return null;
	}

	@Override
	public void doMessage(MessageEntity message) throws AppException {
		// Only a "reload:sql" message on the stream.config.reload topic counts, both matched
		// ignoring case.
		if ("stream.config.reload".equalsIgnoreCase(message.getTopicName())) {
			if ("reload:sql".equalsIgnoreCase(message.getMessage())) {
				this.isReload = true;
			}
		}
	}

	public void reloadSql() {
		try {
			logger.info("HdfsInOutputEntityConverter reload-filter-sql...");
			PrepareService ps = new PrepareService();
			// The new map is fully loaded before the reference is swapped under the lock, so
			// convert never sees a half-filled rule map. If loading fails, the old rules stay, and
			// convert still clears the flag.
			HashMap<String, HashMap> tmp = new HashMap<String, HashMap>();
			ps.loadFilterRules(dispatchConfig, tmp);
			lock.lock();
			try {
				filterStrs = tmp;
			} finally {
				lock.unlock();
			}
		} catch (Exception e) {
			logger.error("reload filter sql error,", e);
		}
	}

	/**
	 * Called only when statistics_info_log is true, so statCollector is set.
	 */
	private void doLogStats(String serviceName, String dispatchName, String hdfsService, String keyWord) {
		try {
			// The four parts are joined with "`^", for example svcA`^disp1`^hdfs1`^rateSampling,
			// and split back into four parts below.
			StringBuilder sb = Constants.getLocalStringBuilder();
			sb.append(serviceName).append("`^")
					.append(dispatchName).append("`^")
					.append(hdfsService).append("`^")
					.append(keyWord);
			String dimKey = sb.toString();
			// Adds one row under the convert-hdfs stats id. A null or empty result means there is
			// nothing to forward.
			Map<String, Map<String, Object>> map = statCollector
					.doCollect(StatsIDEnum.convert.name()+MediaEnum.hdfs.name(), dimKey, IndexEnum.rows.name(), 1l);
			if (map == null || map.isEmpty()) {
				return;
			}
			for (String dim : map.keySet()) {
				String[] dims = StringUtil.split(dim, "`^");
				// Entries that do not split into exactly four parts are logged and skipped.
				if(dims.length==4){
					Object rows = map.get(dim).get(IndexEnum.rows.name());
					LogStatsEntity logStats = new LogStatsEntity();
					// Module canal and action filter are fixed for every dropped-record statistic.
					logStats.setModule(ModuleEnum.canal.name());
					logStats.setService(dims[0]);
					logStats.setSubservice(dims[1]);
					logStats.setZone(dims[2]);
					logStats.setAction(ActionEnum.filter.name());
					logStats.setKeyword(dims[3]);
					logStats.setMedia(MediaEnum.hdfs.name());
					logStats.putDimVal(IndexEnum.rows.name(), rows);
					statCollector.collect(logStats);
				}else{
					logger.error("HdfsInOutputEntityConverter doLogStats error,dimVal="+dim+",the dimVals is not match service,dispatch,hdfsService!");
				}
			}
			// After forwarding, the collected entries under this stats id are cleared.
			statCollector.clearByKey(StatsIDEnum.convert.name()+MediaEnum.hdfs.name());
		} catch (Exception e) {
			// Errors are logged and not rethrown, so a statistics failure never reaches convert.
			logger.error("HdfsInOutputEntityConverter doLogStats error,serviceName=" + serviceName + ",dispatchName="
					+ dispatchName + ",hdfsService=" + hdfsService, e);
		}
	}

}
