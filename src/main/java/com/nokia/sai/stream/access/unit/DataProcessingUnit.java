/*
 * Validates and enriches each queued record for a configured service before passing it on, and
 * writes rejected records to per-service error files. init builds per-service lookups from the
 * access configuration and metadata: field counts, fixed-width lengths, the slice-time column and
 * location paths. prepare must follow init; it loads the shared derivation functions, ODM
 * dimension data and keys once for all instances, then creates the per-instance helper services.
 * execute runs doCheck, which splits the record, checks field counts, slice time and time windows,
 * filters, transforms and derives values, and stamps the slice time, while any failure appends a
 * reason line to strBuilder for writeErrData to flush. trigger periodically closes the error
 * files.
 */
package com.nokia.sai.stream.access.unit;

import com.nokia.sai.stream.access.common.StaticGlobalControl;
import com.nokia.sai.stream.access.entity.MetaAttrFuncEntity;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.access.entity.SliceTimeEntity;
import com.nokia.sai.stream.access.entity.SourceServiceEntity;
import com.nokia.sai.stream.access.service.CheckDataService;
import com.nokia.sai.stream.access.service.DataHandleService;
import com.nokia.sai.stream.access.service.DerivedDataService;
import com.nokia.sai.stream.access.service.DimloadHandle;
import com.nokia.sai.stream.access.service.LoadDataSourceKeyService;
import com.nokia.sai.stream.access.service.LocalErrOutputService;
import com.nokia.sai.stream.access.service.MetaAttrFuncService;
import com.nokia.sai.stream.access.util.ReportTime2DateUtil;
import com.nokia.sai.stream.access.util.SourceServiceUtil;
import com.nokia.sai.stream.core.config.biz.access.AccessConfigParser;
import com.nokia.sai.stream.core.config.biz.access.HandleEntity;
import com.nokia.sai.stream.core.config.biz.access.InputEntity;
import com.nokia.sai.stream.core.config.biz.access.LocationEntity;
import com.nokia.sai.stream.core.config.biz.access.OutputEntity;
import com.nokia.sai.stream.core.config.biz.access.TransformEntity;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.framework.trigger.Trigger;
import com.nokia.sai.stream.core.framework.unit.ItemUnit;
import com.nokia.sai.stream.core.framework.unit.UnitNode;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.service.MetaService;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.MetaDataResource;
import com.nokia.sai.stream.core.metadata.entity.DataFileEntity;
import com.nokia.sai.stream.core.metadata.entity.DataSourceAttrEntity;
import com.nokia.sai.stream.core.metadata.entity.DatasourceOdmEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaDataSourceFieldEntity;
import com.nokia.sai.stream.core.metadata.util.MetaUtil;
import com.nokia.sai.stream.core.statistics.StatCollector;
import com.nokia.sai.stream.core.statistics.entity.LogStatsEntity;
import com.nokia.sai.stream.core.statistics.enums.ActionEnum;
import com.nokia.sai.stream.core.statistics.enums.IndexEnum;
import com.nokia.sai.stream.core.statistics.enums.KeywordEnum;
import com.nokia.sai.stream.core.statistics.enums.ModuleEnum;
import com.nokia.sai.stream.core.statistics.enums.StatsIDEnum;
import com.nokia.sai.stream.core.util.StringUtil;
import com.nokia.sai.stream.core.util.TimerUtil;
import com.jalrorio.bighead.roe.meta.common.WebServiceEnum;
import com.jalrorio.bighead.roe.meta.webservice.entity.WebServiceEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Serves both as a queue item unit through execute and as a timer Trigger through trigger; the two
 * paths share localErrOutPutService and the close-period state.
 */
public class DataProcessingUnit extends ItemUnit implements Trigger {

	private static final long serialVersionUID = 137679665513749533L;

	private static final AppLogger logger = AppLoggerFactory
			.getLogger(DataProcessingUnit.class);

	private HashMap<String, InputEntity> inputConfigs;
	private HashMap<String, HandleEntity> handleConfigs;
	private HashMap<String, OutputEntity> outputConfigs;
	/**
	 * Field count per service from metadata; it is handed to CheckDataService, which compares the
	 * length of each split record against it.
	 */
	private HashMap<String, Integer> fieldSizeMap;
	private HashMap<String, SliceTimeEntity> sliceTimeMap;
	private HashMap<String, List<DataSourceAttrEntity>> dataSourceAttrMap;
	/**
	 * Static, so every instance shares it: it is filled once in attrFuncPrepare under lock, and
	 * execute reads it to learn how many derived slots a service needs; a service with no entry
	 * gets size 0 and skips derivation.
	 */
	private static HashMap<String, List<MetaAttrFuncEntity>> attrFuncMap;
	private CheckDataService checkDataService;
	private LocalErrOutputService localErrOutPutService;
	private DerivedDataService derivedDataService;
	private boolean closeErrFileFlag = false;
	/**
	 * Seconds between error-file closes; 60 unless access.errorFile.closePeriodSeconds overrides
	 * it in init.
	 */
	private Long closeErrFilePeriod = 60L;
	/**
	 * Epoch seconds of the last close; prepare must set it before trigger runs, because trigger
	 * subtracts it.
	 */
	private Long lastCloseErrFileTime;

	/**
	 * Static state of the one-time preparation: 0 not yet run, 1 succeeded, -1 failed; once it is
	 * -1, every later prepare call throws instead of retrying.
	 */
	private static int doneFlag = 0;
	private static final Lock lock = new ReentrantLock();

	private transient boolean isCloseFile = false;
	/**
	 * Id of the thread that ran prepare; it prefixes error file names, so instances on different
	 * threads write to separate files.
	 */
	private Long threadNO = 0L;

	private List<String> serviceNames;
	private List<DataFileEntity> dataFileEntitys;
	private List<DatasourceOdmEntity> datasourceOdmEntityList;
	private LoadDataSourceKeyService loadDataSourceKeyService;

	/**
	 * Error text for the current record: doCheck appends reason lines, and writeErrData empties it
	 * after each rejected record.
	 */
	private StringBuilder strBuilder;
	
	private boolean statistics_info_log = false;
	private StatCollector statCollector = null;
	
	private SourceServiceEntity sourceServiceE;
	
	
	private String city;
	private DataHandleService dataHandleService;
	private HashMap<String, String> pathMap;

	private String topic;
	
	/**
	 * Byte width of each field of a fixed-width (text) service, in metadata order; dataLengthMap
	 * holds the sum of these widths.
	 */
	private Map<String, int[]> fieldLengthMap;
	
	/**
	 * Per-service text to look for in fixed-width fields and its replacement; init refuses to
	 * start when a search text has no replacement.
	 */
	private HashMap<String,String> orgStrMap;
	private HashMap<String,String> replaceStrMap;
	
	private HashMap<String,Long> dataLengthMap;
	
	/**
	 * Set per record in execute; when true, the record's dataSplit is used as it arrives and is
	 * not built from the raw data, and error lines print the split array.
	 */
	private boolean combineFlag = false;
	private Map<String, Boolean> combineServiceMap = new HashMap<String, Boolean>();
	
	/**
	 * Reads the combineServices parameter, a comma-separated list of service names, into
	 * combineServiceMap; for example "A,B" marks services A and B. Other parameters are ignored,
	 * and an exception is only logged.
	 */
	@Override
	public void setParams(List<ParamDefConfig> params) {
		try {
			for (ParamDefConfig param : params) {
				if("combineServices".equals(param.getParamName())){
					String serviceStr = param.getParamValue();
					if(serviceStr != null && !"".equals(serviceStr)){
						String[] services = StringUtil.split(serviceStr, ",");
						for(String s : services){
							combineServiceMap.put(s, true);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("DataProcessingUnit setParams error:",e);
		}
		
	}
	
	
	/**
	 * Returns the same QueueEntity when doCheck accepts it, and null otherwise; for a rejected
	 * record the buffered reason text is flushed to the error file first. doCheck and writeErrData
	 * read city and topic, so they are set before the check.
	 */
	@Override
	public Object execute(Object data) {
		try {
			QueueEntity queueEntity = (QueueEntity) data;
			String serviceName = queueEntity.getServiceName() == null ? ""
					: queueEntity.getServiceName();
			if(combineServiceMap.containsKey(serviceName)){
				combineFlag = true;
			}else{
				combineFlag = false;
			}
			// Without a file name, one is built as service_<current millis>.dat; it also names the
			// error file for this record.
			String fileName = queueEntity.getFileName() == null ? serviceName
					+ "_" + TimerUtil.currentTimeMillis + ".dat" : queueEntity
					.getFileName();

			//MetaAttrFuncEntity  nometa   字段数
			int size = 0;
			city = queueEntity.getCity();
			topic = queueEntity.getTopic();
			
			// size is the number of derivation functions for the service; the split array carries
			// that many extra trailing slots for derived values.
			List<MetaAttrFuncEntity> attraFunclist = attrFuncMap.get(serviceName);
			if(attraFunclist != null){
				size = attraFunclist.size();
			}
			// doCheck returns only 1 or -1, so any result other than -1 means the record was
			// accepted.
			int flag = doCheck(serviceName, fileName, queueEntity,size);
			if (flag != -1) {
				return queueEntity;
			}

			// 写错误数据
			writeErrData(serviceName, fileName);
			city = null;
			topic = null;
		} catch (Exception e) {
			logger.error("DataProcessingUnit select error:", e);
		}
		return null;
	}

	@Override
	public void init() throws AppException {
		// 初始化一些数据
		fieldSizeMap = new HashMap<String, Integer>();
		dataSourceAttrMap = new HashMap<String, List<DataSourceAttrEntity>>();
		sliceTimeMap = new HashMap<String, SliceTimeEntity>();
		serviceNames = new ArrayList<String>();
		pathMap = new HashMap<String, String>();
		fieldLengthMap = new HashMap<String, int[]>();
		orgStrMap = new HashMap<String,String>();
		replaceStrMap = new HashMap<String,String>();
		dataLengthMap = new HashMap<String,Long>();
		try {
			// A missing key keeps statistics off; any value other than "true", ignoring case, also
			// turns them off.
			if (GlobalConfig.getConfigByKey("statistics.info.log") != null) {
				statistics_info_log = Boolean.valueOf(GlobalConfig
						.getConfigByKey("statistics.info.log"));
			}
			if (GlobalConfig
					.getConfigByKey("access.errorFile.closePeriodSeconds") != null) {
				closeErrFilePeriod = Long
						.parseLong(GlobalConfig
								.getConfigByKey("access.errorFile.closePeriodSeconds"));
			}

			inputConfigs = AccessConfigParser.getInstance().getInputConfigMap();
			handleConfigs = AccessConfigParser.getInstance()
					.getHandleConfigMap();
			outputConfigs = AccessConfigParser.getInstance()
					.getOutputConfigMap();

			// A service missing from the handle or output configuration is only warned about; it
			// still gets its input lookups below.
			for (String key : inputConfigs.keySet()) {
				if (!handleConfigs.containsKey(key)) {
					logger.warn("serviceName:" + key
							+ " not in handleConfigs,please Check!");
				}
				if (!outputConfigs.containsKey(key)) {
					logger.warn("serviceName:" + key
							+ " not in outputConfigs,please Check!");
				}
			}

			MetaService metaService = MetaDataResource.getMetaService();
			
			//非META 模式 获取PCODE 相关接口 参数
			if(!MetaUtil.restFlag){
				// Only outside REST metadata mode is the source-service web-service entity read;
				// getWebServiceEntity copies it later, and it stays null in REST mode.
				this.sourceServiceE = SourceServiceUtil.getSourceServiceEntity(Constants.WS_CONFIG_FILE, WebServiceEnum.SOURCE_SERVICE.getValue());
			}

			for (String serviceName : inputConfigs.keySet()) {

				List<MetaDataSourceFieldEntity> list = metaService
						.getDatasourceFieldEntity(serviceName);
				InputEntity inputerE = inputConfigs.get(serviceName);
				
				if(inputerE.isText()){
					// Each metadata data length is parsed as an int; a non-integer length throws,
					// and the exception is wrapped as an init failure below.
					int[] dlarry = new int[list.size()];
					for(int i=0;i<list.size();i++){
						MetaDataSourceFieldEntity ds = list.get(i);
						dlarry[i] = Integer.valueOf(ds.getDataLength().toString());
					}
					// Total record width in bytes; for field widths 3, 5 and 2 it is 10, and
					// doCheck accepts only records of exactly 10 bytes.
					long length = 0;
					for(int len:dlarry){
						length+=len;
					}
					dataLengthMap.put(serviceName, length);
					fieldLengthMap.put(serviceName, dlarry);
					// 判断是否有特殊字符需要替换
					if(inputerE.getOrgStrE() != null && !"".equals(inputerE.getOrgStrE())){
						orgStrMap.put(serviceName, inputerE.getOrgStrE());
						
						if(inputerE.getReplaceStrE() != null && !"".equals(inputerE.getReplaceStrE())){
							replaceStrMap.put(serviceName, inputerE.getReplaceStrE());
						}else{
							// A search text without a replacement stops init, because
							// doDataSpliteByBytes would otherwise have nothing to substitute.
							throw new AppException("service:"+serviceName+" replaceStr is null,please check !");
						}
						
					}
				}
				
				
				// Recorded for every service, text or delimited, because CheckDataService checks
				// field counts for both.
				fieldSizeMap.put(serviceName, list.size());

				try {

					List<LocationEntity> locations = inputerE
							.getLocationList();
					for (LocationEntity location : locations) {
						String path = location.getPath();
						String city = location.getCity();
						if (path != null && !"".equals(path) && city != null
								&& !"".equals(city)) {
							// Key is the service name and city joined directly, for example S1 and
							// C1 give "S1C1"; doCheck builds the same key to find the path for
							// path transforms. Locations missing a path or a city are skipped.
							pathMap.put(serviceName + city, path);
						}
					}
				} catch (Exception e) {
					// A bad location list only skips the paths of this service, while init carries
					// on.
					logger.error("DataProcessingSelector init error,", e);
				}
			}
			dataHandleService = DataHandleService.getInstance();
			dataHandleService.init();

			// 初始化sliceTimeMap  dataSourceAttrMap
			initSliceTime(metaService);

			// 获取每个数据源的输出路径
			dataFileEntitys = metaService
					.getDataFileEntity(new HashSet<String>(serviceNames));
			// 初始化DataSource
			datasourceOdmEntityList = metaService.getDatasourceOdmEntity();
		} catch (Exception e) {
			// Any failure becomes an AppException, so the unit does not start with half-built
			// maps.
			throw new AppException("loading DataProcessingUnit init  error!", e);
		}
		logger.info("DataProcessingUnit.init()");
	}

	@Override
	public void prepare() throws AppException {
		try {
			strBuilder = new StringBuilder();
			// Must come before DerivedDataService is built, since that service receives
			// attrFuncMap, which this call fills.
			attrFuncPrepare();

			threadNO = Thread.currentThread().getId();
			// Error-file timing is kept in whole seconds, matching trigger's arithmetic.
			lastCloseErrFileTime = TimerUtil.currentTimeMillis / 1000;
			localErrOutPutService = new LocalErrOutputService(
					new HashMap<>(),
					new HashMap<>());

			derivedDataService = new DerivedDataService(attrFuncMap,
					StaticGlobalControl.odmMap);
			checkDataService = new CheckDataService(fieldSizeMap);
			
			// statCollector is fetched only when statistics are on; every stats call in this class
			// is guarded by the same flag.
			if (statistics_info_log) {
				statCollector = StatCollector.get();
			}
			dataHandleService.prepare();
		} catch (Exception e) {
			logger.error("DataProcessingUnit => prepare()  err", e);
			throw new AppException("DataProcessingUnit => prepare()  err", e);
		}

		logger.info("DataProcessingUnit.prepare()");
	}

	/**
	 * Writes the buffered reasons to errPath/service/CITY_city/, or errPath/service/CITY/ without
	 * a city, in a file named threadNO_fileName, for example 12_S.dat. The buffer is always
	 * cleared, and without an error path its contents are dropped. For drops that record no
	 * reason, such as time windows or filters, it is called with an empty buffer and only clears
	 * it.
	 */
	private void writeErrData(final String serviceName, final String fileName)
			throws Exception {

		String errPath = inputConfigs.get(serviceName).getErrorPath();
		if (strBuilder.length() > 0 && errPath != null
				&& !"".equals(errPath.trim())) {
			String errorPath;
			if (city != null && !"".equals(city)) {
				errorPath = errPath + "/" + serviceName + "/" + "CITY_" + city
						+ "/";
			} else {
				errorPath = errPath + "/" + serviceName + "/" + "CITY/";
			}

			localErrOutPutService.errorDataOutPut(strBuilder.toString(),
					errorPath, threadNO + "_" + fileName);
			strBuilder.setLength(0);
		} else {
			strBuilder.setLength(0);
		}
	}

	/**
	 * Returns 1 for an accepted record and -1 for a rejected one. The order matters: the split
	 * must exist before the count checks, the slice time and the transforms, derivation runs after
	 * the first filter, and the second filter sees derived values.
	 */
	private int doCheck(final String serviceName, String fileName,
			QueueEntity queueEntity, final int size) throws AppException {

		InputEntity inputerE = inputConfigs.get(serviceName);
		String fieldSeparator = inputerE.getFieldSeparatorE();

		try {
			HandleEntity handleConfig = handleConfigs.get(serviceName);

			// Empty or null data is rejected as "less" before any splitting.
			if (queueEntity.getData() == null || "".equals(queueEntity.getData())) {
				strBuilder.append("err reason:less row:" + queueEntity.getLineNum()+ inputerE.getLineSplitE() + queueEntity.getData() + inputerE.getLineSplitE());
				if (statistics_info_log) {
					logStatsByParams(serviceName, queueEntity, ActionEnum.filter.name(), KeywordEnum.less.name());
				}
				return -1;
			}

			if (!combineFlag) {
				// 是否组合数据
				if (inputerE.isText()) {
					// Fixed-width records must match the configured total exactly; with widths 3,
					// 5 and 2, a 9-byte record is "less" and an 11-byte one is "more".
					long dataLength = dataLengthMap.get(serviceName);
					
					// getBytes without a charset uses the platform default, so byte lengths and
					// field cuts depend on it.
					byte[] bytes = queueEntity.getData().getBytes();  // 转成字节数组
					long strLength = bytes.length;
					if(strLength < dataLength){
						strBuilder.append("err reason:less row:" + queueEntity.getLineNum()+ inputerE.getLineSplitE() + queueEntity.getData() + inputerE.getLineSplitE());
						if (statistics_info_log) {
							logStatsByParams(serviceName, queueEntity, ActionEnum.filter.name(), KeywordEnum.less.name());
						}
						return -1;
					}else if(strLength > dataLength){	
						strBuilder.append("err reason:more row:" + queueEntity.getLineNum()+ inputerE.getLineSplitE() + queueEntity.getData() + inputerE.getLineSplitE());
						if (statistics_info_log) {
							logStatsByParams(serviceName, queueEntity, ActionEnum.filter.name(), KeywordEnum.more.name());
						}
						return -1;
					}
					String orgStr = orgStrMap.get(serviceName);
					String replaceStr = replaceStrMap.get(serviceName);
					
					int[] array = fieldLengthMap.get(serviceName);
					queueEntity.setDataSplit(doDataSpliteByBytes(bytes,array,orgStr,replaceStr,size));
					
				} else {
					if (fieldSeparator == null || fieldSeparator.length() <= 0) {
						logger.error("DataProcessingUnit:fieldSeparator is null or '' !");
						// Rejected without a reason line, so writeErrData writes nothing for this
						// record.
						return -1;
					}
					// round is the wrapper around each field, such as a quote character; empty
					// means plain splitting.
					String round = inputerE.getRound()==null?"":inputerE.getRound();
					getDataSplite(fieldSeparator, queueEntity, round, size);
				}
			}
			// Runs on both the split and combined paths, before the field-count checks.
			dataHandleService.doPretreat(serviceName, queueEntity);
			// check lessDataFlag return -1
			if (checkDataService.checkLess(queueEntity.getDataSplit().length - size,
					serviceName) == 0) {
				strBuilder.append("err reason:less row:"
						+ queueEntity.getLineNum() + inputerE.getLineSplitE());
				if(combineFlag){
					strBuilder.append(Arrays.toString(queueEntity.getDataSplit()));
				}else{
					strBuilder.append(queueEntity.getData());
				}
				strBuilder.append(inputerE.getLineSplitE());
				
				if (statistics_info_log) {
					logStatsByParams(serviceName, queueEntity,
							ActionEnum.filter.name(), KeywordEnum.less.name());
				}
				return -1;
			}

			// check moreDataFlag return -1
			if (checkDataService.checkMore(queueEntity.getDataSplit().length - size,
					serviceName) == 0) {
				strBuilder.append("err reason:more row:"
						+ queueEntity.getLineNum() + inputerE.getLineSplitE());
				if(combineFlag){
					strBuilder.append(Arrays.toString(queueEntity.getDataSplit()));
				}else{
					strBuilder.append(queueEntity.getData());
				}
				strBuilder.append(inputerE.getLineSplitE());
				
				if (statistics_info_log) {
					logStatsByParams(serviceName, queueEntity,
							ActionEnum.filter.name(), KeywordEnum.more.name());
				}
				return -1;
			}

			// A null date means the slice-time column is unset, missing or unparsable; the record
			// is rejected with a sliceTimeErr reason.
			Date date = getSliceDate(serviceName, queueEntity);
			// 切片时间异常
			if (date == null) {
				strBuilder.append("err reason:sliceTimeErr row:"
						+ queueEntity.getLineNum() + inputerE.getLineSplitE());
				if(combineFlag){
					strBuilder.append(Arrays.toString(queueEntity.getDataSplit()));
				}else{
					strBuilder.append(queueEntity.getData());
				}
				strBuilder.append(inputerE.getLineSplitE());
				
				if (statistics_info_log) {
					logStatsByParams(serviceName, queueEntity,
							ActionEnum.filter.name(), KeywordEnum.error.name());
				}
				return -1;
			}
			long dateDataLong = date.getTime();
			// 1: aheadtime
			if (checkDataService.checkAheadMins(dateDataLong, handleConfig) == 1) {
				if (statistics_info_log) {
					logStatsByParams(serviceName, queueEntity,
							ActionEnum.filter.name(),
							KeywordEnum.aheadtime.name());
				}
				return -1;
			}

			// 1: overtime
			if (checkDataService.checkKeepMin(dateDataLong, handleConfig) == 1) {
				if (statistics_info_log) {
					logStatsByParams(serviceName, queueEntity,
							ActionEnum.filter.name(),
							KeywordEnum.overtime.name());
				}
				return -1;
			}

			// 1: warning, the data is still processed
			if (checkDataService.checkAlarmMin(dateDataLong, handleConfig) == 1) {
				if (statistics_info_log) {
					logStatsByParams(serviceName, queueEntity,
							ActionEnum.handle.name(),
							KeywordEnum.warning.name());
				}
			}

			// 第一次过滤
			int flag = checkDataService.preFilter(queueEntity, serviceName,
					handleConfig);
			// -1 drops the record without an error line; -11 and -12 are logged as first and
			// second, but the record still goes on.
			if (flag == -1) {
				return -1;
			} else if (flag == -11) {
				if (statistics_info_log) {
					logStatsByParams(serviceName, queueEntity,
							ActionEnum.handle.name(), KeywordEnum.first.name());
				}
			} else if (flag == -12) {
				if (statistics_info_log) {
					logStatsByParams(serviceName, queueEntity,
							ActionEnum.handle.name(), KeywordEnum.second.name());
				}
			}
			
			// TRANSFORM 转换
			if (handleConfig != null) {
				List<TransformEntity> transforms = handleConfig.getTransforms();
				// Uses the same service-plus-city key as init; when no location matches, path is
				// null and path transforms stop there.
				String path = pathMap.get(serviceName + city);
				attrFunc4Nometa(path, topic, queueEntity.getDataSplit(),
						transforms);
			}

			// 衍生
			if (attrFuncMap.containsKey(serviceName)) {
				try {
					if (derivedDataService.derivedData(queueEntity,
							serviceName, fileName, dateDataLong) != 1) {
						strBuilder.append("err reason:err row:"
								+ queueEntity.getLineNum()
								+ inputerE.getLineSplitE());
						if(combineFlag){
							strBuilder.append(Arrays.toString(queueEntity.getDataSplit()));
						}else{
							strBuilder.append(queueEntity.getData());
						}
						strBuilder.append(inputerE.getLineSplitE());
						
						if (statistics_info_log) {
							logStatsByParams(
									serviceName,
									queueEntity,
									ActionEnum.filter.name(),
									KeywordEnum.error.name());
						}
						return -1;
					}
				} catch (AppException e) {
					logger.info("checkDataService derivedData error!");
					strBuilder.append("err reason:err row:"
							+ queueEntity.getLineNum()
							+ inputerE.getLineSplitE());
					if(combineFlag){
						strBuilder.append(Arrays.toString(queueEntity.getDataSplit()));
					}else{
						strBuilder.append(queueEntity.getData());
					}
					strBuilder.append(inputerE.getLineSplitE());
					
					if (statistics_info_log) {
						logStatsByParams(serviceName, queueEntity,
								ActionEnum.filter.name(), KeywordEnum.error.name());
					}
					return -1;
				}

			}

			// 再次过滤
			flag = checkDataService.derivedFilter(queueEntity, serviceName,
					handleConfig);
			if (flag == -1) {
				return -1;
			} else if (flag == -11) {
				if (statistics_info_log) {
					logStatsByParams(serviceName, queueEntity,
							ActionEnum.handle.name(), KeywordEnum.first.name());
				}
			} else if (flag == -12) {
				if (statistics_info_log) {
					logStatsByParams(serviceName, queueEntity,
							ActionEnum.handle.name(), KeywordEnum.second.name());
				}
			}

			// 统计 按配置来
			if (statistics_info_log) {
				// Grouped key-value statistics go through doLogStats with an index, so they are
				// counted apart from the row totals.
				String statsVal = checkDataService.getGroupFieldsStatsVal(
						queueEntity.getDataSplit(), handleConfig);
				if (statsVal != null) {
					doLogStats(serviceName, ActionEnum.handle.name(),
							KeywordEnum.keyval.name(), statsVal, 0);
				}

			}

			dataHandleService.doDimension(serviceName, queueEntity);

			Long sliceTime = date.getTime();
			// The slice time is stored as epoch milliseconds in text.
			queueEntity.setSliceTime(String.valueOf(sliceTime));

			if (statistics_info_log) {
				logStatsByParams(serviceName, queueEntity,
						ActionEnum.handle.name(), KeywordEnum.total.name());
			}
			// The raw text is cleared once accepted; from here only dataSplit carries the record.
			queueEntity.setData("");					
			return 1;
			
		} catch (Exception e) {
			// Any unexpected failure, such as an index past the end of dataSplit, rejects the
			// record with an "err" reason.
			logger.error("DataProcessingUnit do check error,", e);
			strBuilder.append("err reason:err row:"
					+ queueEntity.getLineNum() + inputerE.getLineSplitE());
			if(combineFlag){
				strBuilder.append(Arrays.toString(queueEntity.getDataSplit()));
			}else{
				strBuilder.append(queueEntity.getData());
			}
			strBuilder.append(inputerE.getLineSplitE());
			
			if (statistics_info_log) {
				logStatsByParams(serviceName, queueEntity,
						ActionEnum.filter.name(), KeywordEnum.error.name());
			}
			return -1;
		}
	}

	// 获取切片时间
	private Date getSliceDate(String serviceName, QueueEntity queueEntity) {
		try {
			// A timeCol of -1 marks an unset column; a service with no slice-time entry throws
			// here, which the outer catch also turns into null.
			if (sliceTimeMap.get(serviceName).getTimeCol() == -1) {
				logger.error("Please set slcieTimeCol on dataSourceAttr！");
				return null;
			}
			// timeCol indexes the split fields directly, so it must point inside dataSplit.
			String timeStr = queueEntity.getDataSplit()[sliceTimeMap.get(
					serviceName).getTimeCol()];

			try {
				Date date = ReportTime2DateUtil.translateReportTime2Date(
						timeStr, sliceTimeMap.get(serviceName).getDateFormat());// 上报时间
				return date;
			} catch (AppException e) {
				logger.error("DataProcessingUnit  getSliceDate error! ", e);
				return null;
			}
		} catch (Exception e) {
			logger.error("Please set slcieTimeCol on dataSourceAttr！", e);
			return null;
		}

	}

	// 根据dataSource_attr表 初始化出切片时间 的位置 和 时间类型 一次初始化多次使用
	// 切片时间字段: ReportTimeTag为1 或者 FieldDesc为“SLICE_TIME”
	private void initSliceTime(MetaService metaService) throws AppException {

		try {

			for (String serviceName : inputConfigs.keySet()) {

				// serviceNames collects each input service; init uses it to fetch the data file
				// entities.
				serviceNames.add(serviceName);

				// 确保每个servicename切片时间对应位置只存一次

				if (sliceTimeMap.containsKey(serviceName)) {
					continue;
				} else {

					List<DataSourceAttrEntity> dataSourceAttrs = metaService
							.getDataSourceAttrEntity(serviceName);
					int metaAttrSize = dataSourceAttrs.size();
					// Kept for attrFuncPrepare, which passes it to MetaAttrFuncService.
					dataSourceAttrMap.put(serviceName, dataSourceAttrs);

					for (int i = 0; i < metaAttrSize; i++) {
						DataSourceAttrEntity dataSourceAttrEntity = dataSourceAttrs
								.get(i);
						SliceTimeEntity sliceTimeE = new SliceTimeEntity();
						// An attribute counts as slice time when its report-time tag is 1 or its
						// description is SLICE_TIME; when several match, the last one wins,
						// because each put replaces the entry.
						if (dataSourceAttrEntity.getReportTimeTag() == 1
								|| (dataSourceAttrEntity.getFieldDesc() != null && dataSourceAttrEntity
										.getFieldDesc().equals("SLICE_TIME"))) {
							sliceTimeE.setTimeCol(dataSourceAttrEntity
									.getFieldNumber());
							sliceTimeE.setTimeType(dataSourceAttrEntity
									.getDataType());
							sliceTimeE.setDateFormat(dataSourceAttrEntity
									.getDateFormat());
							sliceTimeMap.put(serviceName, sliceTimeE);
						}
					}
				}
			}
		} catch (Exception e) {
			throw new AppException(
					"DataProcessingUnit  init sliceTimeMap&dataSourceAttrMap fail!",
					e);
		}

	}

	/**
	 * The static lock and doneFlag make this load run once for all instances: the first caller
	 * loads, and later callers return or throw according to the stored result. It reads
	 * dataSourceAttrMap, dataFileEntitys and datasourceOdmEntityList from the calling instance's
	 * init.
	 */
	private void attrFuncPrepare() throws AppException {

		// 加锁判断是否准备好属性衍生函数、ODM、KEY等信息，防止重复获取
		lock.lock();
		try {

			if (doneFlag == 1) {
				return;
			}

			if (doneFlag == -1) {
				throw new AppException(
						"DataProcessingUnit dataSourceAttrFuncPrepare fail!");
			}

			if (doneFlag == 0) {
				try {
					attrFuncMap = new HashMap<String, List<MetaAttrFuncEntity>>();
					WebServiceEntity webServiceE = getWebServiceEntity();
					attrFuncMap = new MetaAttrFuncService(dataSourceAttrMap,
							attrFuncMap, webServiceE)
							.getMetaAttrFuncBySql(dataFileEntitys);
					// 提取属性衍生函数关联的ODM
					List<DatasourceOdmEntity> tmpOdms = new ArrayList<DatasourceOdmEntity>();
					// An ODM is kept for a service once any of that service's functions names its
					// oid; odmOid is compared as a number, blank values are skipped, and a
					// non-numeric one throws and marks the load failed.
					if (attrFuncMap.size() > 0) {
						for (String serviceName : attrFuncMap.keySet()) {
							List<MetaAttrFuncEntity> list = attrFuncMap
									.get(serviceName);
							for (DatasourceOdmEntity odme : datasourceOdmEntityList) {
								for (MetaAttrFuncEntity mfe : list) {
									if (mfe.getOdmOid() != null
											&& !"".equals(mfe.getOdmOid())) {
										if (odme.getOid() == Long.valueOf(mfe
												.getOdmOid()).longValue()) {
											tmpOdms.add(odme);
											break;
										}
									}
								}
							}
						}
					}
					datasourceOdmEntityList = tmpOdms;
					// The filtered ODM list is also published through StaticGlobalControl for
					// other code to read.
					StaticGlobalControl.odmEntityList = tmpOdms;
					DimloadHandle dimloadHandle = new DimloadHandle();
					// dimload
					dimloadHandle.dimLoadFile2Mem(dimloadHandle
							.dimLoadDB2File(datasourceOdmEntityList));

					if (tmpOdms.size() > 0) {
						logger.info("DataProcessingUnit prepare() ODM dimload  success!");
					}
					loadDataSourceKeyService = new LoadDataSourceKeyService();
					loadDataSourceKeyService.loadMetaDataSourceKey();
					logger.info("DataProcessingUnit attrFuncPrepare success!");
				} catch (Exception e) {
					// A failure is recorded before throwing, so no later prepare retries the load.
					doneFlag = -1;
					throw new AppException(
							"DataProcessingUnit filterMap  or ODM  or KEY  prepare fail!",
							e);
				}

				// Success is recorded only after the functions, ODMs and keys have all loaded.
				doneFlag = 1;
			}
		} finally {
			lock.unlock();
		}

	}

	/**
	 * Copies connection settings from the source-service entity; when that is null, as in REST
	 * metadata mode, an empty entity is returned.
	 */
	private WebServiceEntity getWebServiceEntity() throws AppException {
		WebServiceEntity webServiceE = new WebServiceEntity();
		if (this.sourceServiceE != null) {
			webServiceE.setConnectionTimeout(this.sourceServiceE
					.getConnectionTimeout());
			webServiceE.setReceiveTimeout(this.sourceServiceE
					.getReceiveTimeout());
			webServiceE.setServiceClass(this.sourceServiceE.getServiceClass());
			webServiceE.setServiceImplClass(this.sourceServiceE
					.getServiceImplClass());
			webServiceE.setServiceName(this.sourceServiceE.getServiceName());
			webServiceE.setServiceUrl(this.sourceServiceE.getServiceUrl());
			webServiceE.setPassword(this.sourceServiceE.getPassword());
			webServiceE.setUserName(this.sourceServiceE.getUserName());
		}
		return webServiceE;
	}

	@Override
	public void trigger(UnitNode unitNode) throws AppException {

		// Closes the error files once more than closeErrFilePeriod seconds have passed: with a
		// period of 60 and a last close at 1000, the close happens at 1061 but not at 1060.
		if ((TimerUtil.currentTimeMillis / 1000) - lastCloseErrFileTime > closeErrFilePeriod) {
			closeErrFileFlag = true;
			lastCloseErrFileTime = TimerUtil.currentTimeMillis / 1000;
		}

		if (closeErrFileFlag) {
			closeErrFileFlag = false;
			try {
				localErrOutPutService.closeErrorDataOutPut(isCloseFile);
				isCloseFile = false;
			} catch (Exception e) {
				logger.error("DataProcessingUnit errorfile close error:", e);
			}
		}

	}

	/**
	 * Appends one extra separator per derived slot, each with a pair of round characters when
	 * round is set, so the split has room for derived values. Example with separator |, round "
	 * and size 1: "a"|"b" becomes "a"|"b"|"", split on the literal "|" gives ["a, b, "], and
	 * stripping round from the first and last pieces gives a, b and an empty slot.
	 */
	private void getDataSplite(String fieldSeparator, QueueEntity queueEntity,String round,
			int size) throws Exception {
		
		StringBuilder sb = Constants.getLocalStringBuilder();	
		sb.append(queueEntity.getData());
		for (int i = 0; i < size; i++) {
			if(round != null && !"".equals(round)){
				sb.append(fieldSeparator).append(round).append(round);
			}else{
				sb.append(fieldSeparator);
			}
		}
		if(round != null && !"".equals(round)){
			String[] datas = StringUtil.split(sb.toString(), round+fieldSeparator+round);
			datas[0] = StringUtil.replace(datas[0], round, "");
			datas[datas.length-1] = StringUtil.replace(datas[datas.length-1], round, "");
			queueEntity.setDataSplit(datas);
		}else{
			queueEntity.setDataSplit(StringUtil.split(sb.toString(), fieldSeparator));
		}
		sb.setLength(0);
	}

	/**
	 * For each transform, the key is the topic or the path, chosen by type, and map[key] is
	 * written into attrDatas[index]. Processing stops at the first transform whose type is neither
	 * of these or whose key is null or not in its map; later transforms are not applied.
	 */
	public void attrFunc4Nometa(String path, String topic,
			String[] attrDatas, List<TransformEntity> transforms) throws Exception {
		
		if(transforms == null){
			return;
		}
		for(TransformEntity transformE:transforms){
			int index = transformE.getIndex();
			String type = transformE.getType();
			HashMap<String, String> map = transformE.getMap();
			String key;
			if("topic".equalsIgnoreCase(type)){
				key = topic;
			}else if("path".equalsIgnoreCase(type)){
				key = path;
			}else{
				return;
			}
			if(key != null && map.containsKey(key)){
				String value = map.get(key);
				attrDatas[index] = value;
				continue;
			}else{
				return;
			}
		}
		
	}

	/**
	 * Cuts fixed-width fields from bytes in order and trims each one; search-text replacement
	 * works within each field only. Example: widths {3,5} and size 1 give a 3-slot array: bytes 0
	 * to 2, bytes 3 to 7, then "".
	 */
	private String[] doDataSpliteByBytes(byte[] bytes, int[] array,String orgStr,String replaceStr,int size) throws Exception{
		String[] datas = new String[array.length+size];
		int index = 0;
		if(orgStr != null && !"".equals(orgStr)){
			for(int i=0;i<array.length;i++){
				byte[] bs = new byte[array[i]];
				System.arraycopy(bytes, index, bs, 0, array[i]);
				String s = new String(bs);
				if(s.indexOf(orgStr)>-1){
					datas[i] = StringUtil.replace(s, orgStr, replaceStr).trim();
				}else{
					datas[i] = s.trim();
				}
				index +=array[i];
			}
		}else{
			for(int i=0;i<array.length;i++){
				byte[] bs = new byte[array[i]];
				System.arraycopy(bytes, index, bs, 0, array[i]);
				datas[i] = new String(bs).trim();
				index +=array[i];
			}
		}
		 // Fills the last size slots with empty strings; for length 3 and size 1 only index 2 is
		 // touched.
		 for(int j=datas.length-1;j>datas.length-size-1;j--){
			 datas[j] = "";
		 }
		return datas;
	}

	/**
	 * Records one row and the data length in characters, or 0 when the data is null.
	 */
	private void logStatsByParams(String serviceName, QueueEntity queueEntity,
			String action, String keyword) {
		if (queueEntity.getData() == null) {
			doLogStats(serviceName, action, keyword, null, 0);
		} else {
			doLogStats(serviceName, action, keyword, null,
					queueEntity.getData().length());
		}
	}

	/**
	 * Builds the key service`^action`^keyword; with an index, that index is counted once,
	 * otherwise one row and the given size are recorded. Each entry of the map doCollect returns
	 * whose key splits into exactly three parts becomes a LogStatsEntity, and the handle entries
	 * are then cleared.
	 */
	private void doLogStats(String serviceName, String action, String keyword,
			String index, Object size) {
		try {
			StringBuilder sb = Constants.getLocalStringBuilder();
			sb.append(serviceName).append("`^")
					.append(action).append("`^")
					.append(keyword);
			String dimKey = sb.toString();

			Map<String, Map<String, Object>> map = null;

			if (index != null) {
				map = statCollector.doCollect(StatsIDEnum.handle.name(), dimKey, index, 1L);
			} else {
				 map = statCollector.doCollect(StatsIDEnum.handle.name(),
				 dimKey, IndexEnum.rows.name(), 1L);
				 // The rows call may return null, and then the map from the sizebytes call is the
				 // one used.
				 if(map == null){
					 map = statCollector.doCollect(StatsIDEnum.handle.name(), dimKey, IndexEnum.sizebytes.name(), size);
				 }else{
					 statCollector.doCollect(StatsIDEnum.handle.name(), dimKey, IndexEnum.sizebytes.name(), size);
				 }
			}
			if (map != null && !map.isEmpty()) {
				for (String dim : map.keySet()) {
					// service`^action`^keyword
					String[] dims = StringUtil.split(dim, "`^");
					if (dims.length == 3) {
						Object rows = map.get(dim).get(IndexEnum.rows.name());
						Object sizebytes = map.get(dim).get(
								IndexEnum.sizebytes.name());
						LogStatsEntity logStats = new LogStatsEntity();
						logStats.setModule(ModuleEnum.canal.name());
						logStats.setService(dims[0]);
						logStats.setAction(dims[1]);
						logStats.setKeyword(dims[2]);

						// Key-value entries copy every collected index, while other entries report
						// rows and size.
						if (KeywordEnum.keyval.name().equals(dims[2])) {
							for (String key : map.get(dim).keySet()) {
								logStats.putDimVal(key, map.get(dim).get(key));
							}
						} else {
							logStats.putDimVal(IndexEnum.rows.name(), rows);
							logStats.putDimVal(IndexEnum.sizebytes.name(),
									sizebytes);
							logStats.putDimVal(IndexEnum.sizeMB.name(), sizebytes);
						}
						statCollector.collect(logStats);
					} else {
						logger.error("DataProcessingUnit doLogStats error,dimVal="
								+ dim
								+ ",the dimVals is not match service,action,keyword!");
					}

				}
				statCollector.clearByKey(StatsIDEnum.handle.name());
			}

		} catch (Exception e) {
			logger.error("DataProcessingUnit doLogStats error,service="
					+ serviceName + ",action=" + action + ",keyword=" + keyword,
					e);
		}
	}

}
